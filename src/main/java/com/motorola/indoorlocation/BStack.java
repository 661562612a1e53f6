package com.motorola.indoorlocation;

import android.os.SystemClock;
import android.util.Log;

/**
 * This implements a stack of double values, with the neat feature that
 * clients can peek into the stack, as well as get the mean, and standard
 * deviation of the values on the stack.
 * 
 *
 */
public class BStack {

	/**
	 * Used as a temporary variable to hold on to the mean value
	 * between calls to a single update
	 */
	private double _mMean;

	/**
	 * Used as a temporary variable to hold on to the standard deviation value
	 * between calls to a single update
	 */
	private double _mStd;

	/**
	 * Used as a temporary variable to hold on to the slope value
	 * between calls to a single update
	 */
	private double _mSlope;

	/**
	 * array used to hold data
	 */
	private double _Data[];

	/**
	 * array used to hold time data
	 */
	private long _Time[];

	/**
	 * size of the stack
	 */
	private int _size;

	/**
	 * length of the array
	 * for stacks that are not yet full, this allows to know
	 * the currently used length
	 */
	private int _length;

	/**
	 * A flag that determines if the _mMean value already
	 * reflects the correct mean of the data
	 * (for example, when a mean request is made and no data has been
	 * pushed on the stack in the meantime, there is no need to recalculate
	 * the mean.
	 */
	private boolean _MeanAvailable;

	/**
	 * A flag that determines if the _Std value already
	 * reflects the correct standard deviation of the data
	 * (for example, when a standard deviation request is made and no data
	 * has been pushed on the stack in the meantime, there is no need to recalculate
	 * the standard deviation.
	 */
	private boolean _StdAvailable;

	/**
	 * A flag that determines if the _Slope value already
	 * reflects the correct slope of the data, between values pushed
	 * on stack  in a certain time window and the time when they were pushed.
	 */
	private boolean _SlopeAvailable;
	
	/**
	 * Creates a stack of double values, with the neat feature that
	 * clients can peek into the stack, as well as get the mean, slope, and
	 * standard deviation of the values on the stack.
	 * 
	 * @param size the size of the stack
	 */
	public BStack(int size) {
		// Size must be at least 1, because push always writes to index size-1.
		_Data = new double[size];
		_Time = new long[size];
		
		_size = size;
		_length = 0;
		
		for (int i = 0; i < _size ; i++ ) {
			_Data[i] = 0.0;
			_Time[i] = 0;
		}
		
		_MeanAvailable = false;
		_StdAvailable = false;
		_SlopeAvailable = false;
	}

	/**
	 * This shifts all data in the stack down, and adds a new
	 * reading to the stop of the stack. It also resets the flags for
	 * the mean and std variables.
	 * 
	 * @param Reading
	 */
	public void push(double Reading) {
		// The newest value always sits in the last slot and the oldest falls off the front.
		// _length stops growing at _size. For example, size 3 after pushing 1,2,3,4 holds [2,3,4]
		// and peek(0) is 4.
		_length++; if (_length >= _size) _length = _size;
		for (int i = 0; i < _size - 1; i++ ) {
			_Data[i] = _Data[i+1]; 
			_Time[i] = _Time[i+1];
		}
		_Data[_size-1] = Reading;
		// Times are milliseconds since boot and are only read by getSlope.
		_Time[_size-1] = SystemClock.elapsedRealtime();
		_MeanAvailable = false;
		_StdAvailable = false;
	}

	/**
	 * After a flush, the length is reset to zero
	 * any new data pushed into the stack currently 
	 * in the stack is discarded
	 */
	public void flush () {
		// Old values stay in the arrays, but every read is bounded by _length, so they are no
		// longer visible. After one new push only that value is read.
		_length = 0;
		_MeanAvailable = false;
		_StdAvailable = false;
	}
	
	/**
	 * This allows to peek into the stack at different positions
	 * 
	 * @param Pos
	 * @return the value at that position, or NaN if the position is out of range
	 */
	public double peek(int Pos) {
		// Position 0 is the newest value and _length-1 is the oldest still counted.
		if (Pos < _length && Pos >= 0) return _Data[_size-1-Pos]; 
		else return Double.NaN;
	} 

	/**
	 * Returns the mean of ALL the values in the stack.
	 * 
	 * @return
	 */
	public double getMean() {
		if (_length == 0) return Double.NaN;
		if (!_MeanAvailable) {
			double sum = 0;
			for (int i = 0; i < _length ; i++){ 
				sum += _Data[_size-1-i];
			}
			
			_mMean = sum/(float)_length;
			_MeanAvailable = true;
			return _mMean;
		} else {
			return _mMean;
		}
	}
	
