/*
 * Holds one position fix: provider, validity, time, latitude and longitude, plus floor, speed,
 * bearing and accuracy, each paired with a has-flag, and an extras Bundle. Positions are copied
 * field by field, and each copy gets its own Bundle. Distances use the haversine formula in
 * calcDist. moveTo and moveToward shift a fix along a great circle using an earth radius of
 * 6371000 m. ECEF conversion goes through Coordinates, with latitude and longitude in radians.
 */
package com.motorola.indoorlocation;

import android.location.Location;
import android.os.Bundle;
import android.os.SystemClock;

import com.motorola.indoorlocation.jama.Matrix;
import com.motorola.indoorlocation.kalman.Coordinates;

/**
 * class IndoorLocation
 * 
 * This class replicates the functionality of the
 * Location class
 * 
 */
public class IndoorLocation {
	private String _Provider = "";
	/**
	 * Setting a nonzero latitude or longitude makes this true. Only setInvalid, reset, or copying
	 * an invalid fix makes it false again.
	 */
	private boolean _Valid = false;
	private long _Time = 0;
	private double _Latitude = 0;
	private double _Longitude = 0;
	private boolean _hasFloor = false;
	private int _Floor = 0;
	private boolean _hasSpeed = false;
	private float _Speed = 0;
	private boolean _hasBearing = false;
	private float _Bearing = 0;
	private boolean _hasAccuracy = false;
	private float _Accuracy = 0;
	private Bundle _Extras = null;
	private boolean _Corrected;

	public IndoorLocation() {
		_Provider = "wifi_dr_il";
		_Valid = false;
		_Time = 0;
		_Latitude = 0;
		_Longitude = 0;
		_hasFloor = false;
		_Floor = 0;
		_hasSpeed = false;
		_Speed = 0;
		_hasBearing = false;
		_Bearing = 0;
		_hasAccuracy = false;
		_Accuracy = 0;
		_Extras = null;
		_Corrected = false;
	}
	

	/**
	 * Delegates to set, so every field, including a fresh copy of the extras, comes from l.
	 */
	public IndoorLocation(IndoorLocation l) {
		set(l);
	}
	
	/**
	 * Compares only distance and validity; floor, time, speed, bearing and accuracy are ignored.
	 * For example, fixes 3 m apart with minDistance 5 match if both are valid or both are invalid.
	 */
	public boolean isEqual(IndoorLocation l, float minDistance) {
		if (distanceTo(l) > minDistance) return false;
		// let bearing, speed and accuracy not be a problem
		if (_Valid != l._Valid) return false; 
		return true;
	}

	/**
	 * A fix at exactly (0, 0) counts as invalid. Location carries no floor, so the floor stays
	 * absent. The extras are copied, so later changes to the Location's Bundle do not reach this
	 * object.
	 */
	public IndoorLocation(Location l) {
		_Provider = l.getProvider();
		_Valid = (l.getLatitude() != 0) || (l.getLongitude() != 0);
		_Time = l.getTime();
		_Latitude = l.getLatitude();
		_Longitude = l.getLongitude();
		_hasFloor = false; // There is no floor in location
		_Floor = 0; // There is no floor in location
		_hasSpeed = l.hasSpeed();
		_Speed = l.getSpeed();
		_hasBearing = l.hasBearing();
		_Bearing = l.getBearing();
		_hasAccuracy = l.hasAccuracy();
		_Accuracy = l.getAccuracy();
		_Extras = (l.getExtras() == null) ? null : new Bundle(l.getExtras());
		_Corrected = false;
	}

	public void set(IndoorLocation l) {
		_Provider = l._Provider;
		_Valid = l.isValid(); 
		_Time = l._Time;
		_Latitude = l._Latitude;
		_Longitude = l._Longitude;
		_hasFloor = l._hasFloor;
		_Floor = l._Floor;
		_hasSpeed = l._hasSpeed;
		_Speed = l._Speed;
		_hasBearing = l._hasBearing;
		_Bearing = l._Bearing;
		_hasAccuracy = l._hasAccuracy;
		_Accuracy = l._Accuracy;
		_Extras = (l._Extras == null) ? null : new Bundle(l._Extras);
		_Corrected = l.isCorrected();
	}

