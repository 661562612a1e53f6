package com.motorola.indoorlocation;

import android.content.Context;
import android.content.SharedPreferences;

import org.apache.commons.math.MathException;
import org.apache.commons.math.distribution.GammaDistributionImpl;

/**
 * Histogram of RSSI samples in 5 dB bins from -100 to -10 dBm. A gamma fit of it estimates the
 * strongest expected signal.
 */
public class RssiBin {
	//Calculate distribution percent vs. RSSI values and try to estimate max based on gamma distribution
	private SharedPreferences prefs;
	private final float DBM_HIGH = -10;
	private final float DBM_LOW = -100;
	private final float DBM_INCREMENT = 5;
	private final int MAX_SAMPLES = 1000;
	private final float DEFAULT_RSSI = -40f;
	
	private int numBins;
	private double numSamples;
	
	private double[] CurrArray;

	private double alpha;
	private double beta;
	
	private double RSS;          //Residual sum of squares

	/**
	 * Calculates RSSI range windows to classify based on best/worst signal seen over time. Saves
	 * to shared preferences for future initializations.
	 * @param mContext The context for which to create shared prefs from
	 */
	public RssiBin(Context mContext){
		prefs = mContext.getSharedPreferences("SelfCal", Context.MODE_PRIVATE);
		
		//Calculated size of our histogram
		numBins = (int) Math.ceil((DBM_HIGH-DBM_LOW)/DBM_INCREMENT);
		
		CurrArray = new double[numBins];
		RSS = 100;
		alpha = 0;
		beta = 0;
		
		//Read the histogram from prefs. If none, initialize all to 1's
		if(prefs!=null){
			for(int i=0; i<numBins;i++){
				// Missing keys default to 1, so a new install starts with a flat histogram summing
				// to 18.
				CurrArray[i] = prefs.getFloat("Bin" + String.valueOf(i), 1);
			}
		}
	}
	
	/**
	 * Load a RSSI bin with a new sample
	 * @param r The RSSI value (dBm)
	 */
	public void load( int r ){
		//Simply increment the associated bin
		double sum=0;
		for(int i=0; i<numBins; i++){
			// A bin holds its lower edge, e.g. -100 and -97 go to bin 0 and -95 to bin 1. Values
			// from -10 up or below -100 are not counted.
			if(r >= (DBM_LOW+(DBM_INCREMENT*i)) && r < (DBM_LOW+(DBM_INCREMENT*(i+1))) ){
				CurrArray[i]++;
			}
			sum+=CurrArray[i];
		}
		
		//Take away a proportional percentage of the current histogram so that we carry forward
		//very long term in a limited mannor. A new installation will respond faster
		//but it will fade out over longer periods of time.
		if(sum > MAX_SAMPLES){
			// Each bin loses its share of one sample, 1/sum of itself, so the total shrinks by 1
			// and stays near MAX_SAMPLES.
			numSamples=MAX_SAMPLES;
			for(int i=0; i<numBins;i++){
				CurrArray[i] -= (CurrArray[i]/sum);
			}
		} else {
			// getMaxEstimate() normalizes by numSamples, which only load() sets.
			numSamples=sum;
		}
	}
	
	/**
	 * Save the histogram to shared prefs for future initializations
	 */
	public void save(){
		if(prefs != null){
			SharedPreferences.Editor mEdit = prefs.edit();
			//Write the histogram to prefs
			for(int i=0; i<numBins;i++){
				mEdit.putFloat("Bin" + String.valueOf(i), (float)CurrArray[i]);
			}
			mEdit.commit();	
		}
	}

	/**
	 * Perform the fit and return best predicted brightest signal
	 * @return Predicted max RSSI (dBm). Returns default value if not confident
	 */
	public float getMaxEstimate(){
		//normalize
		double[] normArray = new double[numBins];
		for(int i=0; i<numBins; i++){
			normArray[i]=(float)CurrArray[i]/numSamples;
		}
		

		double mMean=0;
		double mStd=0;
		
		//estimate mean & std
		for(int i=0; i<numBins; i++){
			// Mean and spread are in bin-index units, not dBm.
			mMean += i*normArray[i];
		}
		
		for(int i=0; i<numBins; i++){
			mStd+=normArray[i]*Math.pow(i-mMean, 2);
		}
		mStd = Math.sqrt(mStd);

		// Method of moments: shape = (mean/std)² and scale = variance/mean, so that shape × scale
		// equals the mean.
		alpha = Math.pow(mMean/mStd,2);
		beta = Math.pow(mStd,2)/mMean;
		
		//Create Gamma distribution from estimates
		GammaDistributionImpl mDist = new GammaDistributionImpl(alpha,beta);
		
		//Calculate residual sum of squares
		RSS=0;
		for(int i=0; i<numBins; i++){
			RSS += Math.pow(  mDist.density(i) - normArray[i], 2);
		}
		
		//Only use the fit with enough samples or a good fit, else return the default
		if( (numSamples > (MAX_SAMPLES*0.95)) || RSS < 0.01){		
			//Take the 99.5% point of the distribution and return 
			float BinEst=0;
			try {
				BinEst = (float) mDist.inverseCumulativeProbability(0.995);
			} catch (MathException e) {
				e.printStackTrace();
				return DEFAULT_RSSI;
			}
			// Bin units back to dBm, e.g. bin 16 gives -100 + 5 × 16 = -20 dBm.
			return (DBM_LOW+(DBM_INCREMENT*BinEst));
		} else {
			return DEFAULT_RSSI;
		}
	}
	
	/**
	 * Get residual sum of squared error of current distribution vs. expected gamma
	 * @return RSS (Higher is worse)
	 */
	public double getRSS(){
		// Holds 100 until the first getMaxEstimate().
		return RSS;
	}
}
