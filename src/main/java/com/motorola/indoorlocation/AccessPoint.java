package com.motorola.indoorlocation;

/**
 * <p>
 * Currently has some simplifying assumptions
 * 
 * <ul>
 * <li> ID of the Access point corresponds to the Service Set ID asigned to it.</li>
 * <li> Offset for a physical AP is the same for all SSIDs associated with it</li>
 * </ul>
 * 
 */
public class AccessPoint {
	/**
	 * This is the maximum number of MAC addresses we can associate with an
	 * access point.
	 */
	public static int MAXMACS = 8;

	/**
	 * ID of the Access Point
	 */
	private long ID;

	/**
	 * Array of MAC addresses associated with this Access Point.
	 */
	private String[] MACs;

	/**
	 * Number of MAC addresses.
	 */
	private int numMACs;

	/**
	 * Gain offset of this Access Point
	 */
	private int GainOffset;

	/**
	 * A new access point has ID -1 until setID is called. The MAC array is always MAXMACS long, so
	 * only the first numMACs slots hold addresses and the rest stay null.
	 */
	public AccessPoint() {
		ID = -1;
		numMACs = 0;
		MACs = new String[MAXMACS];
	}

	/**
	 * Set the base service set ID.
	 * 
	 * @param id
	 */
	public void setID(int id) {
		this.ID = id;
	}

	/**
	 * Sets all the MAC addresses that belong to this Access Point.
	 * 
	 * @param macs
	 */
	public void setMACs(String[] macs) {
		// At most MAXMACS entries are copied. For example, 10 addresses with MAXMACS 8 keep the
		// first 8 and drop the last 2. Addresses set earlier are replaced.
		MACs = new String[MAXMACS];
		numMACs = 0;
		int numberToSet = (macs.length < MAXMACS) ? macs.length : MAXMACS;
		for (int i = 0; i < numberToSet; i++){
			MACs[i] = macs[i];
			numMACs++;
		}
	}

	/**
	 * Adds a single MAC.
	 * 
	 * @param mac
	 */
	public void addMAC(String mac) {
		// Once MAXMACS addresses are held, further calls are ignored without any error.
		if (numMACs < MAXMACS) {
			MACs[numMACs] = mac;
			numMACs++;
		} 
	}

	/**
	 * Set the offset between the base MAC address and the other MAC addresses
	 * that might be used by this access point.
	 * 
	 * @param offset
	 */
	public void setGainOffset(int offset) {
		this.GainOffset = offset;
	}

	/**
	 * Location of the Access Point
	 */
	private IndoorLocation APloc = new IndoorLocation();

	/**
	 * Sets the latitude of the Access Point
	 * 
	 * @param lat
	 */
	public void setLatitude(double lat) {
		this.APloc.setLatitude(lat);
	}

	/**
	 * Sets the longitude of the Access Point
	 * 
	 * @param lon
	 */
	public void setLongitude(double lon) {
		this.APloc.setLongitude(lon);
	}

	/**
	 * Sets the floor of the Access Point
	 * 
	 * @param floor
	 */
	public void setFloor(int floor) {
		this.APloc.setFloor(floor);

	}

	/**
	 * Returns the base service set ID for this access point.
	 * 
	 * @return
	 */
	public long getID() {
		return ID;
	}

	/**
	 * Returns all MAC addresses associated with this access point.
	 * 
	 * @return
	 */
	public String[] getMACs() {
		// This is the internal array itself, MAXMACS long, with null in unused slots. Writes by
		// the caller change this access point.
		return MACs;
	}

	/**
	 * Returns the offset associated with the other MAC addresses of this access
	 * point.
	 * 
	 * @return
	 */
	public int getGainOffset() {
		return GainOffset;
	}

	/**
	 * Returns the IndoorLocation object for this access point.
	 * 
	 * @return
	 */
	public IndoorLocation getLocation() {
		// This is the live location object, so the lat/lon/floor setters above change what callers
		// already hold.
		return APloc;
	}

}
