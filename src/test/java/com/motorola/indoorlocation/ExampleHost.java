/*
 * Runs the service as a host would: it builds and binds the service, hands it four access points
 * on a 2 x 2 grid, and asks for Wi-Fi fixes through a listener that prints every callback. It then
 * broadcasts one scan through the shadow WifiManager and removes the updates. The MACs given to
 * the database and the BSSIDs in the scan are built the same way, so each scan level lands on the
 * matching access point.
 */
package com.motorola.indoorlocation;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The start: plays the Android host that creates and binds the service, then asks it for fixes.
 * Run with {@code mvn -q test -Dtest=ExampleHost}. Build.MANUFACTURER stays Robolectric's own, so
 * the device check refuses the request, as it would on any phone that is not a Motorola.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		// The binder's getService hands back this same service instance, so manager and service
		// are one object.
		IndoorLocationManager service = Robolectric.setupService(IndoorLocationManager.class);
		IndoorLocationManager manager =
				((IndoorLocationManager.IndoorLocationBinder) service.onBind(new Intent())).getService();
		System.out.println("version " + manager.getVersion());

		ArrayList<AccessPoint> aps = new ArrayList<AccessPoint>();
		for (int i = 0; i < 4; i++) {
			AccessPoint ap = new AccessPoint();
			ap.setID(i + 1);
			// The MAC suffixes 01 to 04 match the BSSIDs that the scan below builds from
			// results.size() + 1.
			ap.addMAC("00:11:22:33:44:0" + (i + 1));
			// i / 2 and i % 2 put the points on a grid: i = 0 at (42, -88), i = 1 moved 0.00024
			// east, i = 2 moved 0.00018 north, and i = 3 moved both ways.
			ap.setLatitude(42.0 + 0.00018 * (i / 2));
			ap.setLongitude(-88.0 + 0.00024 * (i % 2));
			ap.setFloor(1);
			aps.add(ap);
		}
		manager.setWifiDatabase(aps);

		manager.requestLocationUpdates(IndoorLocationManagerInterface.WIFI_IL_PROVIDER, 1000, 1,
				new IndoorLocationListener() {
					public void onLocationChanged(IndoorLocation location) { System.out.println("location " + location); }
					public void onFloorChanged(int floor) { System.out.println("floor " + floor); }
					public void onMeasurementChanged(String name, IndoorLocationMeasurement m) { System.out.println("measurement " + name + " " + m); }
					public void onStatusChanged(String provider, int status, Bundle extras) { System.out.println("status " + provider + " " + status); }
					public void onProviderEnabled(String provider) { System.out.println("enabled " + provider); }
					public void onProviderDisabled(String provider) { System.out.println("disabled " + provider); }
				});

		Context context = RuntimeEnvironment.getApplication();
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		int[] levels = {-50, -58, -58, -62};
		ArrayList<ScanResult> results = new ArrayList<ScanResult>();
		for (int level : levels) {
			ScanResult result = new ScanResult();
			// Levels pair with BSSIDs in order, so -50 goes to the south-west point 01 and -62 to
			// the north-east point 04.
			result.BSSID = "00:11:22:33:44:0" + (results.size() + 1);
			result.level = level;
			results.add(result);
		}
		shadowOf(wifi).setScanResults(results);
		context.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		// Idling the main looper runs the queued broadcast, so registered receivers see the scan
		// before the next line prints.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("scan delivered: " + Arrays.toString(levels));
		// Allows a second for any callbacks to print before the updates are removed.
		Thread.sleep(1000);

		manager.removeUpdates();
		System.out.println("updates removed");
	}
}
