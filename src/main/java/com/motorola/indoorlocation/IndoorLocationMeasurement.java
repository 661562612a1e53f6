package com.motorola.indoorlocation;

import android.hardware.SensorManager;
import android.os.SystemClock;
import android.util.Log;

/**
* For internal tracking of the most recent measurements taken
*
*/
public class IndoorLocationMeasurement {

	/**
	 * For internal tracking of measured WiFi AP's.
	 *
	 */
	public class AccPoint {
		/**
		 * Index into database
		 */
		public int apId;

		/**
		 * Range in meters to accessed point (as determined by RSSI if no power-delay)
		 */
		public double range;

		/**
		 * Known latitude of AP
		 */
		public double lat;

		/**
		 * Known longitude of AP
		 */
		public double lon;

		/**
		 * Flag indicating if this was considered during localization
		 */
		public boolean used;
	}

	/**
	 * Array of information about access points within range (1000m)
	 */
    public AccPoint[] visApList;

    /**
     * Steps taken up to the last populate() call.
     * getSteps() must be accessed to retrieve.
     */
    private int newSteps; 

    /**
     * Magnetometer accuracy as determined by HAL
     * 0: uncalibrated
     * 1: Low accuracy
     * 2: Medium accuracy
     * 3: High accuracy
     */
    private int magAcc = SensorManager.SENSOR_STATUS_ACCURACY_HIGH;

	/**
     * Special count that is incremented from step detector. Do not pass out
     */ 
	private static int stepCounter = 0;

	/**
	 * Timestamp of taking the scan
	 */
	private static long timestamp = 0;

	/**
	 * Return the number of steps taken up to the last measurement.
	 */
	public synchronized int getSteps() {
		// This is the count captured by the last populate(), not a running total. Steps added
		// since then sit in stepCounter until the next populate().
		return newSteps;
	}

	/**
	 * Return an AccessPoint
	 */
	public synchronized AccPoint getAccPoint(int i) {
		return visApList[i];
	}

	/**
	 * Return the number of visible access points.
	 */
	public synchronized int getNumAps() {
		// visApList stays null until a populate() finds at least one AP under 1000 m.
		if (visApList == null) {
			return 0;
		}
		return visApList.length;
	}

	/**
	 * Get state of magnetometer calibration
	 * @return true if not calibrated
	 */
	public synchronized boolean needCompassCal() {
		// HAL levels 0-2 all count as needing calibration. magAcc starts at 3, so this is false
		// before the first populate().
		if (magAcc < SensorManager.SENSOR_STATUS_ACCURACY_HIGH) {
			return true;
		}
		return false;
	}

	/**
	 * Increments a special counter only. Results are taken over by populate()
	 */
	protected static synchronized void addSteps(int s) {
		// stepCounter is static, so steps from the step detector are shared by every instance. The
		// next populate() on any instance moves them into that instance and clears the counter.
		stepCounter += s;
	}
	
	/**
	 * Passes in data each time a new sample is taken
	 * 
	 * @param mWifiData
	 * 	Wireless access point database
	 * @param aps
	 * 	AP's seen by scanner from database.
	 * @param wasUsed
	 * 	Bitmask indicating which AP's were used during last localization
	 * @param mAcc
	 * 	Current accuracy of magnetic sensor 
	 */
	protected synchronized void populate(WifiDatabase mWifiData, int aps[], int wasUsed, int mAcc) {

		int numAPs=0; //Number of APs in range
		// With a null aps or database, or with no AP under 1000 m, visApList keeps its previous
		// contents. The timestamp, magAcc and steps below still update.
		if(aps != null && mWifiData!=null){

			//Get count of APs
			for(int it=0; it<aps.length; it++){
				// First pass only counts in-range APs, so the array can be sized exactly for the
				// second pass.
				if(mWifiData.getRange(aps[it])<1000){
					numAPs++;
				}
			}

			if(numAPs>0){
				//Fill out visApList
				visApList = new AccPoint[numAPs];
				int index=0;
				for(int it=0; it<aps.length; it++){
					if(mWifiData.getRange(aps[it])<1000){
						visApList[index] = new AccPoint();
						visApList[index].apId = mWifiData.getID(aps[it]);
						visApList[index].range = mWifiData.getRange(aps[it]);
						visApList[index].lat = mWifiData.getY(aps[it]);
						visApList[index].lon = mWifiData.getX(aps[it]);
						// The bit tested is the AP's position in visApList, not in aps. With aps
						// {a, b, c} and b out of range, c is index 1 and reads bit 1.
						if ((wasUsed & (1<<index)) != 0) {
							visApList[index].used = true;
						}
						index++;
					}
				}	    
			}
		}

		// timestamp is static, so getAge() measures from the last populate() of any instance.
		timestamp = SystemClock.elapsedRealtime();
		magAcc = mAcc;
		synchronized (IndoorLocationMeasurement.class) {
			newSteps = stepCounter;
			stepCounter = 0;
		}
	}
	

	/**
	 * Log measurement in string form
	 * @param tag
	 * 	Tag to log under
	 */
	public synchronized void log(String tag) {
		Log.d(tag, this.toString());
	}
	
	/**
	 * Return this object in string form
	 * @return String describing this measurement
	 */
	@Override
	public synchronized String toString() {
		String out=timestamp + " ms";
		//Fill out visApList
		if(visApList != null){
			for(int x=0; x<visApList.length; x++){
				out += (" AP: " + visApList[x].apId + " Range: " + String.format("%.2f",
						visApList[x].range) + " Lat: " + String.format("%.6f",
								visApList[x].lat) + " Lon: " + String.format("%.6f",
										visApList[x].lon) + " used: " + visApList[x].used);
			}
		}
		out +=" Steps: " + newSteps;
		out +=" NeedMagCal: " + needCompassCal();
		return out;
	}

	/**
	 * Set this object's values to that of object passed
	 * @param meas  <IndoorLocationMeasurement>
	 */
	public synchronized void set(IndoorLocationMeasurement meas){
		if(meas.visApList != null){
			// AP entries are copied field by field, so later changes to meas's entries do not
			// reach this object.
			visApList = new AccPoint[meas.visApList.length];
			for(int q=0; q<meas.visApList.length;q++){
				visApList[q] = new AccPoint();
				visApList[q].apId = meas.visApList[q].apId;
				visApList[q].range = meas.visApList[q].range;
				visApList[q].lat = meas.visApList[q].lat;
				visApList[q].lon = meas.visApList[q].lon;
				visApList[q].used = meas.visApList[q].used;
			}
		}else
			visApList = null;
			

		newSteps = meas.newSteps;
		magAcc = meas.magAcc;
	}

	/**
	 * Return the milliseconds since data was last logged
	 */
	protected static synchronized long getAge() {
		// elapsedRealtime keeps counting through deep sleep, so the age includes time the device
		// was asleep.
		return SystemClock.elapsedRealtime()-timestamp;
	}

}
