/*
 * Checks NavMap.correctPosition on a 100 x 100 bitmap with a fix at its centre: the fix is
 * expected to move to the nearest pixel whose colour counts as path, unless a wall-coloured pixel
 * lies between. The path and wall colour ranges are static, so defaultColours restores them after
 * each test.
 */
package com.motorola.indoorlocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NavMapTest {
	/** 100 x 100 px over 1000 x 1000 microdegrees: a pixel is 10 microdegrees. */
	static final int N = 42001000, S = 42000000, E = -87999000, W = -88000000;

	@After
	public void defaultColours() {
		NavMap.setPathColor(new float[] {180, 0.05f, 1}, new float[] {0, 0.01f, 0});
		NavMap.setWallColor(new float[] {0, 0, 0}, new float[] {360, 0.05f, 0.85f});
	}

	/** White floor with a path-coloured column at x = 60 from row 0 down to row lastRow. */
	private static Bitmap map(int pathColour, int lastRow) {
		Bitmap map = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		map.eraseColor(Color.WHITE);
		for (int y = 0; y <= lastRow; y++) map.setPixel(60, y, pathColour);
		return map;
	}

	/** A fix at pixel (50, 50), bearing north. */
	private static IndoorLocation fix() {
		IndoorLocation loc = new IndoorLocation();
		// 42.0005 is 500 microdegrees south of N, which is row 50; -87.9995 is 500 east of W,
		// which is column 50.
		loc.setLatitude(42.0005);
		loc.setLongitude(-87.9995);
		loc.setBearing(0);
		return loc;
	}

	@Test
	public void bothConstructorsSnapAFixOntoThePath() {
		// A pale cyan column at x = 60 that spans the whole height.
		Bitmap map = map(0xFFF2FFFF, 99);
		for (NavMap nav : new NavMap[] {new NavMap(N, S, E, W, 1), new NavMap(N, S, E, W, 1, 4f)}) {
			IndoorLocation snapped = nav.correctPosition(fix(), map);
			// Column 60 is -88 + 60 * 0.00001 = -87.9994; the row stays at 50.
			assertEquals(-87.9994, snapped.getLongitude(), 2e-5);
			assertEquals(42.0005, snapped.getLatitude(), 2e-5);
			// The centre is the midpoint of N and S, 42000500.
			assertEquals((N + S) / 2, nav.getCenter().getLatitudeE6());
		}
	}

	@Test
	public void offTheMapGivesBackTheLastFixOnIt() {
		NavMap nav = new NavMap(N, S, E, W, 1);
		Bitmap map = map(0xFFF2FFFF, 99);
		IndoorLocation snapped = nav.correctPosition(fix(), map);
		IndoorLocation away = fix();
		// Latitude 43 lies far north of the map, so the result repeats the earlier snapped fix,
		// marked as corrected.
		away.setLatitude(43);
		IndoorLocation back = nav.correctPosition(away, map);
		assertEquals(snapped.getLatitude(), back.getLatitude(), 0);
		assertEquals(snapped.getLongitude(), back.getLongitude(), 0);
		assertTrue(back.isCorrected());
	}

	@Test
	public void coloursDecideWhatIsPathAndWhatIsWall() {
		NavMap nav = new NavMap(N, S, E, W, 1);
		// A red path ending at row 44, with a blue row across it at 45, just north of the fix.
		Bitmap map = map(Color.RED, 44);
		for (int x = 55; x <= 65; x++) map.setPixel(x, 45, Color.BLUE);
		// Under the default colours red is not path, so the fix keeps its longitude.
		assertEquals(-87.9995, nav.correctPosition(fix(), map).getLongitude(), 1e-9);

		NavMap.setPathColor(new float[] {0, 1, 1}, new float[] {0, 0.01f, 0});
		IndoorLocation snapped = nav.correctPosition(fix(), map);
		assertEquals(-87.9994, snapped.getLongitude(), 2e-5);
		// With red as path, the nearest path pixel is the column's end at row 44: 42.001 - 44 *
		// 0.00001 = 42.00056.
		assertEquals(42.00056, snapped.getLatitude(), 2e-5);

		NavMap.setWallColor(new float[] {240, 1, 1}, new float[] {0, 0.01f, 0});
		// With blue as wall, the blue row at 45 lies between the fix at row 50 and the path, and
		// the fix stays where it was.
		assertEquals(-87.9995, nav.correctPosition(fix(), map).getLongitude(), 1e-9);
	}
}
