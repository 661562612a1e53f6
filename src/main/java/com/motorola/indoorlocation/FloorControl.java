package com.motorola.indoorlocation;

import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;

/**
 * This class handles all floor control logic 
 * 
 */
class FloorControl {
	private int _TargetFloor = 0;
	/**
	 * _Mode FIXED_FLOOR is manual selection and any other value runs the automatic estimate. Only
	 * AUTO_FLOOR resets first_estimate in setFloor.
	 */
	private int _Mode = 0;
	private int _CurrFloor = 0;
	private int _OldFloor = 0;
	private boolean _AllowChange = false;
	private boolean first_estimate = true;
	private float FloorEst;
	private long FloorChgTime = 0;
	private long LastEstTime = 0;
	private IndoorLocationListener _listener = null;
	/**
	 * currPos and FCRegions are static, so every FloorControl instance shares one position and one
	 * region list.
	 */
	private static IndoorLocation currPos = new IndoorLocation();
	private static ArrayList<FlrChgRegion> FCRegions = null;
	private static boolean Debuglog = false;

	private static class FCRresult {
		public FlrChgRegion fcr;
		public boolean allow = false;
		
		public FCRresult() {
			fcr = null;
		}
	}

	/**
	 * The box size is in degrees. It is a cheap box test run before the exact distance.
	 */
	private static final double grossLatDelta = .00045;
	private static final double grossLonDelta = .0007;
	private static final String TAG = "ILMfloor";

	/**
	 * set the floor. If mode is manual, changing to a new floor
	 * is always allowed.
	 * If mode is auto, changing is not allowed (i.e., the actual
	 * reported floor will not change) *unless* allowChange is called
	 * before update.
	 * 
	 * @param mode
	 * @param tFloor
	 */
	public synchronized void setFloor(int mode, int tFloor) {
		_Mode = mode;
		_TargetFloor = tFloor;
		// Auto mode
		if (_Mode == IndoorLocationManagerInterface.AUTO_FLOOR) {
			first_estimate = true;
		}
	} 

	public synchronized int getMode() {
		return _Mode;
	}

	/**
	 * Tells the floor selector that the target floor is the correct target floor.
	 * allowChange is reset after each call to update
	 */
	public synchronized void allowChange() {
		// When update runs without a barometer, this flag is overwritten by the region check. It
		// only takes effect when barometer is true.
		_AllowChange = true;
	}

	/**
	 * Returns the current floor
	 */
	public int get() {
		return _CurrFloor;
	}

	/** 
	 * Returns the last floor estimate, from the last call to update()
	 * @return
	 */
	public float getLastEstimate() {
		return FloorEst;
	}

	public void setListener(IndoorLocationListener listener) {
		_listener = listener;
	}
	
	public void forceUpdate() {
		first_estimate = true;
	}

	public static void setLocation(IndoorLocation loc) {
		currPos.set(loc);
	}
	
	public static void setDebuglog(boolean db) {
		Debuglog = db;
	}

