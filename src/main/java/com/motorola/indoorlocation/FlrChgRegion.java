/*
 * Adds a floor range to a region: both setters ignore negative floors and keep the old value (0 by
 * default), and toString writes the region's fields and the range, separated by commas.
 */
package com.motorola.indoorlocation;

/**
 * This class describes an area with a predetermined floor range
 * 
 * 
 */
public class FlrChgRegion extends Region {
	private int min;
	private int max;

	public void setMinFlr(int f) { if (f > -1) min = f; }
	public void setMaxFlr(int f) { if (f > -1) max = f; }
	public int getMinFlr() { return min; }
	public int getMaxFlr() { return max; }

	public String toString() {
		String c = ",";
		return super.getID() + c + String.format("%.6f", super.getLatitude()) + c +
				String.format("%.6f", super.getLongitude()) + c + super.getRadius() + c +
				min + c + max;
	}

}
