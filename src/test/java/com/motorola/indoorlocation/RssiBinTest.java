/*
 * Drives RssiBin with RSSI readings and checks two things. The first is the per-bin counts that
 * save writes to the "SelfCal" preferences under keys such as "Bin0". The second is the peak
 * estimate from the histogram's fit, which falls back to -40 when the fit is poor.
 */
package com.motorola.indoorlocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RssiBinTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void binsAreFiveDecibelsWideFromTheirLowerEdge() {
		RssiBin bin = new RssiBin(context);
		// -101 lies below the lowest listed value and -5 above the highest, so the edge handling
		// shows in the stored counts.
		for (int level : new int[] {-97, -96, -95, -12, -10, -5, -101}) bin.load(level);
		bin.save();
		SharedPreferences prefs = context.getSharedPreferences("SelfCal", Context.MODE_PRIVATE);
		assertEquals(3f, prefs.getFloat("Bin0", 0), 0);
		assertEquals(2f, prefs.getFloat("Bin1", 0), 0);
		assertEquals(2f, prefs.getFloat("Bin17", 0), 0);
	}

	@Test
	public void poorFitGivesTheDefaultAndAFullHistogramItsFit() {
		RssiBin bin = new RssiBin(context);
		bin.load(-52);
		// A single reading cannot be fitted, so the default -40 comes back, with a residual of at
		// least 0.01.
		assertEquals(-40f, bin.getMaxEstimate(), 0);
		assertTrue(bin.getRSS() >= 0.01);

		// The readings cycle -73, -68 and -63, so 1000 readings spread evenly over three adjacent
		// bins.
		for (int i = 0; i < 1000; i++) bin.load(-73 + 5 * (i % 3));
		float peak = bin.getMaxEstimate();
		// Bins 5 to 7 (-75 to -60 dBm) put the 99.5% point of the gamma fit in bin 9, about -53.
		assertTrue(peak > -56 && peak < -50);
	}
}