	/**
	 * Returns every field to the state the no-argument constructor gives.
	 */
	public void reset() {
		_Provider = "wifi_dr_il";
		_Valid = false;
		_Time = 0;
		_Latitude = 0;
		_Longitude = 0;
		_hasFloor = false;
		_Floor = 0;
		_hasSpeed = false;
		_Speed = 0;
		_hasBearing = false;
		_Bearing = 0;
		_hasAccuracy = false;
		_Accuracy = 0;
		_Extras = null;
		_Corrected = false;
	}

	public boolean isValid() {
		return _Valid;
	}
	
	public float distanceTo(IndoorLocation loc) {
		return calcDist(this,loc);
	}

	public float distanceTo(Location loc) {
		return calcDist(this,loc);
	}
	
	/**
	 * calcDist is symmetric, so the order of the two points does not change the distance.
	 */
	public float distanceTo(double lat, double lon) {
		return calcDist(lat, lon, _Latitude, _Longitude);
	}
	
	/**
	 * Given a bearing and distance, update the position of the object
	 * Units are degrees for bearing, and meters for distance
	 * 
	 * @param mBearing
	 * @param mDist
	 */
	public void moveTo(float mBearing, float mDist) {

		// Uses the great-circle destination formula with angular distance dr = mDist / R and a
		// bearing measured clockwise from north. For example, 111 m at bearing 0 from latitude 0
		// gives dr ≈ 1.742e-5 rad, so the latitude rises by about 0.000998°.
		double R = 6371000.0; // rough radius of the earth
		double newlat, newlong;
		double dr;

		double currlat = Math.toRadians(this.getLatitude());
		double currlong = Math.toRadians(this.getLongitude());

		// calc in radians
		dr = mDist/R;

		// The bearing parameter is reused to hold the same angle in radians.
		mBearing = (float) Math.toRadians(mBearing);

		newlat = Math.asin ( Math.sin(currlat)*Math.cos(dr) +
				Math.cos(currlat)*Math.sin(dr)*Math.cos(mBearing) );

		// The longitude is not wrapped, so a move across ±180° can leave a value outside that
		// range.
		newlong = currlong + Math.atan2(Math.sin(mBearing)*Math.sin(dr)*Math.cos(currlat),
				Math.cos(dr)-Math.sin(currlat)*Math.sin(newlat));

		this.setLatitude(Math.toDegrees(newlat));
		this.setLongitude(Math.toDegrees(newlong));
	}
	

	/**
	 * Moves the position by the given distance in meters toward the goal,
	 * or onto the goal if it is closer than that.
	 */
	public void moveToward(IndoorLocation goal, float mDist) {

		// If the goal is closer than mDist, the position snaps onto the goal instead of passing
		// it. Only latitude and longitude change.
		if (this.distanceTo(goal) < mDist) {
			this.setLatitude(goal.getLatitude()); 
			this.setLongitude(goal.getLongitude()); 
			return;
		}

		double R = 6371000.0; // rough radius of the earth
		double mBearing, newlat, newlong;
		double dr;
		// All lat/long in radians
		double currlat = Math.toRadians(this.getLatitude());
		double currlong = Math.toRadians(this.getLongitude());
		double glat = Math.toRadians(goal.getLatitude());
		double glong = Math.toRadians(goal.getLongitude());

		double dlong = glong - currlong;

		// calc in radians
		dr = mDist/R;

		// Initial great-circle bearing from here to the goal, in radians. The lines that follow
		// reuse the destination formula from moveTo.
		mBearing = Math.atan2(Math.sin(dlong)*Math.cos(glat),
				Math.cos(currlat)*Math.sin(glat) - 
				Math.sin(currlat)*Math.cos(glat)*Math.cos(dlong));

		newlat = Math.asin ( Math.sin(currlat)*Math.cos(dr) +
				Math.cos(currlat)*Math.sin(dr)*Math.cos(mBearing) );

		newlong = currlong + Math.atan2(Math.sin(mBearing)*Math.sin(dr)*Math.cos(currlat),
				Math.cos(dr)-Math.sin(currlat)*Math.sin(newlat));

		this.setLatitude(Math.toDegrees(newlat));
		this.setLongitude(Math.toDegrees(newlong));
	}


