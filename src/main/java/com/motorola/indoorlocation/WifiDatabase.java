package com.motorola.indoorlocation;

import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.ListIterator;

public class WifiDatabase
{
	private class AP
	{
		public long ID;							// AP identification
		public String[] MAC;							// String Mac Address
		public int numMAC;
		public int gain;
		public IndoorLocation APloc;							// world spatial coordinates
		public long updateTime;				// Time of last update in milliseconds
		public double currentAverage;			// Mean of the recent ranges
		/**
		 * Holds MAXDEPTH ranges, so the averaging depth never exceeds what is kept.
		 */
		public BStack range = new BStack(MAXDEPTH);	// The stack of ranges for this AP
		public int distanceRank;

		
		public AP()
		{
			 ID = 0;
			 numMAC = 0;
			 MAC = new String[AccessPoint.MAXMACS];
			 APloc = new IndoorLocation();
			 // Placeholder rank until the constructor assigns ranks in list order.
			 distanceRank = 100;
			 updateTime = 0;
			 gain = 0;

		}
		
		public void SetMAC(String singleMAC)
		{
			// MACs beyond AccessPoint.MAXMACS are silently dropped.
			if(numMAC>=AccessPoint.MAXMACS) return;
			MAC[numMAC] = singleMAC;
			numMAC++;
		}
	}
	private AP[] _APDatabase;
	private int _size = 0;
	private int _depth = 5;
	private final int MAXDEPTH = 15;
	private String TAG = "ILMwifi";
    private int _maxPwrFloor = -1;


    private WifiDatabase()
	{
		
	}
	
	public WifiDatabase(ArrayList<AccessPoint> APlist)
	{
		// Database index i corresponds to position i in APlist.
		_size = APlist.size();
		_APDatabase = new AP[_size];
		ListIterator<AccessPoint> iter;

		for(int i=0;i<_size;i++) 
			_APDatabase[i] = new AP();

		iter = APlist.listIterator();
		int i = 0;
		while (iter.hasNext())
		{
			AccessPoint tmpAP = iter.next();
			_APDatabase[i].ID = tmpAP.getID();
			_APDatabase[i].APloc.set(tmpAP.getLocation());
			String[] macs = tmpAP.getMACs();
			for(int j=0;j<macs.length;j++) if(macs[j] != null) _APDatabase[i].SetMAC(macs[j]); 
			_APDatabase[i].gain = tmpAP.getGainOffset();
			_APDatabase[i].distanceRank = i+1;		// initial rank follows list order
			i++;
		}
		Log.d(TAG,"" + i + " APs Loaded from ArrayList constructor");
	}

	public int getNearestAP(IndoorLocation Pos, int floor)
	{
		int result = 0;
		// If no AP on the floor is closer than 10000, the result stays index 0 whatever its floor.
		double MinDist = 10000.0; // Pick an arbitrarily large number init

		for (int i=0;i<_size;i++) 
		{

				double CurrDist = Pos.distanceTo(_APDatabase[i].APloc);
				if ((CurrDist < MinDist) && (_APDatabase[i].APloc.getFloor() == floor))
				{
					MinDist = CurrDist;
					result = i;
				}
		}
		return result;
	}

	public void Age(float maxage)
	 {
		 long now = SystemClock.elapsedRealtime();
		 for(int i=0;i<_size;i++) 
		 {
			 // An AP never updated has updateTime 0 and currentAverage 0, so the first call
			 // flushes it and marks it with 1000.
			 float age = now - _APDatabase[i].updateTime; 
			 // 1000 is the no-data marker; APs already at 1000 are not flushed again.
			 if((_APDatabase[i].currentAverage<1000) && (age > maxage))
			 {
				 _APDatabase[i].range.flush();   // Kill all ranges for AP
				 _APDatabase[i].currentAverage = 1000; // Init value
				 Log.d(TAG,"AP: " + _APDatabase[i].ID + " discarded");
			 }

		 }
	 }

	public int getGain(int index) {	return _APDatabase[index].gain;}

	public int getSize(){return _size;}

	public String getMAC(int index, int MACindex){return _APDatabase[index].MAC[MACindex];}

	/**
	 * The long ID is narrowed to int; values outside int range wrap.
	 */
	public int getID(int index) {return (int)_APDatabase[index].ID;}

	public int getMapID(int index) {return _APDatabase[index].APloc.getFloor();}

	public double getX(int index) {return _APDatabase[index].APloc.getLongitude();}

	public void getTop(int[] apIndices, int floor){
		// Insertion sort on distanceRank: apIndices ends up holding the lowest-ranked matching
		// APs, best first. If fewer APs match than apIndices.length, the trailing entries keep
		// whatever the caller left in them.
		int MAXSIZE = apIndices.length;
		int [] ranks = new int[MAXSIZE];
		// initialize array with max value
		for (int j = 0; j < MAXSIZE; j++) ranks[j] = _size+1;

		for (int j = 0; j < _size; j++){
			if ((_APDatabase[j].APloc.getFloor() == floor) || (floor == -1)){ // -1 matches any floor
				for(int k = 0; k < MAXSIZE; k++){
					if(_APDatabase[j].distanceRank < ranks[k]) // new element inserted
					{
						// shift all the rest from k+1
						for(int x = MAXSIZE-1; x > k; x--){
							ranks[x] = ranks[x-1];
							apIndices[x] = apIndices[x-1];
						}
						apIndices[k] = j; // save the location
						ranks[k] = _APDatabase[j].distanceRank; // ranking for rank update
						break;
					}
				}
			}
		}
	}

	public double getY(int index) {return _APDatabase[index].APloc.getLatitude();}