	/**
	 * Returns the average of the latest count values
	 * 
	 * @param count
	 * @return
	 */
	public double getMean(int count) {
		if (_length == 0) return Double.NaN;
		double sum = 0;
		int limit = count;
		// A count above _length is clamped. A count of 0 gives 0/0, which is NaN.
		if (limit > _length) limit = _length;
		for (int i = 0; i < limit ; i++){ 
			sum += _Data[_size-1-i];
		}
		sum = sum/limit;

		return sum;
	}

	private double getSlope() {
		if (_SlopeAvailable) {
			return _mSlope;
		}

		// Least squares slope of the values against their push times
		double SumXY = 0;
		double SumX = 0;
		double SumY = 0;
		double SumXX = 0;
	    for (int i = 0; i < _length; ++i) {
	    	double X=_Time[_size-1-i]; 
	    	double Y=_Data[_size-1-i]; 
	        SumXY += X * Y;
	        SumX += X;
	        SumY += Y;
	        SumXX += X * X;
	    }
	    
	    // This is the covariance of time and value over the variance of time. With one sample, or
	    // all samples pushed in the same millisecond, the denominator is 0. Times are in ms, so
	    // the next line scales the result to values per second.
	    _mSlope = (SumXY - (1.0 / _length) * SumX * SumY) / (SumXX - (1.0 / _length) * SumX * SumX);
	    // Units of slope are values/sec
	    _mSlope = _mSlope*1000.0;

		return _mSlope;
	}


	/**
	 * Returns the standard deviation of ALL the values in the stack.
	 * @return
	 */
	public double getStDev() {
		if (_length == 0) return Double.NaN;
		// getMean and getStDev share the cached mean, so a stale mean is recomputed here first.
		if (!_MeanAvailable) {
			double sum = 0;
			for (int i = 0; i < _length ; i++){ 
				sum+=_Data[_size-1-i];
			}

			Log.d("STACK", "Stack average[S/L]:"+ sum +" "+_length);
			_mMean = sum/(float)_length;
			_MeanAvailable = true;
		}

		if (!_StdAvailable) {
			double sum = 0;
			for (int i = 0; i < _length ; i++){ 
				sum+=Math.pow(_Data[_size-1-i]-_mMean,2);
			}

			Log.d("STACK", "Stack average[S/L]:"+ sum +" "+_length);
			// This is the population deviation, dividing by N and not N-1. For example, values 2
			// and 4 give mean 3 and deviation 1.
			_mStd = Math.sqrt(sum/(float)_length);
			_StdAvailable = true;
			return _mStd;
		} else {
			return _mStd;
		}

	}
	
	/**
	 * Returns the max of ALL the values in the stack.
	 * 
	 * @return
	 */
	public double getMax() {
		if (_length == 0) return Double.NaN;
		// Starts at -MAX_VALUE because Double.MIN_VALUE is the smallest positive double, not the
		// most negative.
		double maxValue = -Double.MAX_VALUE;
		
		for (int i = 0; i < _length ; i++){ 
			if (_Data[_size-1-i] > maxValue) maxValue = _Data[_size-1-i];
		}
		
		return maxValue;
	}
	
	/**
	 * Returns the min of ALL the values in the stack.
	 * 
	 * @return
	 */
	public double getMin() {
		if (_length == 0) return Double.NaN;
		double minValue = Double.MAX_VALUE;
		
		for (int i = 0; i < _length ; i++){ 
			if (_Data[_size-1-i] < minValue) minValue = _Data[_size-1-i];
		}
		
		return minValue;
	}

	public double getSum() {
		if (_length == 0) return Double.NaN;
		double sum = 0;
		for (int i = 0; i < _length ; i++){ 
			sum+=_Data[_size-1-i];
		}
		return sum;
	}
	
	/**
	 * Returns the number of values in the stack.
	 * For non-full stacks, this is the number of items that have
	 * actually been pushed on to the stack.
	 * 
	 * @return
	 */
	public int getLength() {
		return _length;
	}

	
	/**
	 * Returns TRUE if the stack if full, and FALSE otherwise.
	 * 
	 * @return
	 */
	public boolean isFull() {
		// The stack is full only after at least _size pushes since creation or the last flush.
		if (_length == _size) {
			return true;
		}

		return false;
	}
	
	public String toString() {
		// An empty stack prints NaN for both figures.
		return String.format("%1.2f %1.2f",getMean(),getStDev());
	}

}
