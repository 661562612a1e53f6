/*
 * Checks the geometry helpers against values worked by hand. It covers moves and distances in
 * metres between fixes, and round trips between latitude/longitude, ECEF and local east-north-up
 * frames. It also checks that successive KalmanFilter2D fixes land on the segment between their
 * inputs, and that Vector.Interp turns by the time fraction. Fixes are built in degrees with the
 * at helper from IndoorLocationManagerTest.
 */
package com.motorola.indoorlocation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.motorola.indoorlocation.IndoorLocationManagerTest.at;

import com.motorola.indoorlocation.jama.Matrix;
import com.motorola.indoorlocation.kalman.Coordinates;
import com.motorola.indoorlocation.kalman.KalmanFilter2D;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PositionMathTest {
	/**
	 * The reference point is in radians because Coordinates and KalmanFilter2D take radians, while
	 * at() takes degrees.
	 */
	static final double LAT = Math.toRadians(42), LON = Math.toRadians(-88);

	@Test
	public void movesAndDistancesAgreeInMetres() {
		IndoorLocation a = at(42, -88);
		IndoorLocation b = new IndoorLocation(a);
		// Heading 90 is east: latitude stays at 42 while longitude grows, and the fix ends 100 m
		// from a.
		b.moveTo(90, 100);
		assertEquals(100, a.distanceTo(b), 0.01);
		assertEquals(42, b.getLatitude(), 1e-6);
		assertTrue(b.getLongitude() > -88);
		b.moveToward(a, 30);
		assertEquals(70, a.distanceTo(b), 0.01);
		// Only 70 m remain, so a 100 m step must stop on a rather than pass it.
		b.moveToward(a, 100);
		assertEquals(0, a.distanceTo(b), 1e-6);
		// A 0.001 degree step in latitude is about 111.19 m.
		assertEquals(111.19, IndoorLocation.calcDist(42, -88, 42.001, -88), 0.01);

		// The midpoint is the plain mean of the degrees: (42 + 42.002) / 2 and (-88 + -88.004) /
		// 2.
		IndoorLocation mid = a.Average(at(42.002, -88.004));
		assertEquals(42.001, mid.getLatitude(), 1e-12);
		assertEquals(-88.002, mid.getLongitude(), 1e-12);
	}

	@Test
	public void ecefAndLocalFramesRoundTrip() {
		IndoorLocation a = at(42, -88);
		double[] ecef = a.getEcef();
		IndoorLocation back = new IndoorLocation(ecef[0], ecef[1], ecef[2]);
		assertEquals(42, back.getLatitude(), 1e-9);
		assertEquals(-88, back.getLongitude(), 1e-9);
		IndoorLocation set = new IndoorLocation();
		// The ECEF array is packed as one column of three rows before being handed to setCoord.
		set.setCoord(new Matrix(ecef, 3));
		assertEquals(42, set.getLatitude(), 1e-9);
		assertEquals(-88, set.getLongitude(), 1e-9);

		// The inputs are 100 m east and 50 m north of the reference point, at zero height in both
		// cases.
		double[] p = Coordinates.lv2ecef(100, 50, 0, LAT, LON, 0);
		double[] enu = Coordinates.ecef2lv(p[0], p[1], p[2], LAT, LON, 0);
		assertArrayEquals(new double[] {100, 50, 0}, enu, 1e-6);
		double[] ref = Coordinates.gd2ecef(LAT, LON, 0);
		// Subtracting the reference's ECEF position gives the same local vector through ecef2enu.
		assertArrayEquals(enu, Coordinates.ecef2enu(p[0] - ref[0], p[1] - ref[1], p[2] - ref[2], LAT, LON), 1e-6);
		IndoorLocation east = new IndoorLocation(p[0], p[1], p[2]);
		// The 0.5 m tolerance covers the gap between the flat-plane hypotenuse of about 111.8 m
		// and distanceTo.
		assertEquals(Math.hypot(100, 50), a.distanceTo(east), 0.5);
		assertTrue(east.getLatitude() > 42 && east.getLongitude() > -88);
	}

	@Test
	public void kalmanFilteredFixesLieBetweenTheirInputs() {
		IndoorLocation a = at(42, -88);
		IndoorLocation b = new IndoorLocation(a);
		b.moveTo(90, 10);
		KalmanFilter2D filter = new KalmanFilter2D(LAT, LON);
		// An empty filter has no estimate yet.
		assertNull(filter.get());

		IndoorLocation first = new IndoorLocation();
		// The first fix passes through the filter unchanged.
		first.setCoord(filter.add(a.getEcef()));
		assertEquals(0, first.distanceTo(a), 1e-3);
		IndoorLocation second = new IndoorLocation();
		second.setCoord(filter.add(b.getEcef()));
		IndoorLocation third = new IndoorLocation();
		third.setCoord(filter.add(a.getEcef()));
		for (IndoorLocation f : new IndoorLocation[] {second, third}) {
			// A sum of exactly 10 m means the fix lies on the segment from a to b, and the next
			// check keeps it off both ends.
			assertEquals(10, f.distanceTo(a) + f.distanceTo(b), 0.01);
			assertTrue(f.distanceTo(a) > 0.01 && f.distanceTo(b) > 0.01);
		}
		// The second input is trusted almost whole; once the gain has settled the third moves
		// about half way back.
		assertTrue(second.distanceTo(b) < 0.1);
		assertTrue(third.distanceTo(a) > 3 && third.distanceTo(b) > 3);
	}

	@Test
	public void interpolatedVectorsTurnByTheTimeFraction() {
		Vector first = new Vector(2, 0, 0);
		first._time = 1000;
		Vector second = new Vector(0.5, Math.sqrt(3) / 2, 0);
		second._time = 2000;
		Vector query = new Vector();
		query._time = 1500;
		// The inputs are at 0 and 60 degrees, and time 1500 is half way between them, so the
		// result points at 30 degrees. It has length 1, not the 1.5 between the two input lengths.
		Vector half = query.Interp(new Vector[] {first, second}, 2);
		assertArrayEquals(new double[] {Math.sqrt(3) / 2, 0.5, 0}, new double[] {half._x, half._y, half._z}, 1e-9);
	}
}
