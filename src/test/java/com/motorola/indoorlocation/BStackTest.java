/*
 * Pushes values into a BStack window of three, past its capacity and after a flush, and checks
 * what peek, length and the statistics return; every expected number follows from the newest
 * values still in the window.
 */
package com.motorola.indoorlocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BStackTest {

	@Test
	public void keepsTheNewestValuesInItsWindow() {
		BStack stack = new BStack(3);
		stack.push(1);
		stack.push(2);
		assertFalse(stack.isFull());
		// Only two of the three slots are filled, so the mean covers just the pushed values: (1 +
		// 2) / 2 = 1.5.
		assertEquals(1.5, stack.getMean(), 1e-12);
		stack.push(3);
		stack.push(4);
		assertTrue(stack.isFull());
		// Pushing 4 into a window of three drops 1, leaving 2, 3, 4; peek(0) is the newest and
		// peek(2) the oldest, and an index past the window gives NaN.
		assertEquals(4, stack.peek(0), 0);
		assertEquals(2, stack.peek(2), 0);
		assertTrue(Double.isNaN(stack.peek(3)));
		assertEquals(3, stack.getMean(), 1e-12);
		// getMean(2) averages only the newest two values, (4 + 3) / 2 = 3.5.
		assertEquals(3.5, stack.getMean(2), 1e-12);
		// The deviation divides by the count, not count minus one: the squared deviations 1, 0 and
		// 1 sum to 2, and 2 / 3 is the variance.
		assertEquals(Math.sqrt(2.0 / 3), stack.getStDev(), 1e-12);
		assertEquals(2, stack.getMin(), 0);
		assertEquals(4, stack.getMax(), 0);
	}

	@Test
	public void flushHidesEverythingPushedBefore() {
		BStack stack = new BStack(3);
		stack.push(5);
		stack.push(7);
		stack.flush();
		assertTrue(Double.isNaN(stack.getMean()));
		assertTrue(Double.isNaN(stack.peek(0)));
		stack.push(9);
		assertEquals(1, stack.getLength());
		assertEquals(9, stack.getMean(), 0);
		assertEquals(0, stack.getStDev(), 0);
	}
}
