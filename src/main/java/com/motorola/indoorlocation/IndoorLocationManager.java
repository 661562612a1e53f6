/*
 * Runs an Android bound service that estimates an indoor position by fusing step-based dead
 * reckoning with WiFi range trilateration against an access point database. Sensor callbacks keep
 * shared state up to date: smoothed gravity and magnetic vectors, a gyro-integrated heading, a
 * step count and barometric floor hints. A worker thread wakes every LocationUpdateTime ms and
 * does the rest. It derives the heading, consumes any pending WiFi result, advances the
 * dead-reckoning and blended positions, and reports each enabled provider to the listener.
 * setWifiDatabase must precede requestLocationUpdates for the WiFi providers, and removeUpdates
 * stops sensors, receiver and thread.
 */
package com.motorola.indoorlocation;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;

import com.motorola.indoorlocation.kalman.KalmanFilter2D;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The class is its own SensorEventListener, so sensor callbacks arrive on whatever thread the
 * SensorManager uses. The worker loop reads the same fields; only StepCount is guarded by a lock.
 */
public class IndoorLocationManager extends Service implements SensorEventListener, IndoorLocationManagerInterface {
	/**
	 * Returned unchanged by getVersion.
	 */
	private static String Version = "ILM_1.05";
	private String TAG = "ILManager";
	private mainThread mt;
	/**
	 * Volatile because startThread/stopThread write it on the caller's thread while mainThread
	 * polls it as its loop condition.
	 */
	private volatile boolean running = false;
	private IndoorLocationListener inListener;
	private final IBinder mBinder = new IndoorLocationBinder();
	/**
	 * These three arrays and lastReportTime use the provider index described at providerON: 0
	 * dr_il, 1 wifi_il, 2 wifi_dr_il. requestLocationUpdates clamps the stored rate to at least
	 * 100 ms.
	 */
	private long[] minUpdateRate = new long[3];
	/**
	 * Minimum movement in metres before a report, clamped to at least 0.5.
	 */
	private float[] minUpdateDistance = new float[3];
	/**
	 * Used in place of minUpdateDistance when steps were seen in the last loop.
	 */
	private float[] minUpdateSteppingDistance = new float[3];
	/**
	 * Elapsed-realtime ms of the last report per provider; 0 forces the next report.
	 */
	private long[] lastReportTime = new long[3];
	private static final int MAX_POS = 7;
	private static final int MAX_USE_APS = 4;
	/**
	 * Slot 0 holds the blended WiFi+DR position, slot 1 the WiFi-only position, slots 2 to 5 the
	 * inside/outside results of both trilateration candidates, and slot 6 the dead-reckoning-only
	 * position.
	 */
	private IndoorLocation[] CurrPos = new IndoorLocation[MAX_POS];
	/**
	 * Scratch object refilled for each report, so a listener that keeps the reference sees it
	 * overwritten on the next loop.
	 */
	private IndoorLocation temp = new IndoorLocation();

	protected WifiDatabase WifiData;
	protected WifiManager wifi;
	private BroadcastReceiver receiver;
	
	protected WifiLocConfig mConfig = new WifiLocConfig();
	/**
	 * Elapsed-realtime ms used to pace scans: generateWifi sets it to the processing time, and a
	 * scan request pushes it into the future.
	 */
	private long WifiTimeStamp = 0;
	/**
	 * Current interval between scan requests, switched between FastScanDelay and SlowScanDelay by
	 * step activity.
	 */
	private long WifiScanDelay = 0;
	/**
	 * Elapsed-realtime deadline after which, without steps, the scan rate drops back to slow.
	 */
	private long WifiFastScanTimeout = 0;
	/**
	 * Count of WiFi results received, compared against NumFixScan before the blended position is
	 * first taken from WiFi.
	 */
	protected int NumFixes;
	/**
	 * Last reported position per provider index, used by the distance filter.
	 */
	private IndoorLocation[] oldPosition = new IndoorLocation[3];
	/**
	 * Created lazily on the first valid WiFi-only result and dropped by reInit so it re-seeds from
	 * the next one.
	 */
	private KalmanFilter2D KalmanWifi;
	private FloorControl Floor = new FloorControl();
	/**
	 * Degrees added to the magnetometer azimuth so the heading follows the display or the phone's
	 * dominant tilt.
	 */
	private int HeadingOffset = 0;
	private int DisplayRot = -1; // -1 -> unknown, just turn on
	/**
	 * Longitudes (xTemp) and latitudes (yTemp) of the four strongest APs in getTop order, also
	 * written into capture records.
	 */
	private double[] xTemp = new double[MAX_USE_APS];
	private double[] yTemp = new double[MAX_USE_APS];
	/**
	 * Three ranges handed to Trilaterate, which may scale one of them in place.
	 */
	private double[] TempRanges = new double[3];
	/**
	 * Two trilateration candidates: index 0 uses APs 0,1,2 and index 1 uses APs 0,1,3; choice
	 * picks one.
	 */
	private Trilateration[] CalcResult = new Trilateration[2];
	/**
	 * Third vertex of each candidate triangle, used to decide between candidates.
	 */
	private IndoorLocation[] FarPoint = new IndoorLocation[2];
	private IndoorLocation[] TempPos = new IndoorLocation[2];
	private Triangle[] mTriangle = new Triangle[MAX_USE_APS];	

	private double InOutDist;
	/**
	 * Ranges in metres of the four selected APs, in the same order as xTemp/yTemp.
	 */
	private double[] APRanges = new double[MAX_USE_APS];
	/**
	 * Index of the chosen candidate, 0 or 1; it keeps its last value between scans.
	 */
	private int choice;
	/**
	 * 0..1 weight that scales how far the blended position may move toward the WiFi position each
	 * loop.
	 */
	private double WifiWeight;
	private double DeadWeight;
	/**
	 * Quality of the chosen triangle, kept only for the capture record.
	 */
	double TriangleCq= 0;
	protected RssiBin mRssi;

	private SensorManager mSensorManager;
	private Sensor mAcc, mM, mGyro, mPressure;
	private int SensorType;
	private IndoorLocation SeedPosition = new IndoorLocation();
	private UserProfile mUserProf = null;
	
	//Step Counting Parameters
	private int mLastMagAcc = SensorManager.SENSOR_STATUS_ACCURACY_HIGH;
	/**
	 * Rolling windows of 30 raw accelerometer samples per axis; their means, normalised, give the
	 * gravity direction in CurrAcc.
	 */
	private BStack Accx = new BStack(30);
	private BStack Accy = new BStack(30);
	private BStack Accz = new BStack(30);
	private Vector CurrAcc = new Vector();
	/**
	 * Step detector scratch: Lower/Higher are region means, mMin/mMax the window extremes, Start
	 * and CurrTime times relative to one reference sample.
	 */
	private double Lower, Higher, mMin, mMax;
	private double StepDist, Start, CurrTime;
	/**
	 * StepCount is written by the sensor callback and drained by the worker under the same lock;
	 * LastStep is the count from the previous drain.
	 */
	private int StepCount, LastStep, k, CurrLength;
	/**
	 * Re-arms step counting: a step counts only on a transition into the peak condition, not on
	 * each sample while it holds.
	 */
	private boolean flag;
	/**
	 * Acceleration magnitudes and their times, sized by NumAverageAcc; R1 to R3 collect the
	 * magnitudes inside three time regions of the window.
	 */
	private BStack AccData = new BStack(mConfig.NumAverageAcc);
	private BStack AccTime = new BStack(mConfig.NumAverageAcc);
	private BStack R1 = new BStack(mConfig.NumAverageAcc);
	private BStack R2 = new BStack(mConfig.NumAverageAcc);
	private BStack R3 = new BStack(mConfig.NumAverageAcc);
	
	//Heading Parameters
	private double[] HX;
	private double[] HY;
	private double[] HZ;
	private float[] HAve = new float[3];
	/**
	 * CurrMag[0] starts at the sentinel -100 so heading is not computed until a magnetometer
	 * sample arrives.
	 */
	private float[] CurrMag = new float[3];
	/**
	 * All three headings are in degrees, wrapped into [0, 360) by headingChkDeg.
	 */
	private double Heading, Gyro_Heading, Mag_Heading;
	private float[] Orientation = new float[3];
	/**
	 * Nanosecond timestamp of the previous gyro event; 0 means none has been seen yet.
	 */
	private long timestamp;
	private double dt, q0, theta;
	private Vector n = new Vector();
	/**
	 * Set once a magnetic heading has seeded Gyro_Heading; until then gyro rotations are not
	 * integrated.
	 */
	private boolean gyrocal;
	/**
	 * Pr keeps the last five pressure readings; Pave holds one moving average per pressure event,
	 * indexed up to memIndex.
	 */
	private double[] Pr = new double[5];
	private double[] Pave = new double[1000];
	private int memIndex = -1;
	private double deltaP;
	private int NumPAve = 0;
	/**
	 * Elapsed-realtime ms of the first pressure event, starting the 30 s window in which Pave
	 * grows.
	 */
	private long StartTime = 0;

	// DEBUG variables
	private int[] IDs = new int[MAX_USE_APS];
	/**
	 * Created with the constructing thread's looper, so RunDebugScan runs on that thread.
	 */
	private Handler mHand = new Handler();
	private SecureRandom mRand = new SecureRandom();
	/**
	 * Set when a scan result is ready (the debug ticker sets it too) and cleared at the start of
	 * generateWifi.
	 */
	protected boolean WifiAvailable = false;
	private boolean isOutside = false;
	private boolean DebugStamp = false;
	private boolean DebugCapture = false;
	protected boolean DebugLog = false;
	private boolean DebugScan = false;
	// sensor data
	private boolean hasBarometer = false;
	/**
	 * Set once a gyro is registered; without it the heading is purely magnetic.
	 */
	private boolean hasGyro = false;
	/**
	 * Cleared by a log file name starting with ng, which turns gyro fusion off.
	 */
	private boolean allowGyro = true;

	// setLocationListener Variables
	/* index usage: 0 - DR_IL, 1 - WiFi_IL, 2 WiFi - DR_IL */
	private boolean[] providerON = new boolean[3];
	// setup data for previous stop
	private long stopTimestamp = 0;