	/**
	 * This is the core of floor control.
	 * Call allowChange if you want to set the reported floor to the floor
	 * specified with the setFloor() call, but only if the setFloor call
	 * was in auto mode.
	 * DO NOT Call allowChange if you are determining the correct floor from other
	 * sources such as barometer, buttons, learning loops etc. 
	 * updates the internal representation of the floor based on the values set
	 *  in the setFloor() call, and the allowChange call
	 */
	public synchronized void update( WifiDatabase mWifiData, boolean barometer) {

		// If you get NULL listener, cannot inform caller.
		if (_listener == null) {
			Log.e(TAG, "Error: Listener is null");
			return;
		}
		// Snapshot the floor so the code can tell later whether the listener must be told.
		_OldFloor = _CurrFloor;

		// Case of manual floor selection.
		if (_Mode == IndoorLocationManagerInterface.FIXED_FLOOR) {
			if (_TargetFloor != _CurrFloor) {
				_CurrFloor = _TargetFloor;
				_listener.onFloorChanged(_CurrFloor);
			}
			return;
		} 

		// Get all the necessary information;
		float LastFloorEst = FloorEst;
		long now = SystemClock.elapsedRealtime();
		float CurrEst = -1;

		// If we have not received a valid estimate for more than 1 minute
		// start clean
		if ((now - LastEstTime) > 60000) {
			first_estimate = true;
		}

		if (mWifiData != null)
			CurrEst = mWifiData.getMaxPwrFloor();
		if (CurrEst < 0) {
			// No estimate means LastEstTime is not refreshed, so a run of misses longer than 60 s
			// restarts the filter.
			Log.e(TAG, "AUTO: No floor estimate");
			return;
		} else
			LastEstTime = now;

		// If this is the first valid estimate we got, make it the current estimate
		// otherwise, do a low pass filter on the Max Power estimate with the current
		// estimate 
		if (first_estimate) FloorEst = CurrEst;
		else FloorEst = (float)(LastFloorEst*0.7 + CurrEst*0.3);

		// Check the situation with respect to the Floor Change areas
		FCRresult res = checkRegion();


		// if we are allowed to allowChange a floor based on a barometer reading, then 
		// ignore the region condition
		if (!barometer) _AllowChange = res.allow;

		int id = -1;
		if (res.fcr != null) id = res.fcr.getID();
		String tmpstr = "Floor Est AUTO:" + String.format("%.4f", FloorEst) +
			" ID: " + id + " allow:" + _AllowChange + " hasBaro:" + barometer;
		Log.d(TAG, tmpstr);
		if (Debuglog) {
			Logging.Log2SdCard(tmpstr);
		}


		// Now that we know the state, apply that knowledge
		if (first_estimate || 
				(_AllowChange && Math.abs(FloorEst-_CurrFloor) > 0.6 ||
						Math.abs(FloorEst-_CurrFloor) > 0.8) &&
				((now - FloorChgTime) > 10000))
		{
			// The && binds tighter than ||. This is reached when it has been more than 10 s since
			// the last reported change and either this is the first estimate, or a change is
			// allowed and the offset exceeds 0.6, or the offset exceeds 0.8 regardless. FloorEst
			// is 0.7*old + 0.3*new, so 2.0 then 3 gives 2.3. A barometer grant is used up here.
			if (barometer) _AllowChange = false;
			// Math.round sends 2.5 to 3. Inside a region the result is clamped to its min/max
			// floor.
			int temp = Math.round(FloorEst);
			// If a valid region was found, check for floor limits, if
			// not, don't
			if (res.fcr != null) {
				// Now check for extremes
				if (temp > res.fcr.getMaxFlr()) temp = res.fcr.getMaxFlr();
				else if (temp < res.fcr.getMinFlr()) temp = res.fcr.getMinFlr();
			}
			_CurrFloor = temp;
			// FloorChgTime only moves when a change is reported, so the 10 s hold counts from the
			// last report.
			if (_CurrFloor != _OldFloor || first_estimate) {
				_listener.onFloorChanged(_CurrFloor);
				first_estimate = false;
				FloorChgTime = now;
			}
		} 
	}

	/**
	 * Finds the floor change region containing the current position, if any,
	 * and whether a floor change is allowed there.
	 */
	private static synchronized FCRresult checkRegion() {
		// A valid position outside every region returns fcr null and allow false, so only the 0.8
		// threshold can change the floor.
		FCRresult res = new FCRresult();

		// If there are no FC regions, allow because we can't do any better or
		// If Current Position is invalid, we cannot check for FCRegions
		if (FCRegions == null || !currPos.isValid()) {
			res.allow = true;
			res.fcr = null;
			Log.d(TAG, "No FC regions or invalid position");
			return res;
		}

		// Check if we are close to one
		for (FlrChgRegion reg : FCRegions) {
			// Regions are tried in list order, and the first one whose radius contains the
			// position wins.
			if ( ( Math.abs(reg.getLatitude() - currPos.getLatitude()) < grossLatDelta ) &&
					( Math.abs(reg.getLongitude() - currPos.getLongitude()) < grossLonDelta ) ) {
				float dist = currPos.distanceTo(reg.getLatitude(),reg.getLongitude());
				Log.d(TAG, reg.toString()+" distance "+dist+"m");
				if (dist < reg.getRadius()) {
					res.fcr = reg;
					res.allow = true;
					return res;
				}
			}
		}

		return res;
	}

	public static synchronized void setRegions(ArrayList<Region> regions) {

		// Null means no regions, so changes are always allowed. A non-null list with no
		// FlrChgRegion entries gives an empty list, which never allows a change by region.
		if (regions == null) {
			FCRegions = null;
		} else {
			FCRegions = new ArrayList<FlrChgRegion>();

			for (Region reg : regions) {
				if (reg instanceof FlrChgRegion) {
					FCRegions.add((FlrChgRegion) reg);
				}
			}
		}
	}


}