	/**
	 * Returns a new fix holding only the mean latitude, mean longitude and mean accuracy. A
	 * missing accuracy counts as 0, so 10 and an absent value average to 5. The result is valid
	 * only if either mean is nonzero.
	 */
	public IndoorLocation Average(IndoorLocation Pos) {

		IndoorLocation Result=new IndoorLocation();
		double xAve=(getLongitude() + Pos.getLongitude())/2;
		double yAve=(getLatitude() + Pos.getLatitude())/2;
		float eAve=(getAccuracy() + Pos.getAccuracy())/2;

		Result.setLongitude(xAve);
		Result.setLatitude(yAve);
		Result.setAccuracy(eAve);

		return Result;
	}

	public void weightAverage(double weight, double lon, double lat) {

		// Linear blend: weight 0 keeps this position and weight 1 jumps to the given point. For
		// example, weight 0.25 from latitude 10 toward 20 gives 12.5.
		double xAve=getLongitude() * (1-weight) + lon * weight;
		double yAve=getLatitude() * (1-weight) + lat * weight;

		setLongitude(xAve);
		setLatitude(yAve);
	}


	/**
	 * Milliseconds since _Time, measured against SystemClock.elapsedRealtime, so _Time must come
	 * from that clock for this to be an age. The difference is cast to int.
	 */
	public int getAge() { return (int)(SystemClock.elapsedRealtime() - _Time); }
	public String 	getProvider() { return _Provider; }
	public long 	getTime() { return _Time; }
	public double 	getLatitude() { return _Latitude; }
	public double 	getLongitude() { return _Longitude; }
	
	// has stuff

	public float 	getAccuracy() { if (_hasAccuracy) return _Accuracy; else return 0; }
	/**
	 * These getters return 0 when the has-flag is unset, so use the has-methods to tell an absent
	 * value from a real 0.
	 */
	public float 	getBearing() { if (_hasBearing) return _Bearing; else return 0; }
	/**
	 * The returned speed is always in m/s
	 * @return speed
	 */
	public float	getSpeed() { if (_hasSpeed) return _Speed; else return 0; }
	public int 	getFloor() { if (_hasFloor) return _Floor; else return 0; }
	public Bundle 	getExtras() { return _Extras; }

	// set stuff

	public void 	setProvider( String prov ) { _Provider = prov; }
	public void 	setTime( long t ) { _Time = t; }

	/**
	 * A zero coordinate neither sets nor clears validity.
	 */
	public void 	setLatitude( double lat ) { _Latitude = lat; if (lat != 0) _Valid = true; }
	public void 	setLongitude( double lon ) { _Longitude = lon; if (lon != 0) _Valid = true; }
	public void 	setAccuracy( float acc ) { _Accuracy = acc; _hasAccuracy = true; }
	public void 	setBearing( float b ) { _Bearing = b; _hasBearing = true; }
	/**
	 * When setting speed, the input has to be in m/s
	 * @param s the speed in m/s
	 */
	public void		setSpeed( float s ) { _Speed = s; _hasSpeed = true; }
	public void 	setFloor( int f ) { _Floor = f; _hasFloor = true; }
	public void 	setInvalid() { _Valid = false; }
	/**
	 * Stores a copy of the Bundle, and null clears the extras.
	 */
	public void		setExtras( Bundle extras ) { _Extras = (extras == null) ? null : new Bundle(extras); }
	public void		setCorrected(boolean b) { _Corrected = b; }
	public boolean	isCorrected() {  return _Corrected; }

	public boolean  hasAccuracy() { return _hasAccuracy; }
	public boolean  hasSpeed() { return _hasSpeed; }
	public boolean  hasBearing() { return _hasBearing; }
	public boolean  hasFloor() { return _hasFloor; }