	/**
	 * Pre-allocates every reused position object so later code can call set and setInvalid on them
	 * without null checks.
	 */
	public IndoorLocationManager() {
		CalcResult[0] = new Trilateration();
		CalcResult[1] = new Trilateration();
		FarPoint[0] = new IndoorLocation();
		FarPoint[1] = new IndoorLocation();
		TempPos[0] = new IndoorLocation();
		TempPos[1] = new IndoorLocation();
		for (int i = 0; i < 3; i++) {
			lastReportTime[i] = 0; // for setUpdateRate
			providerON[i] = false;
			oldPosition[i] = new IndoorLocation();
		}
		// make sure initialized
		for (int i = 0; i < MAX_POS; i++) {
			CurrPos[i] = new IndoorLocation();
		}
	}

	/**
	 * Returns the engine to a cold state. Positions are invalidated, report times are zeroed so
	 * the next loop reports at once, and the Kalman filter is dropped. NumFixes is reset so the
	 * blended position waits for NumFixScan new WiFi results.
	 */
	private void reInit() {
		for (int i = 0; i < 3; i++) {
			lastReportTime[i] = 0; // for setUpdateRate
			oldPosition[i].setInvalid();
		}

		for (int i = 0; i < MAX_POS; i++) {
			CurrPos[i].setInvalid();
			// Coordinates are also zeroed so an invalid slot carries no stale location into logs
			// or capture records.
			CurrPos[i].setLatitude(0.0);
			CurrPos[i].setLongitude(0.0);
		}

		if (WifiData != null) {
			// Ages the database with an argument of 0 when one is loaded.
			WifiData.Age(0);
		}

		KalmanWifi = null;
		NumFixes = 0;
	}

	/**
	 * Local binder: clients in the same process get the service object itself and call its methods
	 * directly.
	 */
	public class IndoorLocationBinder extends Binder {
		public IndoorLocationManager getService() {
			return IndoorLocationManager.this;
		}
	}

	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i(TAG, "Service CREATED");

		// Created here and saved in onDestroy.
		mRssi = new RssiBin(getApplication());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// The scan receiver and sensor listener are removed before the thread is joined, so no new
		// input arrives while it winds down.
		if (receiver != null) {
			unregisterReceiver(receiver);
			receiver = null;
		}

		if (mSensorManager != null) {
			mSensorManager.unregisterListener(this);
		}

		stopThread();

		if (mRssi != null) {
			mRssi.save();
		}

