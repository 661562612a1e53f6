/*
 * Binds a fresh IndoorLocationManager for each test and drives it as an app would. Each test hands
 * over access points, broadcasts scans through the shadow WifiManager and sends events through the
 * shadow SensorManager, then waits until the listener has recorded the fixes, floors or
 * measurements it expects. Callbacks arrive on the engine's own thread, so they go into
 * copy-on-write lists, and await polls them while waking that thread. Robolectric's SystemClock is
 * advanced to step past the engine's timers. Every test except the refusal test sets the
 * manufacturer to "motorola" before it asks for updates.
 */
package com.motorola.indoorlocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.Surface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * What the bound service does for a caller, with Robolectric as the Android host.
 */
@RunWith(RobolectricTestRunner.class)
public class IndoorLocationManagerTest {
	/** Four APs on a 20 m square: 1 south-west, 2 south-east, 3 north-west, 4 north-east. */
	static final double LAT = 42.0, LON = -88.0, DLAT = 0.00018, DLON = 0.00024;

	private final Context context = RuntimeEnvironment.getApplication();
	private final WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	private final SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
	/**
	 * Copy-on-write lists let the test thread read while the engine's thread appends.
	 */
	private final List<IndoorLocation> fixes = new CopyOnWriteArrayList<IndoorLocation>();
	private final List<Integer> floors = new CopyOnWriteArrayList<Integer>();
	private final List<String> names = new CopyOnWriteArrayList<String>();
	private final List<IndoorLocationMeasurement> measurements = new CopyOnWriteArrayList<IndoorLocationMeasurement>();
	private final IndoorLocationListener listener = new IndoorLocationListener() {
		// Each fix is copied, so the record keeps the values it had when the callback ran.
		public void onLocationChanged(IndoorLocation location) { fixes.add(new IndoorLocation(location)); }
		public void onFloorChanged(int floor) { floors.add(floor); }
		public void onMeasurementChanged(String name, IndoorLocationMeasurement m) {
			IndoorLocationMeasurement copy = new IndoorLocationMeasurement();
			copy.set(m);
			measurements.add(copy);
			// names and measurements are appended together, so the same index in both refers to
			// one callback, which steps relies on.
			names.add(name);
		}
		public void onStatusChanged(String provider, int status, Bundle extras) { }
		public void onProviderEnabled(String provider) { }
		public void onProviderDisabled(String provider) { }
	};
	private ServiceController<IndoorLocationManager> controller;
	private IndoorLocationManager manager;

	@Before
	public void bind() {
		ShadowLog.stream = System.out;
		// A ServiceController, rather than setupService, lets unbind and the histogram test call
		// destroy.
		controller = Robolectric.buildService(IndoorLocationManager.class).create();
		manager = ((IndoorLocationManager.IndoorLocationBinder) controller.get().onBind(new Intent())).getService();
	}

	@After
	public void unbind() {
		controller.destroy();
		// The regions are static and would otherwise reach the next test.
		FloorControl.setRegions(null);
	}

	static AccessPoint ap(int id, double lat, double lon, int floor) {
		AccessPoint ap = new AccessPoint();
		ap.setID(id);
		ap.addMAC(mac(id));
		ap.setLatitude(lat);
		ap.setLongitude(lon);
		ap.setFloor(floor);
		return ap;
	}

	static String mac(int id) {
		// %02x gives two lower-case hex digits: id 9 gives "09" and id 30 gives "1e".
		return String.format("00:11:22:33:44:%02x", id);
	}

	/** The square of APs 1-4 on the given floor, with IDs offset by base. */
	static ArrayList<AccessPoint> square(ArrayList<AccessPoint> aps, int base, int floor) {
		aps.add(ap(base + 1, LAT, LON, floor));
		aps.add(ap(base + 2, LAT, LON + DLON, floor));
		aps.add(ap(base + 3, LAT + DLAT, LON, floor));
		aps.add(ap(base + 4, LAT + DLAT, LON + DLON, floor));
		return aps;
	}