	// reset
	public void resetAccuracy() { _Accuracy = 0; _hasAccuracy = false; }
	public void resetSpeed() { _Speed = 0; _hasSpeed = false; }
	public void resetBearing() { _Bearing = 0; _hasBearing = false; }
	public void resetFloor() { _Floor = 0; _hasFloor = false; }
	
	public String toString() {
		return "Provider=" + _Provider + 
		",Valid=" + _Valid +
		",mTime=" + _Time +
		",mLatitude=" + String.format("%.6f", _Latitude) +
		",mLongitude=" + String.format("%.6f", _Longitude) +
		",mHasAltitude=" + _hasFloor +
		",mFloor=" + _Floor +	// Missing altitude
		",mHasSpeed=" + _hasSpeed +
		",mSpeed=" + _Speed +
		",mHasBearing=" +  _hasBearing +
		",mBearing=" + _Bearing +
		",mHasAccuracy=" + _hasAccuracy +
		",mAccuracy=" + _Accuracy +
		",mCorrected=" +_Corrected +
		",mExtras=" + "[" + _Extras + "]" ;
		
	}
	
	/**
	 * Both overloads reorder the points into (latitude, longitude) pairs for the static calcDist.
	 */
	private float calcDist(IndoorLocation loc1, IndoorLocation loc2) {
		double x1 = loc1.getLongitude();
		double y1 = loc1.getLatitude();
		double x2 = loc2.getLongitude();
		double y2 = loc2.getLatitude();
		
		return calcDist(y1, x1, y2, x2);
		
	}
	
	private float calcDist(IndoorLocation loc1, Location loc2) {
		double x1 = loc1.getLongitude();
		double y1 = loc1.getLatitude();
		double x2 = loc2.getLongitude();
		double y2 = loc2.getLatitude();
		
		return calcDist(y1, x1, y2, x2);
		
	}
	
	/**
	 * Haversine distance on a 6371 km sphere, returned in meters. Arguments are latitude then
	 * longitude for each point. For example, points 0.001° of latitude apart give 1.745e-5 rad ×
	 * 6371000 ≈ 111 m.
	 */
	public static float calcDist(double y1, double x1, double y2, double x2) {
		double R = 6371; // km
		double dLat = Math.toRadians(y2-y1);
		double dLong = Math.toRadians(x2-x1);

		double a = Math.sin(dLat/2) * Math.sin(dLat/2) +
				Math.cos(Math.toRadians(y1)) * Math.cos(Math.toRadians(y2)) * 
				Math.sin(dLong/2) * Math.sin(dLong/2);
		
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a)); 
		return (float) (R*c*1000); // Distance in meters


	}
	
	public double[] getEcef() {
		// Passes latitude and longitude in radians and a height of 0.
		return Coordinates.gd2ecef( Math.toRadians(_Latitude), Math.toRadians(_Longitude), 0);
	}

	/**
	 * Sets the latitude and longitude of the object, given
	 * in ECEF coordinates
	 * 
	 * @param x coord
	 * @param y coord
	 * @param z coord
	 */
	public IndoorLocation(double x, double y, double z) {
		// coord[0] is read as the latitude and coord[1] as the longitude, both in radians.
		// Validity then follows the same nonzero rule as the setters.
		double[] coord = Coordinates.ecef2gd(x,y,z);
		setLatitude(Math.toDegrees(coord[0]));
		setLongitude(Math.toDegrees(coord[1]));
	}

	/**
	 * Sets the latitude and longitude of the object, given
	 * in ECEF coordinates
	 * 
	 * @param ecef coordinates
	 */
	public void setCoord(Matrix ecef) {
		// x, y and z come from the first three columns of the first row of ecef.rowVector().
		ecef = ecef.rowVector();
		double[] coord = Coordinates.ecef2gd(ecef.get(0, 0),ecef.get(0, 1),ecef.get(0, 2));
		setLatitude(Math.toDegrees(coord[0]));
		setLongitude(Math.toDegrees(coord[1]));
	}

}