		Log.i(TAG, "Service Destroyed");
	}

	public String getVersion() {
		return Version;
	}

	/**
	 * A null list is ignored. coldStart runs before the assignment, so it works on the previous
	 * database, and with none loaded it only logs. The new database then gets the full averaging
	 * depth.
	 */
	public void setWifiDatabase(ArrayList<AccessPoint> APlist) {
		if (APlist != null) {
			coldStart();
			WifiData = new WifiDatabase(APlist);
			WifiData.setRangeDepth(mConfig.NumAverageScan);
		}
	}
	
	/******** Flooor Change region parameterization **********/
	public void setFloorChangeRegions(ArrayList <Region> FCRegions) {
		// Passed to a static setter on FloorControl, so the regions are not tied to this service
		// instance.
		FloorControl.setRegions(FCRegions);
	}
	
	// registers listeners for the available motion, magnetic and pressure sensors
	private void setupSensors() {
		HX = new double[mConfig.NumAverageMag];
		HY = new double[mConfig.NumAverageMag];
		HZ = new double[mConfig.NumAverageMag];

		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		gyrocal = false;
		// Sentinel that blocks heading computation in the worker until onSensorChanged stores a
		// real magnetometer value.
		CurrMag[0] = -100;		

		List<Sensor> sensors = mSensorManager.getSensorList(Sensor.TYPE_ALL);
		final Iterator<Sensor> iter = sensors.iterator();
		while (iter.hasNext()) {
			final Sensor mSensor = iter.next();
			SensorType = mSensor.getType();

			switch (SensorType) {
			case Sensor.TYPE_ACCELEROMETER:
				Log.d(TAG, "Registering for Accel Sensor");
				mAcc = mSensorManager.getDefaultSensor(SensorType);
				mSensorManager.registerListener(this, mAcc,
						SensorManager.SENSOR_DELAY_FASTEST);
				break;
			case Sensor.TYPE_MAGNETIC_FIELD:
				Log.d(TAG, "Registering for Magnetic Sensor");
				mM = mSensorManager.getDefaultSensor(SensorType);
				mSensorManager.registerListener(this, mM,
						SensorManager.SENSOR_DELAY_FASTEST);
				break;
			case Sensor.TYPE_GYROSCOPE:
				Log.d(TAG, "Registering for Gyro Sensor");
				mGyro = mSensorManager.getDefaultSensor(SensorType);
				mSensorManager.registerListener(this, mGyro,
						SensorManager.SENSOR_DELAY_FASTEST);
				hasGyro = true;
				break;
			case Sensor.TYPE_PRESSURE:
				Log.d(TAG, "Registering for Pressure Sensor");
				mPressure = mSensorManager.getDefaultSensor(SensorType);
				mSensorManager.registerListener(this, mPressure,
						SensorManager.SENSOR_DELAY_NORMAL);
				hasBarometer = true;
				break;
			default:
				break;
			}
		}
		
		// Without a barometer there is no pressure evidence, so floor changes are allowed
		// outright.
		if (!hasBarometer) { //if no barometer, allow floor change
			Floor.allowChange();
		}
	}

	/**
	 * Defaults to the blended provider with the same distance for the standing and stepping
	 * filters.
	 */
	public void requestLocationUpdates(long minTime, float minDistance, IndoorLocationListener listener) {
		requestLocationUpdates("wifi_dr_il", minTime, minDistance, minDistance, listener);
	}

	public void requestLocationUpdates(String provider, long minTime, float minDistance, IndoorLocationListener listener) {
		requestLocationUpdates(provider, minTime, minDistance, minDistance, listener);
	}

	/**
	 * Records report limits for one provider and starts the engine if it is idle. Unknown provider
	 * names fall back to index 2. When already running, only the limits and the provider flag
	 * change, and the listener passed here is not installed. A restart more than 5 s after
	 * removeUpdates cold-starts the positions.
	 */
	public void requestLocationUpdates(String provider, long minTime, float minDistance, float minStepDistance, IndoorLocationListener listener) {

		// Refuses to run unless the device manufacturer string contains the expected vendor name,
		// logging and returning before any state changes.
		if (false == Build.MANUFACTURER.toUpperCase().contains("MOTOROLA")) {
			Log.e(TAG, "Location updates refused on non-authorized Device: "+ Build.MANUFACTURER);
			return;
		}

		int ProviderIndex;

		// setup parameters for this request
		if (provider.equals("dr_il")) {
			ProviderIndex = 0;
		} else if (provider.equals("wifi_dr_il")) {
			ProviderIndex = 2; // default
		} else if (provider.equals("wifi_il")) {
			ProviderIndex = 1;
		} else {
			ProviderIndex = 2; // default
			Log.e(TAG, "Invalid Provider String - default to Wifi + DR");
		}

		// Example: minTime 0, minDistance 0.2 and minStepDistance 2 store 100 ms, 0.5 m and 2 m.
		minUpdateRate[ProviderIndex] = Math.max(100, minTime);
		minUpdateDistance[ProviderIndex] = Math.max(0.5f, minDistance);
		minUpdateSteppingDistance[ProviderIndex] = Math.max(0.5f, minStepDistance);

		providerON[ProviderIndex] = true;
		// Forces the floor controller to report again so the new request starts with a floor
		// value.
		Floor.forceUpdate(); //force update on WIFI listener

		// check if IL service running
		if (running) {
			return;
		}

		// below this point we tend to reset IL box
		// if the call is within some time since the stop
		// then reuse the IL info
		if (SystemClock.elapsedRealtime() - stopTimestamp > 5000) { // 5 sec
			reInit();
		}

		inListener = listener;
		Floor.setListener(inListener);

		// check for correct wifi database:
		// Database only needed if Wifi_IL is initiated or fallback to Wifi_IL
		if (WifiData == null
				&& !provider.equals("dr_il")) {
			Log.e(TAG, "start: no wifi database!");
		} else {
			// if there is a Wifi database in place also start up wifi support
			if (WifiData != null) {
				// sensor/location intializations
				wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);

				// An existing receiver object is reused and registered again for scan results.
				if (receiver == null) {
					receiver = new WifiScanReceiver(this, DebugScan);
				}

				registerReceiver(receiver, new IntentFilter(
						WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

			}

			Log.i(TAG, "start");

			// Sensors are registered before the thread starts, so the loop reads live sensor data
			// from its first iteration.
			setupSensors();
			startThread();
		} // wifi check
	}

	/**
	 * Copied, not applied: the worker picks it up on its next iteration and then invalidates it.
	 */
	public void seedPosition(IndoorLocation loc) {
		SeedPosition.set(loc);
	}

	/**
	 * Has effect only with a database loaded. An idle engine with no thread just gets reInit. A
	 * running engine has its receiver unregistered and thread joined, is reset, then restarted.
	 * Any other mix of running and thread state is left untouched, and sensors stay registered
	 * throughout.
	 */
	public void coldStart() {
		if (WifiData != null) {
			if ((running == false) && (mt == null) && (WifiData != null)) {
				Log.d(TAG, "Cold starting, Engine not active");
				reInit();
			} else if ((running == true) && (mt != null)) {
				Log.d(TAG, "Cold starting, Engine active");
				final boolean wasRunning = running;

				if (wasRunning == true) {
					if (receiver != null) {
						// The receiver is unregistered but kept, so the same object is registered
						// again below.
						unregisterReceiver(receiver);
					}
					stopThread();
				}

				// initialize values
				reInit();

				if (wasRunning == true) {
					if (receiver == null) {
						receiver = new WifiScanReceiver(this, DebugScan);
					}
					registerReceiver(receiver, new IntentFilter(
							WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

					startThread();
				}
			}
		} else {
			Log.e(TAG, "Uninitialized WifiData - Cold start request ignored");
		}
	}

	/**
	 * Clears every provider flag and stores the stop time for the 5 s reuse window, then joins the
	 * worker. stopThread is last, so the loop may finish one iteration with providers already off.
	 */
	public void removeUpdates() {
		Log.d(TAG, "stopped");

		if (receiver != null) {
			unregisterReceiver(receiver);
			receiver = null;
		}

		if (mSensorManager != null) { // for devices with no sensors installed
			mSensorManager.unregisterListener(this);
		}

		// abstract values
		for (int i = 0; i < 3; i++) {
			providerON[i] = false;
		}

		stopTimestamp = SystemClock.elapsedRealtime();

		stopThread();
	} // removeUpdates

	@Override
	public void setFloor(int floor, int mode) {
		Floor.setFloor(mode, floor);
	}

	/**
	 * Expects a Surface.ROTATION_* value; anything else, including the initial -1, makes the loop
	 * infer the offset from pitch and roll.
	 */
	public void setRotation(int rot) {
		DisplayRot = rot;
	}

	@Override
	public void setUserProfile(UserProfile p) {
		Log.i(TAG, "setUserProfile() g: "+ p.getGender() + ", h: " + p.getHeight() + ", w: " + p.getWeight());

		if (mUserProf == null) {
			mUserProf = new UserProfile(p.getGender());
		}

		mUserProf.set(p);
	}

	/**
	 * running is set before start so the new thread's loop condition holds. A Thread can be
	 * started only once, which is why stopThread nulls mt and a fresh one is created here. The
	 * debug ticker is posted 5 s after a real start.
	 */
	private void startThread() {
		Log.i(TAG, "ILM JAR:Now starting thread, was " + running);

		running = true;

		if (mt == null) {
			mt = new mainThread();
		}

		if (mt.isAlive() == false) {
			mt.start();

			if (DebugScan == true) {
				mHand.postDelayed(RunDebugScan, 5000);
			}
		}
	}

	/**
	 * Clears the flag, interrupts to cut the current sleep short, and joins on the caller's
	 * thread. The caller therefore blocks until the loop finishes its current iteration.
	 */
	private void stopThread() {
		Log.i(TAG, "ILM JAR:Now stopping thread, was " + running);

		running = false;

		if ((mt != null) && (mt.isAlive() == true)) {
			try {
				mt.interrupt();
				mt.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			mt = null;

			mHand.removeCallbacks(RunDebugScan);
		}
	}

	/**
	 * Interrupting only ends the worker's sleep early; the loop catches it and runs the next
	 * iteration at once.
	 */
	public void wakeThread() {
		if (running == true && mt != null) {
			if (mt.isAlive()) {
				mt.interrupt();
			}
		}
	}

	// this is the core loop of the IL service
	private class mainThread extends Thread {
		/**
		 * Each iteration seeds, derives heading, takes in WiFi, advances positions, reports, and
		 * manages the scan rate, then sleeps LocationUpdateTime ms. An interrupt anywhere in the
		 * body skips to the next iteration.
		 */
		public void run() {
			double limit;
			IndoorLocationMeasurement ilmMeas;

			// Every run starts in fast scanning for FastScanDuration ms.
			WifiScanDelay = mConfig.FastScanDelay;
			WifiFastScanTimeout = SystemClock.elapsedRealtime()
					+ mConfig.FastScanDuration;

			while (running == true) {
				try {
					// Process heading at iteration rate of app thread

					// Process adjustments from external sources
					if (SeedPosition.isValid()){
						SeedPosition.setTime(SystemClock.elapsedRealtime());
						Log.d(TAG, "Seeded Position "
								+ String.format("%.6f  %.6f ",
										SeedPosition.getLatitude(),
										SeedPosition.getLongitude()));
						if (!SeedPosition.isCorrected()) {
							oldPosition[2].setInvalid();
							oldPosition[0].setInvalid();
						} else {
								oldPosition[2].set(SeedPosition);
								oldPosition[0].set(SeedPosition);
						}
								
						SeedPosition.setCorrected(false);
								
						CurrPos[0].set(SeedPosition);
						CurrPos[6].set(SeedPosition);
						SeedPosition.setInvalid();
								
					}
					// Find projection of phone Y axis onto earth frame
					if (CurrMag[0] > -100) {
						float[] R = new float[16];
						float[] I = new float[16];
						Orientation[0] = 0;
						Orientation[1] = 0;
						Orientation[2] = 0;

						// Uses the normalised mean gravity vector and the averaged magnetic field;
						// Orientation[0] is the azimuth in radians, [1] pitch and [2] roll.
						SensorManager.getRotationMatrix(R, I,
								CurrAcc.getArray(), HAve);
						SensorManager.getOrientation(R, Orientation);

						HeadingOffset = 0;
						switch (DisplayRot) {
						case Surface.ROTATION_0:
							break;
						case Surface.ROTATION_90:
							HeadingOffset = 90;
							break;
						case Surface.ROTATION_180:
							HeadingOffset = 180;
							break;
						case Surface.ROTATION_270:
							HeadingOffset = -90;
							break;
						// Rotation unknown: the axis with the larger tilt decides, and within ±0.2
						// rad of level the offset stays 0.
						default:
							if (Math.abs(Orientation[1]) > Math
									.abs(Orientation[2])) {
								// dominant freedom in pitch
								if (Orientation[1] < -0.2) {
									HeadingOffset = 0; // left side down
								} else if (Orientation[1] > 0.2) {
									// right side down
									// invert display heading on fast sync
									HeadingOffset = 180;
								}
							} else {
								// roll
								if (Orientation[2] < -0.2) {
									// L up
									HeadingOffset = 90;
								} else if (Orientation[2] > 0.2) {
									// R up
									// invert display heading on fast sync
									HeadingOffset = -90;
								}
							}
							break;
						}

						// Example: azimuth -1.0 rad is -57.3°, plus offset 0, which wraps to
						// 302.7°.
						Mag_Heading = headingChkDeg(((Orientation[0] * 180) / Math.PI)
								+ HeadingOffset);

						// Once calibrated with a gyro, the gyro-integrated heading is nudged 1°
						// toward the magnetic heading each loop. Otherwise the magnetic heading is
						// used directly and seeds Gyro_Heading, which sets gyrocal.
						if (gyrocal && hasGyro && allowGyro) {
							Heading = HeadingCal(Gyro_Heading, Mag_Heading, 1.0);
							Gyro_Heading = Heading;
						} else {
							Heading = Mag_Heading;
							Gyro_Heading = Heading;
							gyrocal = true;
						}

					}

					// Process most recently received WiFi Measurement
					if (WifiAvailable) {
						generateWifi();
					}
					
					// With no WiFi provider on and the last measurement older than SlowScanDelay,
					// an empty dr_il measurement carrying the magnetometer accuracy is sent.
					if ((!providerON[1] && !providerON[2])&& (IndoorLocationMeasurement.getAge() > mConfig.SlowScanDelay)){
						ilmMeas = new IndoorLocationMeasurement();
						ilmMeas.populate(null,null,0,mLastMagAcc);
						inListener.onMeasurementChanged("dr_il", ilmMeas);
					}

					// Debug Intermediate Outputs
					if (DebugLog == true) {
						Logging.Log2SdCard("Position Array:");
						for (int i = 0; i < MAX_POS; i++) {
							Logging.Log2SdCard(i + " "
									+ CurrPos[i].getLatitude() + " "
									+ CurrPos[i].getLongitude() + " "
									+ CurrPos[i].getAccuracy() + " "
									+ CurrPos[i].getAge());
						}
						Logging.Log2SdCard("Heading: " + Heading);
					}

					// Dead-reckoning steps are used at full weight.
					DeadWeight = 1.0f;

					// Ignore a stale WiFi fix while stepping
					if (((LastStep > 0) || (StepCount > 0))
							&& (CurrPos[1].getAge() > (mConfig.LocationUpdateTime + 100))) {
						WifiWeight = 0.0f;
					}

					// While walking, averaging is cut to 2 samples so ranges follow the movement.
					// On the first loop after steps stop, averages are cleared and the full depth
					// restored.
					if (WifiData != null) {
						if ((LastStep > 0) && (StepCount > 0)) {
							WifiData.setRangeDepth(2);
						} else if ((LastStep > 0) && (StepCount == 0)) {
							WifiData.resetAverages();
							WifiData.setRangeDepth(mConfig.NumAverageScan);
						}
					}

					if (DebugLog == true) {
						Logging.Log2SdCard("Outside: " + isOutside);
						Logging.Log2SdCard("WifiWeight: " + WifiWeight);
					}

					// Hands the step count from the sensor callback to this loop and restarts
					// counting, under the lock the callback counts under.
					synchronized (IndoorLocationManager.this) {
						LastStep = StepCount;
						IndoorLocationMeasurement.addSteps(StepCount);
						StepCount = 0;
					}

					// Calculate distance traveled since last loop
					float DRDist = (float) (DeadWeight * StepDist * LastStep);

					// Clamp DR distance to some max physical limit
					limit = mConfig.DRSpeedLimit
							* mConfig.LocationUpdateTime / 1000.0;

					if (DRDist > limit) {
						DRDist = (float) limit;
					}

					// Position 6 - Dead Reckoning only result (always
					// available)

					// if last position available us it as start point
					if (CurrPos[6].isValid()) {
						// ENU (NED with upsign) system movement
						CurrPos[6].moveTo((float) Heading, DRDist);
						// Set attributes for position provider #1
						CurrPos[6].setProvider("dr_il");
						CurrPos[6].setFloor(Floor.get());
						CurrPos[6].setBearing((float) Heading);

						CurrPos[6].setTime(SystemClock.elapsedRealtime());
						Bundle mBund = new Bundle();
						mBund.putDouble("dist", DRDist);
						mBund.putFloat("heading", (float) Heading);
						CurrPos[6].setExtras(mBund);

						// else WIFI only position if looping for the first
						// tilme
					} else if (CurrPos[1].isValid()) {
						CurrPos[6].set(CurrPos[1]);
					}

					// Position 1 - WiFi only result (valid only after first
					// successful location fix, uses internal weighting based on
					// distance from
					// valid database points)
					CurrPos[1].setProvider("wifi_il");
					CurrPos[1].setBearing((float) Heading);

					// Position 0 - Combination of WiFi and DR (valid only after
					// first successful location fix)
					if (CurrPos[0].isValid()) {
						CurrPos[0].moveTo((float) Heading, DRDist);

						limit = (WifiScanDelay / 1000)
								* mConfig.WifiSpeedLimit;

						CurrPos[0].moveToward(CurrPos[1],
								(float) (WifiWeight * limit));

						CurrPos[0].setProvider("wifi_dr_il");
						CurrPos[0].setFloor(Floor.get());
						CurrPos[0].setBearing((float) Heading);
						// The blended position reports the WiFi accuracy.
						CurrPos[0].setAccuracy(CurrPos[1].getAccuracy());
						CurrPos[0].setTime(SystemClock.elapsedRealtime());
					}

					long realTimeNow = SystemClock.elapsedRealtime();
					// Set location to PLE manager for capture
					if (DebugCapture) {
						String C = ",";
						String blend = String.format("%.6f,",
								CurrPos[0].getLatitude())
								+ String.format("%.6f,",
										CurrPos[0].getLongitude());
						String wf = String.format("%.6f,",
								CurrPos[1].getLatitude())
								+ String.format("%.6f,",
										CurrPos[1].getLongitude());
						String ap_ids = IDs[0] + C + IDs[1] + C + IDs[2] + C
								+ IDs[3] + C;
						String ap_ranges = Math.round(APRanges[0]) + C
								+ Math.round(APRanges[1]) + C
								+ Math.round(APRanges[2]) + C
								+ Math.round(APRanges[3]) + C;
						String ap_coord = String.format("%.6f,", yTemp[0])
								+ String.format("%.6f,", xTemp[0])
								+ String.format("%.6f,", yTemp[1])
								+ String.format("%.6f,", xTemp[1])
								+ String.format("%.6f,", yTemp[2])
								+ String.format("%.6f,", xTemp[2])
								+ String.format("%.6f,", yTemp[3])
								+ String.format("%.6f,", xTemp[3]);
						String all = "ILMRMC2," + realTimeNow + C
								+ DebugStamp + C + blend + wf + LastStep + C
								+ Math.round(Heading)
								+ C + Floor.get() + C
								+ String.format("%.2f,%d,", TriangleCq, choice) + ap_ids
								+ ap_ranges + ap_coord
								+ String.format("%.3f,", WifiWeight)
								+ String.format("%.2f,", Floor.getLastEstimate())
								+ Math.round(Gyro_Heading) + C
								+ Math.round(Mag_Heading);
												
						Log.d("ILM_CAPTURE", all);
						Logging.Log2SdCard(all);
					}
					// Cleared after every loop, so setStamp marks at most one record.
					DebugStamp = false;

					// Finally upgrade INVALID wifi fix if required
					if (!CurrPos[0].isValid()
							&& NumFixes >= mConfig.NumFixScan) {
						if ((WifiWeight > 0.4) && CurrPos[1].isValid()) {
							CurrPos[0].set(CurrPos[1]);
						} else {
							if (CalcResult[choice].getInPosition().isValid()) {
								CurrPos[0].set(CalcResult[choice]
										.getInPosition());
								CurrPos[0].setBearing((float) Heading);
							}
						}
					}

					// Each enabled provider copies its slot into temp: 0 from slot 6, 1 from slot
					// 1, 2 from slot 0.
					for (int p = 0; p < 3; p++) {
						if (providerON[p] == true) {
							// render appropriate information
							switch (p) {
							case 0:
								temp.set(CurrPos[6]);
								break;
							case 1:
								temp.set(CurrPos[1]);
								break;
							case 2:
								temp.set(CurrPos[0]);
								break;
							default:
								break;
							}

							// A static setter, so with several providers on, the last one in this
							// loop is what FloorControl keeps.
							FloorControl.setLocation(temp);
							// decide if time to report
							// Enter if any of the following are true:
							// 1. Position or Floor has changed since last loop
							// AND distance filter met
							// 2. UpdateRate met
							// 3. First after starting
							boolean update = (!oldPosition[p].isEqual(temp,
									minUpdateDistance[p])
									|| ((LastStep > 0) && !oldPosition[p]
											.isEqual(temp,
													minUpdateSteppingDistance[p])) || (Math
										.abs(realTimeNow - lastReportTime[p]) > minUpdateRate[p])) || (lastReportTime[p] == 0);

							if (update == true) {
								inListener.onLocationChanged(temp);// send the location

								oldPosition[p].set(temp);
								lastReportTime[p] = realTimeNow;
							}
							// else don't update
						}
					}

					// Ages the database by ten times the current scan delay each loop.
					if (WifiData != null) {
						WifiData.Age(WifiScanDelay * 10);
					}

					// Any step switches to fast scanning and extends the fast window. With no
					// steps, fast scanning falls back to slow once the window expires.
					if (wifi != null) {
						if (LastStep > 0) {
							if (WifiScanDelay == mConfig.SlowScanDelay) {
								Log.d(TAG, "Increasing Scan Rate, ScanDelay: "
										+ WifiScanDelay);
							}

							WifiFastScanTimeout = realTimeNow
									+ mConfig.FastScanDuration;
							WifiScanDelay = mConfig.FastScanDelay;

						} else if ((WifiScanDelay == mConfig.FastScanDelay)
								&& (realTimeNow >= WifiFastScanTimeout)) {
							Log.d(TAG, "Slowing Scan Rate, ScanDelay: "
									+ WifiScanDelay);
							WifiScanDelay = mConfig.SlowScanDelay;
						}

						// Scans are requested only while a WiFi provider is on or the floor mode
						// is AUTO_FLOOR, yet the timestamp is pushed forward either way.
						if ((realTimeNow - WifiTimeStamp) > (WifiScanDelay)) {
							String stype = "";

							if (!DebugScan) {

								if ((providerON[1] || providerON[2]) || (Floor.getMode() == AUTO_FLOOR)) {
									stype = "passive";

									wifi.startScan();

									Log.d(TAG, "Starting " + stype
											+ " Scan, ScanDelay: "
											+ WifiScanDelay);
									if (DebugLog == true) {
										Logging.Log2SdCard("Starting Scan, ScanDelay: "
												+ WifiScanDelay);
									}
								}
							}

							// Pushes the next request out by twice the slow delay in case no
							// results arrive; generateWifi resets it when they do. Example: slow
							// 10000 ms and fast 2000 ms with no results means the next request
							// comes 22 s later.
							WifiTimeStamp = realTimeNow + (2 * mConfig.SlowScanDelay); // safety count
						}
					} // wifi != null

					// Take a nap
					Thread.sleep(mConfig.LocationUpdateTime);
				} catch (InterruptedException e) {

				}
			} // while
		} // run
	} // mainThread class

	@SuppressWarnings("null")
	private void generateWifi() {
		double Weight0, Weight1, Weight2;
		double xAve, yAve;
		double Triangle0q, Triangle1q, IN;
		double[] Wts;
		double grading;
		IndoorLocation Temp;

		// Cleared first, so a result that arrives during processing raises it again and is handled
		// next loop.
		WifiAvailable = false;
		WifiTimeStamp = SystemClock.elapsedRealtime();
		
		if (DebugLog == true) {
			Logging.Log2SdCard("************************************************");
			Logging.Log2SdCard("SysTime: " + System.currentTimeMillis() + " Realtime: " + WifiTimeStamp);
		}
		
		//execute floor estimator...
		Floor.update(WifiData, hasBarometer);
		
		if (DebugLog == true) {
			Logging.Log2SdCard("AP Ranges:");
		}
		
		int[] topaps = new int[20];
		
		// Prefers the floor where the strongest signal was heard; -1 means unknown, and the
		// controller's floor is used instead.
		if (WifiData.getMaxPwrFloor() > -1) {
			WifiData.getTop(topaps, WifiData.getMaxPwrFloor());
		} else {
			WifiData.getTop(topaps, Floor.get());
		}
		
		for (int j = 0; j < MAX_USE_APS; j++) {
			xTemp[j] = WifiData.getX(topaps[j]);
			yTemp[j] = WifiData.getY(topaps[j]);
			IDs[j] = WifiData.getID(topaps[j]);
			APRanges[j] = WifiData.getRange(topaps[j]);

			final String logstr = "index: "
					+ topaps[j]
					+ String.format(" %.5f", WifiData.getY(topaps[j]))
					+ String.format(" %.5f", WifiData.getX(topaps[j]))
					+ String.format(" %.2f", WifiData.getRange(topaps[j]))
					+ " Flr " + WifiData.getMapID(topaps[j]);

			Log.d(TAG, logstr);

			if (DebugLog == true) {
				Logging.Log2SdCard(logstr);
			}
		}

		// Starts the estimate at the strongest AP's position.
		CurrPos[1].setLatitude(yTemp[0]);
		CurrPos[1].setLongitude(xTemp[0]);

		// fit a sigmoid function to define the weights of the individual range
		// contributions for the next position estimate
		Weight0 = Sigmoid(APRanges[0], 50.0, 0.05); // first param: range
		Weight1 = Sigmoid(APRanges[1], 60.0, 0.05); // second param: turning
													// point of sigmoid,
														// beyond which weight
														// will start to
														// decrease to
													// zero
		Weight2 = Sigmoid(APRanges[2], 70.0, 0.05); // third param: "slope" for
													// convexity, the greater,
													// the abruptly the sigmoid
													// goes from 0 to 1

		// Calculate beta
		Wts = new double[2];
		// Each AP is weighted by the other AP's range, so the nearer one dominates. Example:
		// ranges 10 and 30 put the average three quarters of the way toward AP 0.
		Wts[0] = APRanges[1];
		Wts[1] = APRanges[0];
		xAve = (xTemp[0] * Wts[0] + xTemp[1] * Wts[1]) / (Wts[0] + Wts[1]);
		yAve = (yTemp[0] * Wts[0] + yTemp[1] * Wts[1]) / (Wts[0] + Wts[1]);
		// Applied in this order: the two-AP average with Weight2, then the strongest AP with
		// Weight1 and Weight0.
		CurrPos[1].weightAverage(Weight2, xAve, yAve);
		CurrPos[1].weightAverage(Weight1, xTemp[0], yTemp[0]);
		CurrPos[1].weightAverage(Weight0, xTemp[0], yTemp[0]);
		// Set the minimum weight Triangle will get
		WifiWeight = 1.0 - Weight1;

		// Solve Wifi position
		// Prevent solution from running on weak range estimates
		if (Weight2 < 0.5) {
			// select triangles for solution
			if (DebugLog == true) {
				Logging.Log2SdCard("Triangle Choice: ");
			}

			// Both candidate triangles share the two strongest APs and differ only in their third
			// vertex.
			mTriangle[0] = new Triangle(xTemp[0], yTemp[0], xTemp[1], yTemp[1],
					xTemp[2], yTemp[2]);
			FarPoint[0].setLongitude(xTemp[2]);
			FarPoint[0].setLatitude(yTemp[2]);

			mTriangle[1] = new Triangle(xTemp[0], yTemp[0], xTemp[1], yTemp[1],
					xTemp[3], yTemp[3]);
			FarPoint[1].setLongitude(xTemp[3]);
			FarPoint[1].setLatitude(yTemp[3]);

			// Setup WiFi trilateration
			// first solution: based on first 3 APs
			TempRanges[0] = APRanges[0];
			TempRanges[1] = APRanges[1];
			TempRanges[2] = APRanges[2];
			CalcResult[0] = Trilaterate(mTriangle[0].GetXPoints(),
					mTriangle[0].GetYPoints(), TempRanges);

			// second solution: 2 strongest from first solution, instead of
			// AP#3, use AP#4 (or whichever is 4th strongest)
			TempRanges[0] = APRanges[0];
			TempRanges[1] = APRanges[1];
			TempRanges[2] = APRanges[3];
			CalcResult[1] = Trilaterate(mTriangle[1].GetXPoints(),
					mTriangle[1].GetYPoints(), TempRanges);

			// Select trilateration solution based on which set of FarPoint's
			// are on the same size of the InPosition
			double Ax = xTemp[1] - xTemp[0];
			double Ay = yTemp[1] - yTemp[0];
			double Bx = xTemp[2] - xTemp[0];
			double By = yTemp[2] - yTemp[0];
			double Cx = xTemp[3] - xTemp[0];
			double Cy = yTemp[3] - yTemp[0];
			double AxB = (Ax * By) - (Bx * Ay);
			double AxC = (Ax * Cy) - (Ay * Cx);

			if (Math.signum(AxB) == Math.signum(AxC)) // FarPoints are on the
														// same side, select
														// interior
			{
				// choose the closer interior point

				if (FarPoint[1].distanceTo(CalcResult[1].getInPosition()) < FarPoint[0]
						.distanceTo(CalcResult[0].getInPosition())) {
					choice = 1;
				} else {
					choice = 0;
				}

				if (DebugLog == true) {
					Logging.Log2SdCard("Far points on the same side, choice = "
							+ choice);
				}
			} else // FarPoints are on opposite sides, select outside
			{
				choice = 0;
				if (DebugLog == true) {
					Logging.Log2SdCard("Far points on opposite sides, choice = "
							+ choice);
				}
			}

			// Override the choice if the selected triangle is not very good
			Triangle0q = mTriangle[0].Quality();
			Triangle1q = mTriangle[1].Quality();
			switch (choice) {
			case 0:
				TriangleCq = Triangle0q;
				if ((Triangle0q < 0.25) && (Triangle0q < Triangle1q)) {
					choice = 1;
					TriangleCq = Triangle1q;
				}
				break;
			case 1:
				TriangleCq = Triangle1q;
				if ((Triangle1q < 0.25) && (Triangle1q < Triangle0q)) {
					choice = 0;
					TriangleCq = Triangle0q;
				}
				break;
			default:
				break;
			}

			if (DebugLog == true) {
				Logging.Log2SdCard("Triangle[0] Q = "
						+ mTriangle[0].Quality());
				Logging.Log2SdCard("Triangle[1] Q = "
						+ mTriangle[1].Quality());
				Logging.Log2SdCard("Choice = " + choice);
			}

			// Grades by the chosen candidate's inside ratio: below 0.5 the outside position is
			// used, above 1 the inside position, in between a linear blend.
			IN = CalcResult[choice].getRCIn();
			if (DebugLog == true) {
				Logging.Log2SdCard("Solution Selection: IN[0] = "
						+ CalcResult[0].getRCIn() + " IN[1] = "
						+ CalcResult[1].getRCIn());
				Logging.Log2SdCard("Solution Selection: OUT[0] = "
						+ CalcResult[0].getRCOut() + " OUT[1] = "
						+ CalcResult[1].getRCOut());
			}

			// Solution "grading"
			InOutDist = CalcResult[choice].getOutPosition().distanceTo(
					CalcResult[choice].getInPosition());

			if (IN < 0.5) {
				CurrPos[1] = new IndoorLocation(CalcResult[choice]
						.getOutPosition());
				// Example: accuracy 60 gives weight 0.5, and accuracy 10 gives 1 - 1/(1+e) ≈ 0.73.
				WifiWeight = 1.0 - Sigmoid(CurrPos[1].getAccuracy(), 60.0,
						0.005);
				if (DebugLog == true) {
					Logging.Log2SdCard("getOUT/CurrPos[1]: "
							+ CalcResult[choice].getOutPosition().getAccuracy()
							+ "/" + CurrPos[1].getAccuracy());
					Logging.Log2SdCard("Strong OUT " + InOutDist + " Weight:"
							+ WifiWeight);
				}
			} else if (IN > 1) {
				CurrPos[1] = new IndoorLocation(CalcResult[choice].getInPosition());
				WifiWeight = 1.0 - Sigmoid(CurrPos[1].getAccuracy(), 60.0,
						0.005);
				if (DebugLog == true) {
					Logging.Log2SdCard("Strong IN " + (InOutDist) + " Weight:"
							+ WifiWeight);
				}
			} else {
				// Example: IN 0.75 gives grading 0.5, the midpoint of the inside and outside
				// positions and accuracies.
				grading = 2 * (IN - 0.5);
				Temp = new IndoorLocation();
				Temp.setLongitude(CalcResult[choice].getInPosition()
						.getLongitude()
						* grading
						+ CalcResult[choice].getOutPosition().getLongitude()
						* (1 - grading));
				Temp.setLatitude(CalcResult[choice].getInPosition()
						.getLatitude()
						* grading
						+ CalcResult[choice].getOutPosition().getLatitude()
						* (1 - grading));
				Temp.setAccuracy((float) (CalcResult[choice].getInPosition()
						.getAccuracy()
						* grading + CalcResult[choice].getOutPosition()
						.getAccuracy() * (1 - grading)));
				CurrPos[1] = new IndoorLocation(Temp);
				WifiWeight = 1.0 - Sigmoid(CurrPos[1].getAccuracy(), 60.0,
						0.005);
				if (DebugLog == true) {
					Logging.Log2SdCard("Graded" + (InOutDist) + " Weight:"
							+ WifiWeight);
				}
			}

			if (DebugLog == true) {
				Logging.Log2SdCard("Solution Error: "
						+ CurrPos[1].getAccuracy());
			}

			// These slots are filled only so they can be logged.
			CurrPos[2] = new IndoorLocation(CalcResult[0].getInPosition());
			CurrPos[3] = new IndoorLocation(CalcResult[0].getOutPosition());
			CurrPos[4] = new IndoorLocation(CalcResult[1].getInPosition());
			CurrPos[5] = new IndoorLocation(CalcResult[1].getOutPosition());

			// create a triangle from exterior 3 points
			Triangle OutTri = new Triangle(xTemp[1], yTemp[1], xTemp[2],
					yTemp[2], xTemp[3], yTemp[3]);
			if (OutTri.PointInside(xTemp[0], yTemp[0])) {
				Wts = new double[3];
				for (int i = 0; i < 3; i++) {
					Wts[i] = APRanges[3] - APRanges[i];
				}
				double weight31;
				xAve = (xTemp[0] * Wts[0] + xTemp[1] * Wts[1] + xTemp[2]
						* Wts[2])
						/ (Wts[0] + Wts[1] + Wts[2]);
				yAve = (yTemp[0] * Wts[0] + yTemp[1] * Wts[1] + yTemp[2]
						* Wts[2])
						/ (Wts[0] + Wts[1] + Wts[2]);
				// Example: equal ranges for AP 3 and AP 1 give (1 - 0.039) × 0.7 ≈ 0.67, and a
				// difference of 8 gives 0.35.
				weight31 = (1.0 - Sigmoid(APRanges[3] - APRanges[1], 8.0, 0.1))
						* 0.7;
				CurrPos[1].weightAverage(weight31, xAve, yAve);
				WifiWeight = Math.max(WifiWeight, weight31);
			}
			// For close measurements, override trilateration with snap
			if (APRanges[0] < mConfig.SnapRadius) {
				if (DebugLog == true) {
					Logging.Log2SdCard("Snap on USED");
				}

				// The metre range is multiplied by 1e-5 before being used as an offset in
				// coordinate units.
				final double d = APRanges[0] * Math.pow(10, -5);
				final double xo = xTemp[0], yo = yTemp[0], xc = CurrPos[1]
						.getLongitude(), yc = CurrPos[1].getLatitude();
				double xp, yp;

				// switch to a translate frame
				// cartesian coordinate system
				double c1 = xc - xo;
				double c2 = yc - yo;

				// SOH CAH TOA
				xp = Math.sqrt(Math.pow(d, 2)
						/ (1 + Math.pow((c2 / c1), 2)))
						* Math.signum(c1);
				yp = Math.abs(xp * (c2 / c1)) * Math.signum(c2);

				// reverse the translation
				xp = xp + xo;
				yp = yp + yo;

				CurrPos[1].setLongitude(xp);
				CurrPos[1].setLatitude(yp);

				WifiWeight = mConfig.WeightSnap;
			} else {
				if (DebugLog == true) {
					Logging.Log2SdCard("Snap on NOT USED");
				}
			}
		} else {
			String logstr = String.format(
					"Trilateration Skipped, Weights: %.3f, %.3f, %.3f",
					Weight0, Weight1, Weight2);
			Log.d(TAG, logstr);
			if (DebugLog == true) {
				Logging.Log2SdCard(logstr);
			}
		}

		// Calculate accuracy as a function of weight. Accuracy is best when
		// WifiWeight = 1.0, and better weight corresponds
		// to a stronger Triangle Quality
		// This will create better accuracy for dense deployments of APs where
		// triangle quality tends to be better
		CurrPos[1].setAccuracy((float) (50.0 * (1 - Sigmoid(WifiWeight, 0.3,
				2.0)) + 3.0));

		// Count if the number of ranges available for this scan satisfy caution
		// threshold
		float RangeCntAve;
		// Averages how many range samples back the three APs of the chosen triangle.
		if (choice == 0) {
			RangeCntAve = (WifiData.getNumRanges(topaps[0])
					+ WifiData.getNumRanges(topaps[1]) + WifiData
					.getNumRanges(topaps[2])) / 3;
		} else {
			RangeCntAve = (WifiData.getNumRanges(topaps[0])
					+ WifiData.getNumRanges(topaps[1]) + WifiData
					.getNumRanges(topaps[3])) / 3;
		}

		// After enough results the weight shrinks with averaging depth. Example: 2 samples against
		// NumAverageScan 4 halves it.
		if (NumFixes > mConfig.NumFixScan) {
			WifiWeight = WifiWeight
					* Math.min(1.0f, RangeCntAve / mConfig.NumAverageScan);
		}

		IndoorLocationMeasurement ilmMeas = new IndoorLocationMeasurement();
		// Magnetometer accuracy is reported as high when neither DR provider is on.
		ilmMeas.populate(WifiData, topaps, (choice == 0) ? 7 : 11,
						(((!providerON[0]) && (!providerON[2]))) ? SensorManager.SENSOR_STATUS_ACCURACY_HIGH
						: mLastMagAcc);
		inListener.onMeasurementChanged(
				"wifi_dr_il", ilmMeas);

		CurrPos[1].setTime(WifiTimeStamp);

		// Get distance between the solution and the nearest AP
		int NearAP = topaps[0];

		double NearDist = calcDist(WifiData.getX(NearAP),
				WifiData.getY(NearAP), CurrPos[1].getLongitude(),
				CurrPos[1].getLatitude());
		// Rejected when farther from the strongest AP than its range plus margin, when that range
		// is 1000 or more, or when beyond InBuildingThresh; the weight then drops to 0.
		if ((NearDist > (APRanges[0] + mConfig.NearDistValidityMargin))
				|| (APRanges[0] >= 1000) || (NearDist > mConfig.InBuildingThresh)) {
			WifiWeight = 0.0;
			CurrPos[1].setInvalid();

			if (DebugLog == true) {
				Logging.Log2SdCard("Solution determined to be INVALID: NearDist = "
						+ NearDist + " Closest Range: " + WifiData.getRange(NearAP));
			}
		} else if (DebugLog == true) {
			Logging.Log2SdCard("Solution determined to be VALID: NearDist = "
					+ NearDist + " Closest Range: " + WifiData.getRange(NearAP));
		}

		// Only the WiFi-only provider is filtered; the filter is seeded from the first valid
		// position, in radians.
		if (CurrPos[1].isValid() && providerON[1]) {
			// For running Wifi only fix, send coordinates through a KalmanFilter
			if (KalmanWifi == null) {
				KalmanWifi = new KalmanFilter2D(Math.toRadians(CurrPos[1]
						.getLatitude()), Math.toRadians(CurrPos[1].getLongitude()));
			}
			
			CurrPos[1].setCoord(KalmanWifi.add(CurrPos[1].getEcef()));
		} // valid
	} // generateWifi

	/**
	 * Solves one three-AP triangle twice. A high alpha scanned downward gives the outside
	 * position, and a low alpha scanned upward gives the inside position. The parameters shadow
	 * the fields, and the ranges array belongs to the caller, so one range may be scaled in place.
	 * Positions are solved in a local metric frame centred on AP 0.
	 */
	private Trilateration Trilaterate(double[] xTemp, double[] yTemp,
			double[] APRanges) {
		Trilateration Result = new Trilateration();
		double Px = 0, Py = 0, PxNew = 0, PyNew = 0, D1act, D2act, D3act, a, b, c, d, e, f, E1, E2, E3, Etot, EtotOld;
		IndoorLocation Qpos;
		IndoorLocation[] result = new IndoorLocation[2];
		result[0] = new IndoorLocation();
		result[1] = new IndoorLocation();
		Triangle mTri = new Triangle(xTemp, yTemp);

		Result.setTriangle(mTri);
		Result.setRanges(APRanges);

		int nextIndex = 0;
		// Earth radius in metres.
		double R = 6.371e6;

		// Insert RC study of inputs
		double[] dmax = new double[3];
		double[] sumMax = new double[3];
		double[] Bi = new double[3], Bo = new double[3], delta = new double[3], sum = new double[3];
		String RC = " - "; // if there are further expansions of the
										// method, place computed RC results into
		// this string for logging

		double[] Xmap, Ymap;
		Xmap = new double[3];
		Ymap = new double[3];

		// map the x and y coordinates of the points into space with an origin
		// of xTemp[0], yTemp[0] for rectangular-coord. trilateration
		Xmap[0] = 0;
		Ymap[0] = 0;

		// East and north offsets in metres, with signs taken from the coordinate differences.
		for (int i = 1; i < 3; i++) {
			Ymap[i] = calcDist(xTemp[0], yTemp[0], xTemp[0], yTemp[i]);
			if ((yTemp[i] - yTemp[0]) < 0)
				Ymap[i] = -Ymap[i];

			Xmap[i] = calcDist(xTemp[0], yTemp[0], xTemp[i], yTemp[0]);
			if ((xTemp[i] - xTemp[0]) < 0)
				Xmap[i] = -Xmap[i];
		}

		// Pair i couples APs i and i+1 (2 wraps to 0). Bo is the baseline over the range
		// difference, Bi the path through the third AP over the range sum. Example: baseline 20
		// with ranges 15 and 10 gives Bo = 4; a 30 m path gives Bi = 1.2.
		for (int i = 0; i < 3; i++) {
			nextIndex = i + 1;
			if (nextIndex > 2)
				nextIndex = 0;
			delta[i] = Math.abs(APRanges[nextIndex] - APRanges[i]);
			dmax[i] = Math.sqrt(Math.pow(Xmap[nextIndex] - Xmap[i], 2)
					+ Math.pow(Ymap[nextIndex] - Ymap[i], 2));
			Bo[i] = dmax[i] / delta[i];
			sum[i] = Math.abs(APRanges[nextIndex] + APRanges[i]);

			switch (i) {
			case (0):
				sumMax[0] = Math.sqrt(Math.pow(Xmap[0] - Xmap[2], 2)
						+ Math.pow(Ymap[0] - Ymap[2], 2))
						+ Math.sqrt(Math.pow(Xmap[1] - Xmap[2], 2)
								+ Math.pow(Ymap[1] - Ymap[2], 2));
				break;
			case (1):
				sumMax[1] = Math.sqrt(Math.pow(Xmap[0] - Xmap[2], 2)
						+ Math.pow(Ymap[0] - Ymap[2], 2))
						+ Math.sqrt(Math.pow(Xmap[0] - Xmap[1], 2)
								+ Math.pow(Ymap[0] - Ymap[1], 2));
				break;
			case (2):
				sumMax[2] = Math.sqrt(Math.pow(Xmap[0] - Xmap[1], 2)
						+ Math.pow(Ymap[0] - Ymap[1], 2))
						+ Math.sqrt(Math.pow(Xmap[1] - Xmap[2], 2)
								+ Math.pow(Ymap[1] - Ymap[2], 2));
				break;
			default:

			}
			Bi[i] = sumMax[i] / sum[i];
		}

		int inIndex = 0, outIndex = 0, badRange = -1;
		double outMin = Math.min(Math.min(Bo[0], Bo[1]), Bo[2]);
		double inMin = Math.min(Math.min(Bi[0], Bi[1]), Bi[2]);
		Result.setRCIn(inMin);
		Result.setRCOut(outMin);
		// Select erroneous range based on the strongest intersection of IN and
		// OUT RegionCalc. boundaries if..
		if ((outMin < mConfig.OutRCThresh) && (inMin < mConfig.InRCThresh)) {
			if (DebugLog == true) {
				Logging.Log2SdCard("RC USED");
			}

			for (int i = 0; i < 3; i++) {
				// Exact matches find which pair gave each minimum; on ties the last one wins.
				if (Double.compare(outMin, Bo[i]) == 0) {
					outIndex = i;
				}
				if (Double.compare(inMin, Bi[i]) == 0) {
					inIndex = i;
				}
			}
			// The AP shared by the two flagged pairs is treated as bad: sums 1, 2 and 3 give pairs
			// (0,1), (0,2) and (1,2), which share APs 1, 0 and 2.
			if (outIndex != inIndex) {
				switch (outIndex + inIndex) {
				case (1):
					badRange = 1;
					break;
				case (2):
					badRange = 0;
					break;
				case (3):
					badRange = 2;
					break;
				default:
					break;
				}

				APRanges[badRange] = APRanges[badRange]
						* Math.min(Bo[outIndex], Bi[inIndex]);
				RC = RC.concat("RC used: R=" + badRange);

				if (DebugLog == true) {
					Logging.Log2SdCard("RC USED: R=" + badRange + ", "
							+ Math.min(Bo[outIndex], Bi[inIndex]));
				}

			}
		} else {
			if (DebugLog == true) {
				Logging.Log2SdCard("RC NOT USED");
			}
		}

		double alpha, alphastep;
		// scanning alpha[i] (0 = outside scale param, 1 = inside scale param)
		// to find minimum |E1| + |E2| + |E3|, per: Armstrong,
		// Weinerbenet, and
		// Peterson. Robust Localization in Harsh
		// Environments
		alpha = mConfig.AlphaHigh;
		alphastep = mConfig.AlphaStep1;
		Etot = 100000.0;
		EtotOld = 100000.0;

		// Find out position coordinates for alpha[0]
		for (int i = 0; i < 3; i++) {
			do {
				// Px and Py lag one solve behind PxNew, so at loop exit they hold the solution
				// that gave EtotOld.
				Px = PxNew;
				Py = PyNew;
				EtotOld = Etot;

				// Main calculation of trilateration
				a = 2.0 * Xmap[1] - 2.0 * Xmap[0];
				b = 2.0 * Ymap[1] - 2.0 * Ymap[0];
				c = 2.0 * Xmap[2] - 2.0 * Xmap[1];
				d = 2.0 * Ymap[2] - 2.0 * Ymap[1];
				e = Math.pow(APRanges[0] * alpha, 2)
						- Math.pow(APRanges[1] * alpha, 2)
						- (Math.pow(Xmap[0], 2) - Math.pow(Xmap[1], 2))
						- (Math.pow(Ymap[0], 2) - Math.pow(Ymap[1], 2));
				f = Math.pow(APRanges[1] * alpha, 2)
						- Math.pow(APRanges[2] * alpha, 2)
						- (Math.pow(Xmap[1], 2) - Math.pow(Xmap[2], 2))
						- (Math.pow(Ymap[1], 2) - Math.pow(Ymap[2], 2));

				PxNew = (e * d - b * f) / (a * d - b * c);
				PyNew = (a * f - e * c) / (a * d - b * c);

				// Calculate the actual distance to the APs
				D1act = Math.hypot(PxNew - Xmap[0], PyNew - Ymap[0]);
				D2act = Math.hypot(PxNew - Xmap[1], PyNew - Ymap[1]);
				D3act = Math.hypot(PxNew - Xmap[2], PyNew - Ymap[2]);

				// find the error between calculated distance to AP and RSS
				// derived distance to AP
				E1 = APRanges[0] * alpha - D1act;
				E2 = APRanges[1] * alpha - D2act;
				E3 = APRanges[2] * alpha - D3act;

				Etot = Math.abs(E1) + Math.abs(E2) + Math.abs(E3);

				alpha = alpha - alphastep;

			} while (Etot < EtotOld);

			alpha = alpha + (3 * alphastep);
			if (i == 0) {
				alphastep = mConfig.AlphaStep2;
			} else if (i == 1) {
				alphastep = mConfig.AlphaStep3;
			}

			// Holds the best summed error in metres from the final, finest scan.
			result[0].setAccuracy((float) EtotOld);
			Etot = 100000.0;
			EtotOld = 100000.0;
		}

		// Use Triangle quality to weight the resulting outdoor positioning
		// estimate
		double tw = Sigmoid(mTri.Quality(), 0.22, 10.0);
		Qpos = getQWeightedPos(Xmap, Ymap, APRanges, alpha);

		if (tw < 0.05) { // prevent NAN
			Px = Qpos.getLongitude();
			Py = Qpos.getLatitude();
		} else {
			Px = ((Qpos.getLongitude() * 2 * (1 - tw)) + tw * Px)
					/ (2 - tw);
			Py = ((Qpos.getLatitude() * 2 * (1 - tw)) + tw * Py)
					/ (2 - tw);
		}

		// convert from rectangular coordinate based calculation to lat/lon
		result[0].setLongitude(xTemp[0] + Math.toDegrees(Px
				/ (R * Math.cos(Math.toRadians(yTemp[0])))));
		result[0].setLatitude(yTemp[0] + Math.toDegrees(Py / R));
		Result.setOutPosition(result[0]);
		Result.setAlphaHi(alpha);
		if (DebugLog == true) {
			Logging.Log2SdCard("alpha HI: " + alpha);
		}

		// REPEAT for low weighted ranges
		alpha = mConfig.AlphaLow;
		alphastep = mConfig.AlphaStep1;
		Etot = 100000.0;
		EtotOld = 100000.0;

		for (int i = 0; i < 3; i++) {
			do {
				Px = PxNew;
				Py = PyNew;
				EtotOld = Etot;

				// Main calculation of trilateration
				a = 2.0 * Xmap[1] - 2.0 * Xmap[0];
				b = 2.0 * Ymap[1] - 2.0 * Ymap[0];
				c = 2.0 * Xmap[2] - 2.0 * Xmap[1];
				d = 2.0 * Ymap[2] - 2.0 * Ymap[1];
				e = Math.pow(APRanges[0] * alpha, 2)
						- Math.pow(APRanges[1] * alpha, 2)
						- (Math.pow(Xmap[0], 2) - Math.pow(Xmap[1], 2))
						- (Math.pow(Ymap[0], 2) - Math.pow(Ymap[1], 2));
				f = Math.pow(APRanges[1] * alpha, 2)
						- Math.pow(APRanges[2] * alpha, 2)
						- (Math.pow(Xmap[1], 2) - Math.pow(Xmap[2], 2))
						- (Math.pow(Ymap[1], 2) - Math.pow(Ymap[2], 2));

				PxNew = (e * d - b * f) / (a * d - b * c);
				PyNew = (a * f - e * c) / (a * d - b * c);

				// Calculate the actual distance to the APs
				D1act = Math.hypot(PxNew - Xmap[0], PyNew - Ymap[0]);
				D2act = Math.hypot(PxNew - Xmap[1], PyNew - Ymap[1]);
				D3act = Math.hypot(PxNew - Xmap[2], PyNew - Ymap[2]);

				// find the error between calculated distance to AP and RSS
				// derived distance to AP
				E1 = APRanges[0] * alpha - D1act;
				E2 = APRanges[1] * alpha - D2act;
				E3 = APRanges[2] * alpha - D3act;

				Etot = Math.abs(E1) + Math.abs(E2) + Math.abs(E3);

				alpha = alpha + alphastep;

			} while (Etot < EtotOld);

			alpha = alpha - (3 * alphastep);
			if (i == 0) {
				alphastep = mConfig.AlphaStep2;
			} else if (i == 1) {
				alphastep = mConfig.AlphaStep3;
			}

			result[1].setAccuracy((float) EtotOld);
			Etot = 100000.0;
			EtotOld = 100000.0;
		}

		// Use Triangle quality to weight the resulting outdoor positioning
		// estimate
		if (tw < 0.05) { // prevent NAN
			Px = Qpos.getLongitude();
			Py = Qpos.getLatitude();
		} else {
			Px = ((Qpos.getLongitude() * 2 * (1 - tw)) + tw * Px)
					/ (2 - tw);
			Py = ((Qpos.getLatitude() * 2 * (1 - tw)) + tw * Py)
					/ (2 - tw);
		}

		result[1].setLongitude(xTemp[0] + Math.toDegrees(Px
				/ (R * Math.cos(Math.toRadians(yTemp[0])))));
		result[1].setLatitude(yTemp[0] + Math.toDegrees(Py / R));

		Result.setInPosition(result[1]);
		Result.setAlphaLo(alpha);
		if (DebugLog == true) {
			Logging.Log2SdCard("alpha LOW: " + alpha);
		}

		return Result;
	} // trilaterate - includes RegionCalc method and algorithm to determine
		// fine weighting attributable to the probability of residing within the
		// region of overlap defined by the APs

	// Sigmoid Class
	private double Sigmoid(double t, double t0, double slope) {
		// Logistic curve centred on t0 whose slope at t0 equals the slope argument.
		double a = 4.0 * slope;
		return 1.0 / (1.0 + Math.exp(-a * (t - t0)));
	}

	// Minimum Q trilateration method using L2 norm
	private IndoorLocation getQWeightedPos(double[] x, double[] y, double[] IR,
			double alpha) {
		IndoorLocation result = new IndoorLocation();
		double xbar = (x[0] + x[1] + x[2]) / 3;
		double ybar = (y[0] + y[1] + y[2]) / 3;
		double[] R = new double[3];

		double[] a = new double[2];
		double[] b = new double[2];
		double[] c = new double[2];

		for (int i = 0; i < 3; i++) {
			R[i] = IR[i] * alpha;
		}

		a[0] = 2.0 * x[1] - 2.0 * x[0];
		b[0] = (R[0] * R[0]) - (R[1] * R[1]) - (x[0] * x[0]) + (x[1] * x[1])
				- (y[0] * y[0]) + (y[1] * y[1]);
		c[0] = 2.0 * y[1] - 2.0 * y[0];

		a[1] = 2.0 * x[2] - 2.0 * x[1];
		b[1] = (R[1] * R[1]) - (R[2] * R[2]) - (x[1] * x[1]) + (x[2] * x[2])
				- (y[1] * y[1]) + (y[2] * y[2]);
		c[1] = 2.0 * y[2] - 2.0 * y[1];

		// translate to axes
		for (int i = 0; i < 3; i++) {
			x[i] = x[i] - xbar;
			y[i] = y[i] - ybar;
		}

		double[] angle = new double[3];
		double[] mag = new double[3];
		for (int i = 0; i < 3; i++) {
			angle[i] = Math.atan2(y[i], x[i]);
			mag[i] = Math.sqrt(x[i] * x[i] + y[i] * y[i]);
		}

		// high2 is the index left over after the smallest and the farthest; if all magnitudes are
		// equal it stays 0.
		int high1 = 0, high2 = 0, smallest = 0;
		for (int i = 1; i < 3; i++) {
			if (mag[i] < mag[smallest]) {
				smallest = i;
			}
			if (mag[i] > mag[high1]) {
				high1 = i;
			}
		}

		switch (smallest + high1) {
		case (1):
			high2 = 2;
			break;
		case (2):
			high2 = 1;
			break;
		case (3):
			high2 = 0;
			break;
		}

		// Angles from atan2 lie in (-pi, pi]. Adding pi to the lower one brings the two directions
		// onto the same line before averaging.
		// if the difference in phase is greater than 45 degrees
		if (Math.abs(angle[high1] - angle[high2]) > (Math.PI / 4.0)) {
			if (angle[high2] > angle[high1]) {
				angle[high1] = angle[high1] + Math.PI;
			} else {
				angle[high2] = angle[high2] + Math.PI;
			}
		}

		// Weighted average of two hi magnitude vectors, no spatial effects as
		// obvious at this time
		double AveAngle = ((angle[high1] * mag[high1]) + (angle[high2] * mag[high2]))
				/ (mag[high1] + mag[high2]);
		double sx1, sy1, sx2, sy2;

		// Substituting centroid + t(cos, sin) into a·x + c·y = b gives t = (b - a·xbar -
		// c·ybar)/(a·cos + c·sin).
		sx1 = (((b[0] - (a[0] * xbar) - (c[0] * ybar)) * Math.cos(AveAngle))
				/ ((c[0] * Math.sin(AveAngle)) + (a[0] * Math.cos(AveAngle))))
				+ xbar;
		sy1 = (((b[0] - (a[0] * xbar) - (c[0] * ybar)) * Math.sin(AveAngle))
				/ ((c[0] * Math.sin(AveAngle)) + (a[0] * Math.cos(AveAngle))))
				+ ybar;

		sx2 = (((b[1] - (a[1] * xbar) - (c[1] * ybar)) * Math.cos(AveAngle))
				/ ((c[1] * Math.sin(AveAngle)) + (a[1] * Math.cos(AveAngle))))
				+ xbar;
		sy2 = (((b[1] - (a[1] * xbar) - (c[1] * ybar)) * Math.sin(AveAngle))
				/ ((c[1] * Math.sin(AveAngle)) + (a[1] * Math.cos(AveAngle))))
				+ ybar;

		result.setLongitude((sx1 + sx2) / 2.0);
		result.setLatitude((sy1 + sy2) / 2.0);

		// translate back from min Q axes
		for (int i = 0; i < 3; i++) {
			x[i] = x[i] + xbar;
			y[i] = y[i] + ybar;
		}

		return result;
	} // getQWeightedPos

	// step heading 'main' toward heading 'input' by 'step' (all in degrees)
	private double HeadingCal(double main, double input, double step) {
		double m1x, m1y, m2x, m2y, ix, iy, result, c1, c2;
		double mainNew1, mainNew2;

		// convert to rad
		main = Math.toRadians(main);
		input = Math.toRadians(input);
		step = Math.toRadians(step);

		ix = Math.cos(input);
		iy = Math.sin(input);

		mainNew1 = main + step;
		mainNew2 = main - step;

		m1x = Math.cos(mainNew1);
		m1y = Math.sin(mainNew1);
		c1 = Math.hypot(m1x - ix, m1y - iy);

		m2x = Math.cos(mainNew2);
		m2y = Math.sin(mainNew2);
		c2 = Math.hypot(m2x - ix, m2y - iy);

		if (c1 < c2) {
			result = Math.toDegrees(mainNew1); // convert result back to deg.
		} else {
			result = Math.toDegrees(mainNew2); // convert result back to deg.
		}

		result = headingChkDeg(result);

		return result;
	} // HeadingCal

	/**
	 * Haversine distance in metres; arguments are longitude then latitude for each point.
	 */
	private double calcDist(double x1, double y1, double x2, double y2) {
		// Haversine formula
		final double R = 6371; // km
		final double dLat = Math.toRadians(y2 - y1);
		final double dLong = Math.toRadians(x2 - x1);
		final double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(y1)) * Math.cos(Math.toRadians(y2))
				* Math.sin(dLong / 2) * Math.sin(dLong / 2);
		final double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
		return R * c * 1000;
	}

	// Setup debugging environment
	public void setDebug(boolean db) {
		DebugLog = db;
		FloorControl.setDebuglog(db);
		if (!db)
			allowGyro = true;
	}

	public void setDebugScan(boolean db) {
		DebugScan = db;
		Log.d(this.TAG, "Debug Scan set to " + db);

	}

	/**
	 * Marks the next capture record only; the worker clears it after writing one.
	 */
	public void setStamp() {
		if (DebugStamp == false) {
			DebugStamp = true;
		}

	}

	public void setCapture(boolean cp) {
		DebugCapture = cp;
	}

	/**
	 * A file name starting with ng disables gyro fusion, and any other name enables it.
	 */
	public void setLogFile(String s) {
		Log.d("TAG", "Logfile set to: " + s);
		Logging.setFile(s);

		if (s.startsWith("ng")) {
			allowGyro = false;
			Log.d(this.TAG,
					"Gyro disabled based upon log prefix of 'ng'");
		} else {
			allowGyro = true;
		}
	}
	
	/**
	 * Example: -90 becomes 270 and 725 becomes 5.
	 */
	private double headingChkDeg(double heading) {
		while (heading >= 360) {
			heading = heading - 360;
		}

		while (heading < 0) {
			heading = heading + 360;
		}

		return heading;
	}

	// DEBUG CODE
	// debug thread ticker
	private Runnable RunDebugScan = new Runnable() {
		public void run() {
			final int DataLength = WifiData.getSize();

			Log.d(TAG, "Database size: " + DataLength);
			mRand.setSeed(System.currentTimeMillis());

			// simulated ranges for fixed test APs
			WifiData.loadNextRange(
					Math.round(mRand.nextGaussian() * 3 + 3), 
					63);

			WifiData.loadNextRange(
					Math.round(mRand.nextGaussian() * 3 + 3), 
					64);

			WifiData.loadNextRange(
					Math.round(mRand.nextGaussian() * 3 + 48), 
					9);

			WifiData.loadNextRange(
					Math.round(mRand.nextGaussian() * 3 + 15), 
					68);

			WifiData.loadNextRange(
					Math.round(mRand.nextGaussian() * 3 + 60), 
					100);

			WifiData.loadNextRange(
					Math.round(mRand.nextGaussian() * 3 + 62), 
					101);

			final int startfloor = 1;
			WifiData.setMaxPwrFlr(startfloor);

			WifiAvailable = true;
			NumFixes++;

			// simulated RSSI
			mRssi.load((int) Math.round(mRand.nextGaussian() * 20 - 80));

			mHand.postDelayed(RunDebugScan, 2000);
		}
	};


	/**
	 * Only magnetometer accuracy is kept, for the measurements sent to the listener.
	 */
	public void onAccuracyChanged(Sensor sensor, int acc) {
		switch (sensor.getType()) {
		case Sensor.TYPE_ACCELEROMETER:
			Log.d(TAG, "Sensor Acc Accel:" + acc);
			break;
		case Sensor.TYPE_MAGNETIC_FIELD:
			Log.d(TAG, "Sensor Acc Mag:" + acc);
			mLastMagAcc = acc;
			break;
		case Sensor.TYPE_GYROSCOPE:
			Log.d(TAG, "Sensor Acc Gyro:" + acc);
			break;
		case Sensor.TYPE_PRESSURE:
			Log.d(TAG, "Sensor Acc Press:" + acc);
			break;
		default:
			break;
		}
	}

	/**
	 * Accelerometer events feed gravity smoothing and step detection; magnetometer events the
	 * field average; gyro events the integrated heading; pressure events the floor-change gate.
	 */
	public void onSensorChanged(SensorEvent event) {
		switch (event.sensor.getType()) {
		case Sensor.TYPE_ACCELEROMETER:
			Accx.push(event.values[0]);
			Accy.push(event.values[1]);
			Accz.push(event.values[2]);
			
			CurrAcc.set(Accx.getMean(), Accy.getMean(), Accz.getMean());
			CurrAcc.Normalize();

			// Process accelerometer data to determine step
			AccData.push(Math.sqrt(Math.pow(event.values[0], 2) + Math.pow(event.values[1], 2) + Math.pow(event.values[2], 2)));
			AccTime.push(SystemClock.elapsedRealtime());

			// Times are taken relative to the sample at index CurrLength-1, walking the index down
			// until Region3Stop or the window's end.
			CurrLength = AccTime.getLength();
			Start = AccTime.peek(CurrLength - 1);
			mMax = 0;
			mMin = 20;

			R1.flush();
			R2.flush();
			R3.flush();

			k = 0;
			do {
				CurrTime = (AccTime.peek(CurrLength - 1 - k) - Start);
				
				if (CurrTime > mConfig.Region1Start && CurrTime < mConfig.Region1Stop) {
					R1.push(AccData.peek(CurrLength - 1 - k));
				}
				
				if (CurrTime > mConfig.Region2Start && CurrTime < mConfig.Region2Stop) {
					R2.push(AccData.peek(CurrLength - 1 - k));
				}
				
				if (CurrTime > mConfig.Region3Start && CurrTime < mConfig.Region3Stop) {
					R3.push(AccData.peek(CurrLength - 1 - k));
				}
				
				if (AccData.peek(CurrLength - 1 - k) > mMax) {
					mMax = AccData.peek(CurrLength - 1 - k);
				}
				
				if (AccData.peek(CurrLength - 1 - k) < mMin) {
					mMin = AccData.peek(CurrLength - 1 - k);
				}
				
				k++;
			} while (CurrTime < mConfig.Region3Stop && k < CurrLength);

			// A peak means the middle region's mean exceeds both outer means by StepThresh.
			// Example: 9.5, 11.0 and 9.8 with threshold 1.0 give 11.0 > 10.8.
			Lower = Math.max(R1.getMean(), R3.getMean());
			Higher = R2.getMean();

			if (Higher > Lower + mConfig.StepThresh) {
				if (flag == true) {
					// The same lock the worker holds while draining the count.
					synchronized (this) {
						StepCount++;
					}
					// Example: max 13 and min 9 give 2, times StepDistFactor.
					double magnitude = Math.sqrt(mMax - mMin);

					if (mUserProf != null) {
						StepDist = mUserProf.getStride();
					} else {
						StepDist = mConfig.StepDistFactor * magnitude; 
					}
				}
				
				flag = false;
			} else {
				flag = true;
			}
			
			break;
		// Shifts the history one slot and averages all NumAverageMag entries into HAve.
		case Sensor.TYPE_MAGNETIC_FIELD:
			CurrMag[0] = event.values[0];
			CurrMag[1] = event.values[1];
			CurrMag[2] = event.values[2];

			// Shift all averages down by one index value
			for (int i = 0; i < (mConfig.NumAverageMag - 1); i++) {
				HX[i] = HX[i + 1];
				HY[i] = HY[i + 1];
				HZ[i] = HZ[i + 1];
			}

			// Take in the most recent point
			HX[9] = event.values[0];
			HY[9] = event.values[1];
			HZ[9] = event.values[2];

			// Do the averages
			HAve[0] = 0;
			HAve[1] = 0;
			HAve[2] = 0;
			for (int i = 0; i < mConfig.NumAverageMag; i++) {
				HAve[0] = (float) (HAve[0] + HX[i]);
				HAve[1] = (float) (HAve[1] + HY[i]);
				HAve[2] = (float) (HAve[2] + HZ[i]);
			}

			HAve[0] = HAve[0] / mConfig.NumAverageMag;
			HAve[1] = HAve[1] / mConfig.NumAverageMag;
			HAve[2] = HAve[2] / mConfig.NumAverageMag;
			break;
		case Sensor.TYPE_GYROSCOPE:
			// The first event only records its timestamp. Example: 20,000,000 ns gives dt = 0.02
			// s.
			if (timestamp != 0) {
				// event.timestamp in nanoseconds
				dt = (event.timestamp - timestamp) * 1.0f / 1000000000.0f;
				n._x = event.values[0] * dt;
				n._y = event.values[1] * dt;
				n._z = event.values[2] * dt;
				// Scalar part of the quaternion built from the three small rotation angles.
				q0 = Math.cos(n._x / 2.0) * Math.cos(n._y / 2.0)
						* Math.cos(n._z / 2.0) - Math.sin(n._x / 2.0)
						* Math.sin(n._y / 2.0) * Math.sin(n._z / 2.0);
				n.Normalize();
				// Rotation angle 2*acos(q0) projected on the smoothed gravity direction gives the
				// turn about vertical.
				// project the angle vector to the earth's gravity vector
				theta = -2 * Math.acos(q0) * n.Dot(CurrAcc);

				if (gyrocal == true) {
					Gyro_Heading = Gyro_Heading + Math.toDegrees(theta);
				}
				
				Gyro_Heading = headingChkDeg(Gyro_Heading);
			}
			
			timestamp = event.timestamp;
			break;
		// Each event stores the mean of up to five recent readings. For the first 30 s it appends
		// a new slot; afterwards the list shifts so Pave[0] stays the oldest kept.
		case Sensor.TYPE_PRESSURE:
			if (StartTime == 0)
				StartTime = SystemClock.elapsedRealtime();

			if ((SystemClock.elapsedRealtime() - StartTime) < 30000) { // first 30 seconds
				memIndex++;
			} else {
				for (int i = 0; i < memIndex; i++)
					Pave[i] = Pave[i + 1];
			}
			NumPAve++;
			if (NumPAve > 5)
				NumPAve = 5;
			for (int i = 0; i < 4; i++) {
				Pr[i] = Pr[i + 1];
			}
			Pr[4] = event.values[0];
			Pave[memIndex] = 0;
			for (int i = 0; i < NumPAve; i++) {
				Pave[memIndex] = Pave[memIndex] + Pr[4 - i];
			}
			Pave[memIndex] = Pave[memIndex] / NumPAve;
			
			// Example: 1000.00 against 999.50 gives 1.0, above 0.9, so a floor change is allowed.
			deltaP = (Pave[0] - Pave[memIndex]) / (0.5);
			if (Math.abs(deltaP) > 0.9) { // on significant pressure change, allow a floor change
				Floor.allowChange();
			}
			break;
		default:
			break;
		}
	}
}
