package com.motorola.indoorlocation;

import java.util.ArrayList;

/**
 * Public APIs of IndoorLocationManager.
 */
public interface IndoorLocationManagerInterface {
    
    /**
     * Indoor Location is designed to be used with multiple providers.  
     * These are the defined providers.
     */ 
	/** 
	* Wifi only fix.
	*/
	final static String WIFI_IL_PROVIDER = "wifi_il";
	/**
	* Wifi + dead reckoning.
	*/
	final static String WIFI_DR_IL_PROVIDER = "wifi_dr_il";
	/**
	* Dead reckoning only.
	*/
	final static String DR_IL_PROVIDER = "dr_il";
    
    /**
     * Available service status for each indoor location provider.
     * Indicates full service from at least 1 source.
     */
	final static int AVAILABLE = 2;
	/**
	* Out of service status for each indoor location provider.
	* Indicates no service from any source.
	*/
	final static int OUT_OF_SERVICE = 0;
	/**
	* Temporarily unavailable status for each indoor location provider.
	* Indicates no service at this time, but service may resume later.
	*/
	final static int TEMPORARILY_UNAVAILABLE = 1;
	
    //
    // Floor change event constants
    //
    /**
     * Automatically detect floor changes.
     */
	final static int AUTO_FLOOR = 0;
	/**
	* Force fix to specified floor.
	*/
	final static int FIXED_FLOOR = 1;

    //
    // Methods for setup
    //
    public void setWifiDatabase(ArrayList<AccessPoint> mWifiDatabase);
    public void setFloorChangeRegions(ArrayList<Region> regions);
    public String getVersion();
    
    //
    // Methods for use during location requests
    //
    public void requestLocationUpdates(long minTime, float minDistance,
            IndoorLocationListener listener);
    /**
     * provider should be one of WIFI_IL_PROVIDER, WIFI_DR_IL_PROVIDER or DR_IL_PROVIDER above.
     * Status values reported per provider are OUT_OF_SERVICE (0), TEMPORARILY_UNAVAILABLE (1) and
     * AVAILABLE (2).
     */
    public void requestLocationUpdates(String provider, long minTime,
            float minDistance, IndoorLocationListener listener);
    /**
     * Same as the provider overload, with a separate minimum distance while stepping. The first
     * overload names no provider at all.
     */
    public void requestLocationUpdates(String provider, long minTime,
            float minDistance, float minStepDistance, IndoorLocationListener listener);
    public void removeUpdates();
    /**
     * floorMode takes AUTO_FLOOR or FIXED_FLOOR. floor is the floor the fix is forced to when
     * FIXED_FLOOR is used.
     */
    public void setFloor(int floor, int floorMode);
    public void seedPosition(IndoorLocation imIndoorLocation);
    public void coldStart();
    public void setRotation(int rotation);
    public void setUserProfile(UserProfile user_profile);
}
