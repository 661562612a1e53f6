/*
 * Checks Triangle's shape quality score, its area and its point-in-triangle test with its outside
 * margin.
 */
package com.motorola.indoorlocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TriangleTest {

	@Test
	public void qualityIsHighestForEquilateralAndZeroForFlat() {
		Triangle equilateral = new Triangle(0, 0, 2, 0, 1, Math.sqrt(3));
		// The equilateral score, π/(3√3) ≈ 0.605, is the highest case here.
		assertEquals(Math.PI / (3 * Math.sqrt(3)), equilateral.Quality(), 1e-6);
		Triangle thin = new Triangle(0, 0, 10, 0, 5, 0.5);
		assertTrue(thin.Quality() < 0.25);
		// Collinear corners give zero quality.
		assertEquals(0, new Triangle(0, 0, 1, 1, 2, 2).Quality(), 0);
		// A right triangle with legs of 4 and 3 has area 6.
		assertEquals(6, new Triangle(0, 0, 4, 0, 0, 3).Area(), 1e-12);
	}

	@Test
	public void pointInsideAllowsASmallMargin() {
		Triangle t = new Triangle(0, 0, 10, 0, 0, 10);
		assertTrue(t.PointInside(2, 2));
		// (-1, 5) is 1 unit outside the edge x = 0 yet still counts, while (-2, 5) does not.
		assertTrue(t.PointInside(-1, 5));
		assertFalse(t.PointInside(-2, 5));
		// (6, 6) lies past the hypotenuse x + y = 10.
		assertFalse(t.PointInside(6, 6));
	}
}
