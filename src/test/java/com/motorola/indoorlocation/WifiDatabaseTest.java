/*
 * Tests how WifiDatabase ranks access points by averaged range, with or without a floor filter. It
 * also covers how the averaging depth, resetAverages and Age change those averages, and the 1001
 * value reported for an AP without data. Each test builds a fresh five-AP database with a depth of
 * 10.
 */
package com.motorola.indoorlocation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class WifiDatabaseTest {

	/** Five APs; indices 0, 1 and 3 on floor 1, 2 and 4 on floor 2. */
	private static WifiDatabase database() {
		ArrayList<AccessPoint> aps = new ArrayList<AccessPoint>();
		int[] floors = {1, 1, 2, 1, 2};
		for (int i = 0; i < floors.length; i++) aps.add(IndoorLocationManagerTest.ap(i, 42, -88, floors[i]));
		WifiDatabase db = new WifiDatabase(aps);
		// A depth of 10 is larger than any test's number of ranges per AP, until a test lowers it.
		db.setRangeDepth(10);
		return db;
	}

	@Test
	public void topAccessPointsAreTheNearestOnTheFloor() {
		WifiDatabase db = database();
		double[] ranges = {30, 12, 5, 20, 8};
		// loadNextRange takes the range first and the AP index second.
		for (int i = 0; i < ranges.length; i++) db.loadNextRange(ranges[i], i);

		int[] top = {-1, -1, -1, -1};
		db.getTop(top, 1);
		// On floor 1 the ranges are AP1 12, AP3 20 and AP0 30, so they rank in that order; the
		// fourth slot has no AP and keeps -1.
		assertArrayEquals(new int[] {1, 3, 0, -1}, top);
		top = new int[3];
		db.getTop(top, -1);
		// Floor -1 ranks every floor: AP2 at 5, AP4 at 8, then AP1 at 12.
		assertArrayEquals(new int[] {2, 4, 1}, top);
	}

	@Test
	public void rangesAreAveragedOverTheDepth() {
		WifiDatabase db = database();
		db.loadNextRange(10, 0);
		db.loadNextRange(20, 0);
		db.loadNextRange(60, 0);
		db.loadNextRange(35, 1);
		// (10 + 20 + 60) / 3 = 30.
		assertEquals(30, db.getRange(0), 1e-9);
		int[] top = new int[2];
		db.getTop(top, 1);
		// 30 beats AP1's 35.
		assertArrayEquals(new int[] {0, 1}, top);

		db.setRangeDepth(2);
		// A depth of 2 averages the last two ranges: (20 + 60) / 2 = 40.
		assertEquals(40, db.getRange(0), 1e-9);
		assertEquals(2, db.getNumRanges(0));
		db.getTop(top, 1);
		// 35 now beats 40.
		assertArrayEquals(new int[] {1, 0}, top);

		// A reset keeps each newest range; an AP never ranged stays without data and last.
		db.resetAverages();
		assertEquals(60, db.getRange(0), 1e-9);
		assertEquals(1001, db.getRange(3), 0);
		top = new int[3];
		db.getTop(top, 1);
		// AP0 now reads 60 against AP1's 35, and AP3 has no data.
		assertArrayEquals(new int[] {1, 0, 3}, top);
	}

	@Test
	public void ageingDropsRangesNotRefreshedInTime() {
		WifiDatabase db = database();
		db.loadNextRange(10, 0);
		ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
		db.loadNextRange(20, 1);
		ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
		// AP0 was ranged 6 s ago and AP1 1 s ago, so a 3000 ms limit drops only AP0.
		db.Age(3000);
		assertEquals(1001, db.getRange(0), 0);
		assertEquals(20, db.getRange(1), 0);

		// The next range ranks the dropped AP behind every AP with data.
		db.loadNextRange(25, 3);
		int[] top = new int[3];
		db.getTop(top, 1);
		assertArrayEquals(new int[] {1, 3, 0}, top);
	}
}
