/*
 * Drives FloorControl directly through update, with a WifiDatabase whose strongest-signal floor is
 * set by hand, and records each onFloorChanged call in floors. Robolectric's SystemClock is
 * advanced to step past the hold times that FloorControl keeps. The tests cover a manually fixed
 * floor, the filtering and hold of changes, how missing estimates are handled, and regions that
 * clamp the floor. Regions and location are static on FloorControl, so clearStatics resets them
 * after each test, or they would carry over into later tests.
 */
package com.motorola.indoorlocation;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FloorControlTest {
	private final List<Integer> floors = new ArrayList<Integer>();
	/**
	 * The access point list stays empty; these tests only use the strongest-floor value set by
	 * update.
	 */
	private final WifiDatabase db = new WifiDatabase(new ArrayList<AccessPoint>());
	private FloorControl control;

	@Before
	public void setUp() {
		control = newControl();
		// Changes are held for 10 s after the last report, which on this clock is boot.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(11));
	}

	@After
	public void clearStatics() {
		FloorControl.setRegions(null);
		// A fresh IndoorLocation replaces the static location that the region test sets.
		FloorControl.setLocation(new IndoorLocation());
	}

	private FloorControl newControl() {
		FloorControl c = new FloorControl();
		c.setListener(new IndoorLocationListener() {
			public void onLocationChanged(IndoorLocation location) { }
			public void onFloorChanged(int floor) { floors.add(floor); }
			public void onMeasurementChanged(String name, IndoorLocationMeasurement m) { }
			public void onStatusChanged(String provider, int status, Bundle extras) { }
			public void onProviderEnabled(String provider) { }
			public void onProviderDisabled(String provider) { }
		});
		return c;
	}

	/**
	 * Sets the floor with the strongest signal and runs one update on it; -1 is passed where a
	 * test wants no estimate.
	 */
	private void update(int maxPowerFloor) {
		db.setMaxPwrFlr(maxPowerFloor);
		control.update(db, false);
	}

	@Test
	public void manualFloorIsReportedOnceWithoutAnEstimate() {
		control.setFloor(IndoorLocationManagerInterface.FIXED_FLOOR, 4);
		// The update gets no database, yet the fixed floor 4 is reported, and only on the first
		// call.
		control.update(null, false);
		control.update(null, false);
		assertEquals(List.of(4), floors);
	}

	@Test
	public void firstEstimateIsReportedAndLaterOnesFiltered() {
		// The first estimate, 2, is reported at once. After 11 s, two reports of 3 leave the floor
		// unchanged, the third one changes it, and the 1s that follow fall inside the hold.
		update(2);
		ShadowSystemClock.advanceBy(Duration.ofSeconds(11));
		update(3);
		update(3);
		assertEquals(List.of(2), floors);
		update(3);
		assertEquals(List.of(2, 3), floors);
		update(1);
		update(1);
		update(1);
		update(1);
		assertEquals("held for 10 s after a change", List.of(2, 3), floors);
	}

	@Test
	public void noEstimateKeepsTheFloorAndAMinuteWithoutOneStartsAfresh() {
		update(2);
		// An update with -1 leaves the reported floor at 2 and adds no callback.
		update(-1);
		assertEquals(2, control.get());
		// After 61 s with no further update, 5 is reported on its first update, without the three
		// repeats that 337 to 341 need.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
		update(5);
		assertEquals(List.of(2, 5), floors);
	}

	@Test
	public void regionClampsTheFloorAndOutsideItOnlyALargeOffsetCounts() {
		FlrChgRegion region = new FlrChgRegion();
		region.setLatitude(42);
		region.setLongitude(-88);
		region.setRadius(30);
		region.setMinFlr(1);
		region.setMaxFlr(2);
		ArrayList<Region> regions = new ArrayList<Region>();
		regions.add(region);
		FloorControl.setRegions(regions);
		// 0.0001 degrees of latitude is about 11 m north of the centre, inside the 30 m radius, so
		// the estimate 4 is reported as the region's maximum, 2.
		FloorControl.setLocation(IndoorLocationManagerTest.at(42.0001, -88));
		update(4);
		assertEquals(List.of(2), floors);

		// 40 m away, outside the region: an offset of 0.66 no longer changes the floor.
		FloorControl.setLocation(IndoorLocationManagerTest.at(42.00036, -88));
		// A new control starts its floor state afresh while the static region and location stay
		// set, so its first estimate, 2, is reported again.
		control = newControl();
		update(2);
		ShadowSystemClock.advanceBy(Duration.ofSeconds(11));
		update(3);
		update(3);
		update(3);
		// Outside the region, three reports of 3 are not enough; the change needs the five that
		// 379 to 384 give.
		assertEquals(List.of(2, 2), floors);
		update(3);
		update(3);
		assertEquals(List.of(2, 2, 3), floors);
	}
}