	private int wifiMeasurements() {
		int n = 0;
		// The tests rely on each processed scan showing up as one measurement named "wifi_dr_il",
		// even when only "wifi_il" was requested.
		for (String name : names) if (name.equals("wifi_dr_il")) n++;
		return n;
	}

	/** Waits up to 10 s, waking the engine's thread, until done holds. */
	private void await(BooleanSupplier done) throws InterruptedException {
		// 200 passes of 50 ms add up to the 10 s limit; each pass wakes the engine's thread so
		// that it runs before its own wait ends.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			manager.wakeThread();
			Thread.sleep(50);
		}
		// The check is repeated so that a timeout fails the test instead of returning quietly.
		assertTrue("timed out", done.getAsBoolean());
	}

	/** Broadcasts one scan of (AP id, level) pairs as the host's WifiManager does. */
	private void deliver(int... idLevel) {
		List<ScanResult> results = new ArrayList<ScanResult>();
		// The arguments come in pairs: deliver(1, -50, 2, -58) gives two results, AP 1 at -50 and
		// AP 2 at -58.
		for (int i = 0; i < idLevel.length; i += 2) {
			ScanResult result = new ScanResult();
			result.BSSID = mac(idLevel[i]);
			result.level = idLevel[i + 1];
			results.add(result);
		}
		shadowOf(wifi).setScanResults(results);
		context.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		// Idling the main looper hands the broadcast to the registered receivers.
		shadowOf(Looper.getMainLooper()).idle();
		// Cleared so that the engine's own startScan calls post no second copy of this scan.
		shadowOf(wifi).setScanResults(new ArrayList<ScanResult>());
	}

	/** Delivers one scan and waits for the engine to process it. */
	private void scan(int... idLevel) throws InterruptedException {
		// The count is taken before the scan is delivered, so a measurement from an earlier scan
		// does not count.
		final int before = wifiMeasurements();
		deliver(idLevel);
		await(() -> wifiMeasurements() > before);
	}

	private IndoorLocation lastFix(String provider) {
		// The search runs from the newest fix backwards; null means the provider has reported
		// nothing yet.
		for (int i = fixes.size() - 1; i >= 0; i--) {
			if (fixes.get(i).getProvider().equals(provider)) return fixes.get(i);
		}
		return null;
	}

	/** Hands over APs 1-4 on floor 1 and asks for Wi-Fi fixes. */
	private void requestWifiOnTheSquare() {
		manager.setWifiDatabase(square(new ArrayList<AccessPoint>(), 0, 1));
		manager.requestLocationUpdates("wifi_il", 100, 0.5f, listener);
	}

	private void awaitValidFix(final String provider) throws InterruptedException {
		await(() -> lastFix(provider) != null && lastFix(provider).isValid());
	}

	private Sensor addSensor(int type) {
		// The shadow SensorManager has only the sensors that were added, so getDefaultSensor finds
		// this one afterwards.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(type));
		return sensors.getDefaultSensor(type);
	}

	private void send(Sensor sensor, float... values) {
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
				.setValues(values).setTimestamp(System.nanoTime()).build());
	}

	/** Samples 20 ms apart of a phone lying flat, |acceleration| = z. */
	private void accel(Sensor acc, int samples, float z) {
		for (int i = 0; i < samples; i++) {
			// The clock moves 20 ms before each sample, so anything timed on SystemClock sees a 50
			// Hz stream.
			ShadowSystemClock.advanceBy(Duration.ofMillis(20));
			send(acc, 0, 0, z);
		}
	}

	/** One step: a 200 ms bump of 3 m/s^2, then the calm in which it is counted. */
	private void step(Sensor acc) {
		accel(acc, 10, 12.8f);
		// The 90 calm samples add 1.8 s, so a whole step takes 2 s of clock time.
		accel(acc, 90, 9.8f);
	}

	static IndoorLocation at(double lat, double lon) {
		IndoorLocation loc = new IndoorLocation();
		loc.setLatitude(lat);
		loc.setLongitude(lon);
		return loc;
	}

	private static boolean engineThreadAlive() {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			// The engine's thread is found by its class name; while any such thread lives, this
			// returns true.
			if (t.getClass().getName().endsWith("IndoorLocationManager$mainThread")) return true;
		}
		return false;
	}

	private int steps(int from) {
		int n = 0;
		// Only the "dr_il" measurements recorded at or after index from are summed, together with
		// their step counts.
		for (int i = from; i < names.size(); i++) if (names.get(i).equals("dr_il")) n += measurements.get(i).getSteps();
		return n;
	}

	@Test
	public void bindHandsOutTheRunningManager() {
		// The binder returns the very object that the controller created.
		assertTrue(manager == controller.get());
		assertEquals("ILM_1.05", manager.getVersion());
	}

	@Test
	public void requestIsRefusedOnOtherDevices() throws Exception {
		addSensor(Sensor.TYPE_ACCELEROMETER);
		manager.setWifiDatabase(square(new ArrayList<AccessPoint>(), 0, 1));
		manager.requestLocationUpdates("wifi_dr_il", 100, 0.5f, listener);
		Thread.sleep(1000);
		assertFalse(engineThreadAlive());
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
		assertTrue(fixes.isEmpty() && floors.isEmpty() && measurements.isEmpty());
	}

	@Test
	public void wifiProvidersNeedTheDatabase() throws Exception {
		// With the device check passed, a Wi-Fi request before any database still starts nothing.
		ShadowBuild.setManufacturer("motorola");
		manager.requestLocationUpdates("wifi_il", 100, 0.5f, listener);
		Thread.sleep(1000);
		assertFalse(engineThreadAlive());
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
		assertTrue(fixes.isEmpty() && measurements.isEmpty());

		// AP 7 answers on its second MAC, 5 dB hotter than the others: -45 counts as -50, 7.25 m.
		ArrayList<AccessPoint> aps = square(new ArrayList<AccessPoint>(), 0, 1);
		AccessPoint ap = ap(7, LAT + DLAT / 2, LON + DLON / 2, 1);
		ap.setMACs(new String[] {mac(8), mac(9)});
		ap.setGainOffset(5);
		// AP 7 goes first in the list, and it is known only by MACs 8 and 9; the scan names MAC 9.
		aps.add(0, ap);
		manager.setWifiDatabase(aps);
		manager.requestLocationUpdates("wifi_il", 100, 0.5f, listener);
		scan(9, -45);
		IndoorLocationMeasurement m = measurements.get(measurements.size() - 1);
		assertTrue(m.getNumAps() > 0);
		for (int i = 0; i < m.getNumAps(); i++) {
			// Every range in the measurement is reported under AP 7's own ID and latitude, not
			// under the MAC that was heard.
			assertEquals(7, m.getAccPoint(i).apId);
			assertEquals(7.25, m.getAccPoint(i).range, 1e-9);
			assertEquals(LAT + DLAT / 2, m.getAccPoint(i).lat, 1e-9);
		}
	}

	@Test
	public void wifiFixLiesAmongTheAccessPoints() throws Exception {
		ShadowBuild.setManufacturer("motorola");
		requestWifiOnTheSquare();
		scan(1, -50, 2, -58, 3, -58, 4, -62);

		IndoorLocationMeasurement m = measurements.get(measurements.size() - 1);
		double[] ranges = new double[5];
		// The ranges are stored by AP ID, 1 to 4; index 0 stays unused.
		for (int i = 0; i < m.getNumAps(); i++) ranges[m.getAccPoint(i).apId] = m.getAccPoint(i).range;
		// Across these levels each dB lower adds 1.05 m: -50 gives 7.25, -58 gives 7.25 + 8 * 1.05
		// = 15.65, and -62 gives 19.85.
		assertEquals(7.25, ranges[1], 1e-9);
		assertEquals(15.65, ranges[2], 1e-9);
		assertEquals(15.65, ranges[3], 1e-9);
		assertEquals(19.85, ranges[4], 1e-9);

		awaitValidFix("wifi_il");
		IndoorLocation fix = lastFix("wifi_il");
		// The fix must lie inside the square and nearer AP 1, the strongest, than its two
		// neighbours.
		assertTrue(fix.getLatitude() > LAT && fix.getLatitude() < LAT + DLAT);
		assertTrue(fix.getLongitude() > LON && fix.getLongitude() < LON + DLON);
		float toAp1 = fix.distanceTo(LAT, LON);
		assertTrue(toAp1 < fix.distanceTo(LAT, LON + DLON) && toAp1 < fix.distanceTo(LAT + DLAT, LON));
	}

	@Test
	public void closeAccessPointSnapsTheFixOntoItsRange() throws Exception {
		ShadowBuild.setManufacturer("motorola");
		requestWifiOnTheSquare();
		// -49 dBm gives 6.2 m, inside SnapRadius: the fix is put 6.2e-5 degrees from AP 1.
		scan(1, -49, 2, -58, 3, -58, 4, -62);
		awaitValidFix("wifi_il");
		IndoorLocation fix = lastFix("wifi_il");
		assertEquals(6.2e-5, Math.hypot(fix.getLatitude() - LAT, fix.getLongitude() - LON), 1e-8);
	}

	@Test
	public void rangesThatAgeOutLeaveNoValidFix() throws Exception {
		ShadowBuild.setManufacturer("motorola");
		requestWifiOnTheSquare();
		scan(1, -50, 2, -58, 3, -58, 4, -62);
		awaitValidFix("wifi_il");
		// Ten fast scan periods without a sighting drop the ranges; a scan of unknown APs then
		// leaves no range under 1000 m.
		final int reported = fixes.size();
		ShadowSystemClock.advanceBy(Duration.ofSeconds(11));
		// Waiting for a fix reported after the jump makes sure the engine has run on the later
		// clock before the next scan.
		await(() -> fixes.size() > reported);
		// APs 30 and 31 are not in the database.
		scan(30, -50, 31, -50);
		await(() -> !lastFix("wifi_il").isValid());
	}

	@Test
	public void deadReckoningWalksOneStrideAStepAlongTheHeading() throws Exception {
		ShadowBuild.setManufacturer("motorola");
		Sensor acc = addSensor(Sensor.TYPE_ACCELEROMETER);
		Sensor mag = addSensor(Sensor.TYPE_MAGNETIC_FIELD);
		// Past the last measurement that any earlier service stamped on this clock.
		ShadowSystemClock.advanceBy(Duration.ofDays(1));
		UserProfile user = new UserProfile(UserProfile.MALE);
		// For this profile the expected stride is 0.415 * 1.80 = 0.747 m.
		user.setHeight(180);
		manager.setUserProfile(user);
		// Magnetic north along the top of the phone, turned a quarter: heading east.
		manager.setRotation(Surface.ROTATION_90);
		manager.seedPosition(at(LAT, LON));
		manager.requestLocationUpdates("dr_il", 100, 0.5f, listener);
		for (int i = 0; i < 10; i++) send(mag, 0, 30, -40);
		// 100 samples at rest, 2 s of clock, come before any step.
		accel(acc, 100, 9.8f);
		await(() -> names.contains("dr_il") && lastFix("dr_il") != null);
		// from marks where the walk begins, so steps(from) counts only the three steps below.
		final int from = names.size();

		final double stride = 0.415 * 1.80;
		for (int s = 1; s <= 3; s++) {
			step(acc);
			final double walked = s * stride;
			// After s steps the fix should be s * 0.747 m from the seed (0.747, 1.494, 2.241 m) to
			// within 1 cm.
			await(() -> Math.abs(lastFix("dr_il").distanceTo(LAT, LON) - walked) < 0.01);
		}
		IndoorLocation fix = lastFix("dr_il");
		// Walking due east leaves the latitude unchanged.
		assertEquals(LAT, fix.getLatitude(), 1e-7);
		assertTrue(fix.getLongitude() > LON);
		assertEquals(90, fix.getBearing(), 0.5);

		// After 6 s more, the "dr_il" measurements recorded since from are expected to report
		// exactly three steps.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(6));
		await(() -> steps(from) == 3);
	}

	@Test
	public void blendedFixIsPulledToWifiAndWalksByDeadReckoning() throws Exception {
		ShadowBuild.setManufacturer("motorola");
		Sensor acc = addSensor(Sensor.TYPE_ACCELEROMETER);
		UserProfile user = new UserProfile(UserProfile.FEMALE);
		manager.setUserProfile(user);
		manager.setWifiDatabase(square(new ArrayList<AccessPoint>(), 0, 1));
		// The seed lies 4 * DLAT, about 80 m, north of AP 1.
		final IndoorLocation seed = at(LAT + 4 * DLAT, LON);
		manager.seedPosition(seed);
		// The request without a provider gives the blended "wifi_dr_il" fixes; the second request
		// adds Wi-Fi fixes.
		manager.requestLocationUpdates(100, 0.5f, listener);
		manager.requestLocationUpdates("wifi_il", 100, 0.5f, listener);
		awaitValidFix("wifi_dr_il");
		// Before any scan arrives, the blended fix sits on the seed.
		assertEquals(0, lastFix("wifi_dr_il").distanceTo(seed), 0.01);
		accel(acc, 100, 9.8f);
		// Equal levels at all four APs put the Wi-Fi fix inside the square.
		scan(1, -56, 2, -56, 3, -56, 4, -56);
		awaitValidFix("wifi_il");
		final IndoorLocation wifiFix = lastFix("wifi_il");
		// The blended fix is expected to move from the seed to within 0.5 m of the Wi-Fi fix.
		await(() -> lastFix("wifi_dr_il").distanceTo(wifiFix) < 0.5);

		IndoorLocation before = lastFix("wifi_dr_il");
		// No height is set, and the test expects 1.57 m for this profile: 0.413 * 1.57 is about
		// 0.648 m.
		final double stride = 0.413 * 1.57;
		step(acc);
		final IndoorLocation start = before;
		await(() -> Math.abs(lastFix("wifi_dr_il").distanceTo(start) - stride) < 0.01);
		// With no magnetometer added, the step is expected to move the fix north.
		assertTrue(lastFix("wifi_dr_il").getLatitude() > start.getLatitude());
	}

	@Test
	public void floorFollowsTheStrongestFloorOnceThePressureChanges() throws Exception {
		ShadowBuild.setManufacturer("motorola");
		Sensor pressure = addSensor(Sensor.TYPE_PRESSURE);
		// APs 1 to 4 on floor 1 and APs 11 to 14 on floor 2, at the same positions.
		manager.setWifiDatabase(square(square(new ArrayList<AccessPoint>(), 0, 1), 10, 2));
		manager.requestLocationUpdates("wifi_il", 100, 0.5f, listener);
		ShadowSystemClock.advanceBy(Duration.ofSeconds(11));
		scan(1, -50, 2, -50, 3, -50, 4, -50, 11, -80, 12, -80, 13, -80, 14, -80);
		// Floor 1 is 30 dB stronger, so the first estimate reported is 1.
		assertEquals(List.of(1), floors);

		// Floor 2 is now the strongest: the estimate moves 1.3, 1.51, 1.66, short of the 0.8 that
		// needs no barometer.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(11));
		for (int i = 0; i < 3; i++) scan(1, -80, 2, -80, 3, -80, 4, -80, 11, -50, 12, -50, 13, -50, 14, -50);
		assertEquals(List.of(1), floors);
		// A 1 hPa change between two readings lets the next scan move the floor to 2.
		send(pressure, 1013.0f);
		send(pressure, 1012.0f);
		scan(1, -80, 2, -80, 3, -80, 4, -80, 11, -50, 12, -50, 13, -50, 14, -50);
		assertEquals(List.of(1, 2), floors);
	}

	@Test
	public void fixedFloorIsReportedUntilAutoReturns() throws Exception {
		ShadowBuild.setManufacturer("motorola");
		requestWifiOnTheSquare();
		ShadowSystemClock.advanceBy(Duration.ofSeconds(11));
		// The manager's setFloor takes the floor first and the mode second, which is the reverse
		// of FloorControl.setFloor.
		manager.setFloor(3, IndoorLocationManagerInterface.FIXED_FLOOR);
		scan(1, -50, 2, -58, 3, -58, 4, -62);
		assertEquals(List.of(3), floors);
		manager.setFloor(0, IndoorLocationManagerInterface.AUTO_FLOOR);
		scan(1, -50, 2, -58, 3, -58, 4, -62);
		// Back on AUTO_FLOOR, the next scan reports the estimated floor, 1.
		assertEquals(List.of(3, 1), floors);
	}

	@Test
	public void coldStartClearsTheFixAndRemoveUpdatesStopsCallbacks() throws Exception {
		ShadowBuild.setManufacturer("motorola");
		requestWifiOnTheSquare();
		scan(1, -50, 2, -58, 3, -58, 4, -62);
		awaitValidFix("wifi_il");
		manager.coldStart();
		await(() -> !lastFix("wifi_il").isValid());
		// After coldStart the fix is invalid, but the engine's thread keeps running.
		assertTrue(engineThreadAlive());

		manager.removeUpdates();
		int callbacks = fixes.size() + measurements.size() + floors.size();
		// A scan that arrives after removeUpdates, together with a wake-up, must bring no callback
		// and leave no thread after a second.
		deliver(1, -50, 2, -58, 3, -58, 4, -62);
		manager.wakeThread();
		Thread.sleep(1000);
		assertFalse(engineThreadAlive());
		assertEquals(callbacks, fixes.size() + measurements.size() + floors.size());
	}

	@Test
	public void rssiHistogramIsSavedAndReadBack() throws Exception {
		ShadowBuild.setManufacturer("motorola");
		requestWifiOnTheSquare();
		// -52 lies in bin 9, -55 to -50 exclusive of its ends: four samples on a start of 1.
		scan(1, -52, 2, -52, 3, -52, 4, -52);
		// Destroying the service writes the histogram bins to the "SelfCal" preferences.
		controller.destroy();
		SharedPreferences prefs = context.getSharedPreferences("SelfCal", Context.MODE_PRIVATE);
		// Bin9 holds its starting 1 plus the four samples at -52; Bin10 keeps its starting 1.
		assertEquals(5f, prefs.getFloat("Bin9", 0), 0);
		assertEquals(1f, prefs.getFloat("Bin10", 0), 0);

		prefs.edit().putFloat("Bin10", 7f).commit();
		controller = Robolectric.buildService(IndoorLocationManager.class).create();
		// A second service creates and destroys without scanning, and the 7 written to Bin10
		// survives, so stored bins are read back rather than reset.
		controller.destroy();
		assertEquals(5f, prefs.getFloat("Bin9", 0), 0);
		assertEquals(7f, prefs.getFloat("Bin10", 0), 0);
	}

	@Test
	public void debugLogAndCaptureGoToExternalStorage() throws Exception {
		ShadowBuild.setManufacturer("motorola");
		// External storage is mounted, so the log file can be written there.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Sensor acc = addSensor(Sensor.TYPE_ACCELEROMETER);
		Sensor mag = addSensor(Sensor.TYPE_MAGNETIC_FIELD);
		addSensor(Sensor.TYPE_GYROSCOPE);
		manager.setDebug(true);
		// The "ng" prefix turns the gyro off: the heading is the magnetic one on every pass.
		manager.setLogFile("ngwalk");
		manager.setCapture(true);
		manager.setStamp();
		manager.seedPosition(at(LAT, LON));
		manager.requestLocationUpdates("dr_il", 100, 0.5f, listener);
		// One accelerometer sample of a phone lying flat.
		send(acc, 0, 0, 9.8f);
		for (int i = 0; i < 10; i++) send(mag, -30, 0, -40);

		final File log = new File(Environment.getExternalStorageDirectory(), "ngwalk.txt");
		// The wait lasts until at least two capture lines read "90" in field 31.
		await(() -> captures(log).stream().filter(c -> c[31].equals("90")).count() >= 2);
		manager.removeUpdates();
		assertTrue(Files.readAllLines(log.toPath()).contains("Position Array:"));
		List<String[]> captures = captures(log);
		// Field 2 reads "true" on the first capture line only.
		assertEquals("true", captures.get(0)[2]);
		for (String[] c : captures.subList(1, captures.size())) {
			assertEquals("false", c[2]);
			if (c[31].equals("90")) {
				// Whenever field 31 reads 90, fields 8 and 30 must read 90 as well.
				assertEquals("90", c[8]);
				assertEquals("90", c[30]);
			}
		}
	}

	/** The whole ILMRMC2 capture lines of the log, split at their commas. */
	private static List<String[]> captures(File log) {
		List<String[]> captures = new ArrayList<String[]>();
		try {
			for (String line : Files.readAllLines(log.toPath())) {
				String[] c = line.split(",");
				// Only lines that start with "ILMRMC2" and have exactly 32 fields are kept.
				if (c[0].equals("ILMRMC2") && c.length == 32) captures.add(c);
			}
		} catch (java.io.IOException e) {
			// not written yet
		}
		return captures;
	}

	@Test
	public void debugScanSimulatesRangesWithoutRadioScans() throws Exception {
		ShadowBuild.setManufacturer("motorola");
		ArrayList<AccessPoint> aps = new ArrayList<AccessPoint>();
		// 102 APs, all placed 0.01 degrees, about 1 km, to the north-east.
		for (int i = 0; i < 102; i++) aps.add(ap(i, LAT + 0.01, LON + 0.01, 1));
		// Six of them are then moved onto or around the square: 63, 64 and 68 near AP 1's corner,
		// and 9, 100 and 101 about 40 m out.
		aps.set(63, ap(63, LAT, LON, 1));
		aps.set(64, ap(64, LAT, LON + DLON / 4, 1));
		aps.set(68, ap(68, LAT + DLAT, LON, 1));
		aps.set(9, ap(9, LAT + 2 * DLAT, LON + 2 * DLON, 1));
		aps.set(100, ap(100, LAT - 2 * DLAT, LON + 2 * DLON, 1));
		aps.set(101, ap(101, LAT - 2 * DLAT, LON - 2 * DLON, 1));
		manager.setWifiDatabase(aps);
		manager.setDebugScan(true);
		manager.requestLocationUpdates("wifi_il", 100, 0.5f, listener);
		// Five seconds of main-looper time run the posted work without any broadcast scan.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		awaitValidFix("wifi_il");
		assertTrue(lastFix("wifi_il").distanceTo(LAT, LON) < 20);
		IndoorLocationMeasurement m = measurements.get(measurements.size() - 1);
		for (int i = 0; i < m.getNumAps(); i++) {
			// Every ranged AP must be one of the six placed nearby.
			assertTrue(List.of(9, 63, 64, 68, 100, 101).contains(m.getAccPoint(i).apId));
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		final int before = wifiMeasurements();
		// A further 2 s of looper time is expected to bring another measurement.
		await(() -> wifiMeasurements() > before);
	}
}