	/**
	 * Only the newest _depth ranges count toward the average.
	 */
	public int getNumRanges(int index){return Math.min(_depth,_APDatabase[index].range.getLength());}

	public int getNumMAC(int index) {return _APDatabase[index].numMAC;}


	/*
	 * This method estimates the floor based on the top 5 APs and their floor numbers
	 */
	public float getFloorEstimate()	{
		// Only slots 0..4 are used; ranks missing when there are fewer than five APs leave floor 0
		// there.
		float[] topFloors = new float[10];
		for (int i = 0; i < _size; i++)	{
			if(_APDatabase[i].distanceRank == 1) // first closest
				topFloors[0] = _APDatabase[i].APloc.getFloor();
			if(_APDatabase[i].distanceRank == 2) // second closest
				topFloors[1] = _APDatabase[i].APloc.getFloor();
			if(_APDatabase[i].distanceRank == 3) // third closest
				topFloors[2] = _APDatabase[i].APloc.getFloor();
			if(_APDatabase[i].distanceRank == 4) // fourth closest
				topFloors[3] = _APDatabase[i].APloc.getFloor();
			if(_APDatabase[i].distanceRank == 5) // fifth closest
				topFloors[4] = _APDatabase[i].APloc.getFloor();
		}
		// clamp the other floors to within 1 of the closest AP's floor
		for (int i = 1; i < 5; i++)	{
			if (topFloors[i] > (topFloors[0] + 1)) // too far above
				topFloors[i] = topFloors[0] + 1;
			if (topFloors[i] < (topFloors[0]- 1)) // too far below
				topFloors[i] = topFloors[0] - 1;
		}
		// weighted average, closest AP weighs most
		float result = (topFloors[0]*5 + topFloors[1]*4 + topFloors[2]*3 + topFloors[3]*2 + topFloors[4]*1)/15;
		return result; 
	}
	
	
	 // User Setable
	 public synchronized void setRangeDepth(int depth)
	 {
		 // Depth is capped at 15. A negative depth becomes 1, but 0 is kept as 0.
		 if(depth>MAXDEPTH) depth = MAXDEPTH;
		 if(depth<0)depth = 1;
		 _depth = depth;
		 for(int i=0; i<_size;i++)
		 {
			 double temp= _APDatabase[i].range.getMean(_depth);
			 // 1000 marks an AP with no data so it ranks behind APs with real ranges.
			 if(Double.isNaN(temp)) temp= 1000; // No RSSI Data
			 _APDatabase[i].currentAverage = temp;
		 }
		 
		 //Rerank the Database from closest to farther.  1 is closest.
		 for(int i=0; i<_size; i++)
		 {
			 // Pairwise ranking makes ranks a permutation of 1.._size. On equal averages the lower
			 // index ranks closer.
			 _APDatabase[i].distanceRank = 1;
			 for(int j=0; j<i; j++)
			 {
				 if(_APDatabase[i].currentAverage < _APDatabase[j].currentAverage) _APDatabase[j].distanceRank++;   // Another Closer point
		 		 if(_APDatabase[i].currentAverage >= _APDatabase[j].currentAverage) _APDatabase[i].distanceRank++;   // Another farther point
			 }
		 }
		 
	 }
	 
	 public synchronized void loadNextRange(double mRange, int index)
	 {
		 // Refreshing updateTime keeps Age from discarding this AP.
		 _APDatabase[index].updateTime = SystemClock.elapsedRealtime();
		 _APDatabase[index].range.push(mRange);		 
		 double temp = _APDatabase[index].range.getMean(_depth);
		 if(Double.isNaN(temp)) temp= 1000; // No RSSI Data
		 _APDatabase[index].currentAverage = temp;
		 for(int i=0; i<_size;i++) {   // Update Ranking
			 _APDatabase[i].distanceRank = 1;
			 for(int j=0; j<i; j++)  // Update indexRank
			 {
				  // Another Closer point
				 if(_APDatabase[i].currentAverage < _APDatabase[j].currentAverage) _APDatabase[j].distanceRank++;
				  // Another farther point
		 		 if(_APDatabase[i].currentAverage >= _APDatabase[j].currentAverage) _APDatabase[i].distanceRank++;   
			 }
		 }
	 }
	 
	 public double getRange(int index) {
		 int length = _APDatabase[index].range.getLength();
		 // 1001 is above the 1000 no-data marker, so never-ranged APs sort after APs whose data
		 // aged out.
		 if(length == 0) return 1001; // Not set yet..must return number greater than 1000
		 return _APDatabase[index].currentAverage;
	 }

	 public void resetAverages() {
		 double temprange;
		 for (int i=0;i<_size;i++) {
			 // Each AP's stack is cut down to the single value at peek(0), which also becomes its
			 // average. An AP with no ranges keeps its empty stack and its average.
			 if (_APDatabase[i].range.getLength() == 0) continue;
			 temprange = _APDatabase[i].range.peek(0);
			 _APDatabase[i].range.flush();
			 _APDatabase[i].range.push(temprange);
			 _APDatabase[i].currentAverage = temprange;
		 }
		 //Rerank the Database from closest to farther.  1 is closest.
		 for(int i=0; i<_size; i++)
		 {
			 _APDatabase[i].distanceRank = 1;
			 for(int j=0; j<i; j++)
			 {
				 if(_APDatabase[i].currentAverage < _APDatabase[j].currentAverage) _APDatabase[j].distanceRank++;   // Another Closer point
		 		 if(_APDatabase[i].currentAverage >= _APDatabase[j].currentAverage) _APDatabase[i].distanceRank++;   // Another farther point
			 }
		 }
	 }

    public synchronized void setMaxPwrFlr(int flr){_maxPwrFloor = flr;}
    public synchronized int getMaxPwrFloor(){return _maxPwrFloor;}

}
