package com.motorola.indoorlocation;

/**
 * A circular area, given by its centre in degrees and its radius in meters.
 */
public class Region {
	private int id;
	private double latitude;
	private double longitude;
	private float radius;

	public void setID(int i) { id = i; }
	public void setLatitude(double lat) { latitude = lat; }
	public void setLongitude(double lon) { longitude = lon; }
	public void setRadius(float r) { radius = r; }
	public int getID() { return id; }
	public double getLatitude() { return latitude; }
	public double getLongitude() { return longitude; }
	public float getRadius() { return radius; }
}
