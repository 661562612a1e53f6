package com.motorola.indoorlocation;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

/**
 * Maps a bitmap onto a lat/lon box given by its NW and SE corners, and snaps fixes onto
 * path-coloured pixels.
 */
public class NavMap {
	/**
	 * Simple helper class containing geographic position information
	 */
	public class Position{
		int lat;
		int lon;

		/**
		 * Creates a new position object
		 * 
		 * @param latitudeE6
		 *          latitude in microdegrees
		 * @param longitudeE6
		 *          longitude in microdegrees
		 */
		public Position(int latitudeE6, int longitudeE6){
			lat = latitudeE6;
			lon = longitudeE6;
		}

		/**
		 * Get latitude value
		 * @return latitude in microdegrees
		 */
		public int getLatitudeE6(){
			return lat;
		}

		/**
		 * Get longitude value
		 * @return longitude in microdegrees
		 */
		public int getLongitudeE6(){
			return lon;
		}
	}

	private int _BitmapID = -1; //Bitmap Resource ID
	private Position _NW;
	private Position _SE;	
	private float _PixPerM = 4f;

	/**
	 * Each HSV channel is compared by absolute difference. With tolerances {0, 0.01, 0}, a path
	 * pixel needs hue exactly 180, value exactly 1 and saturation in 0.04-0.06.
	 */
	private static float[] PathHSV = {180, 0.05f, 1};
	private static float[] PathHSVtol = {0, 0.01f, 0};

	private static float[] WallHSV = {0, 0, 0};
	/**
	 * A hue tolerance of 360 accepts any hue, so walls are pixels with saturation up to 0.05 and
	 * value up to 0.85.
	 */
	private static float[] WallHSVtol = {360, 0.05f, 0.85f};

    /**
     * Static, so it is shared by all maps. It holds the last input that landed on an opaque pixel,
     * or the last corrected result.
     */
    private static IndoorLocation LastIndLoc = null;
    private static String TAG = "MapBased";
    
    /**
     * These sizes are all in pixels and are derived from _PixPerM in initScale(). WingLen grows
     * between calls and is reset on reseed.
     */
    private int MINWING;
    private int MAXWING;
    private int RESEED_TH;
	private int Wrate;
	private int TineLen;
	private int TailLen;
	private int WingLen;
	private int TipDeweight;

	
	private NavMap(){
	}

	/**
	 * Creates a new NavMap object
	 * 
	 * @param N
	 *          North latitude in Microdegrees
	 * @param S
	 *          South latitude in Microdegrees
	 * @param E
	 *          East longitude in Microdegrees
	 * @param W
	 *          West longitude in Microdegrees
	 * @param map
	 *          R.drawable id
	 * @param ppMeter
	 *          minimum pixels per meter resolution of the map
	 */
	public NavMap(int N, int S, int E, int W, int map, float ppMeter){
		_NW = new Position(N,W);
		_SE = new Position(S,E);
		_BitmapID = map;
		// The 0.1 floor keeps the divisions by _PixPerM away from zero.
		_PixPerM = Math.max(ppMeter, 0.1f);
		initScale();
	}

	/**
	 * Creates a new NavMap object
	 * @param N
	 *          North latitude in Microdegrees
	 * @param S
	 *          South latitude in Microdegrees
	 * @param E
	 *          East longitude in Microdegrees
	 * @param W
	 *          West longitude in Microdegrees
	 * @param map
	 *          R.drawable id
	 */
	public NavMap(int N, int S, int E, int W, int map){
		_NW = new Position(N,W);
		_SE = new Position(S,E);
		_BitmapID = map;
		initScale();
	}

	/**
	 * Sets the HSV path color and its tolerance
	 * @param hsv The center value of HSV
	 * @param hsvtol The tolerance relative to the center value
	 */
	public static void setPathColor(final float[] hsv, final float[] hsvtol){
		if(hsv==null || hsvtol==null || hsv.length!=3 ||hsvtol.length!=3){
			//Ignore misformatted
			return;
		}
		// The caller's arrays are stored, not copied, and are static. Later edits to them affect
		// every map.
		PathHSV = hsv;
		PathHSVtol = hsvtol;
		Log.d(TAG, "Path color set");
	}

	/**
	 * Sets the HSV wall color and its tolerance
	 * @param hsv The center value of HSV
	 * @param hsvtol The tolerance relative to the center value
	 */
	public static void setWallColor(final float[] hsv, final float[] hsvtol){
		if(hsv==null || hsvtol==null || hsv.length!=3 ||hsvtol.length!=3){
			//Ignore misformatted
			return;
		}
		WallHSV = hsv;
		WallHSVtol = hsvtol;
		Log.d(TAG, "Wall color set");
	}

	/**
	 * Set the defaults of dynamic resize algorithms
	 */
	private void initScale(){
		// At 4 px/m this gives MINWING 16, MAXWING 32, Wrate 4, TineLen 20, RESEED_TH 12, TailLen
		// 8 and TipDeweight 4.
		MINWING = Math.round(_PixPerM*4);
		MAXWING = Math.round(_PixPerM*8);
		// Wrate is a quarter of the gap, so after four empty scans WingLen reaches MAXWING: 16,
		// 20, 24, 28, 32.
		Wrate = Math.round((MAXWING-MINWING)/4f);
		TineLen = Math.round(_PixPerM*5);
		RESEED_TH = Math.round(TineLen*0.6f);
		TailLen = Math.round(_PixPerM*2);
		WingLen = MINWING;
		TipDeweight = Math.round(_PixPerM*1);
	}

	/**
	 * Returns the map bitmap resource ID
	 * @return Resource ID
	 */
	public int getMap(){
		return _BitmapID;
	}

	/**
	 * Returns the central position of this map
	 * @return <Position>
	 */
	public Position getCenter(){
		// Integer midpoint in microdegrees. Sums of two in-range coordinates, at most 360e6, fit
		// in an int.
		return new Position((_NW.getLatitudeE6()+_SE.getLatitudeE6())/2, (_NW.getLongitudeE6()+_SE.getLongitudeE6())/2);
	}

	/**
	 * Returns the North-West (top-left) map bounds
	 * @return <Position>
	 */
	public Position getNW(){
		return _NW;
	}


	/**
	 * Returns the South-East (bottom-right) map bounds
	 * @return <Position>
	 */
	public Position getSE(){
		return _SE;
	}

	/**
	 * Determines if a color falls within the active wall parameters
	 * @param color ARGB format color
	 * @return True if within limits
	 */
	private boolean isWall(int color){
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		for(int i=0;i<hsv.length;i++){
			// Hue is compared linearly, so 359 and 1 are treated as 358 apart.
			if(Math.abs(hsv[i]-WallHSV[i])>WallHSVtol[i]){
				return false;
			}
		}
		return true;
	}

	/**
	 * Determines if a color falls within the active path parameters
	 * @param color ARGB format color
	 * @return True if within limits
	 */
	private boolean isPath(int color){
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		for(int i=0;i<hsv.length;i++){
			if(Math.abs(hsv[i]-PathHSV[i])>PathHSVtol[i]){
				return false;
			}
		}
		return true;
	}

	/**
	 * Snaps a location onto the nearest path pixel of the map, scanning sideways
	 * from the bearing and then forward along it.
	 */
	public IndoorLocation correctPosition(final IndoorLocation loc, final Bitmap map){
		boolean outside = false;
		int[] x=new int[4];
		int[] y=new int[4];

		// Convert to microdegrees to match the bound positions.
		int locx = (int)Math.round(loc.getLongitude()*1E6);
		int locy = (int)Math.round(loc.getLatitude()*1E6);

		//Position to pixel conversion
		final float height = map.getHeight();
		final float width = map.getWidth();

		//Determine percent across map
		float PercentEast = (float) (locx-_NW.getLongitudeE6())/Math.abs((_SE.getLongitudeE6()-_NW.getLongitudeE6()));
		float PercentSouth = (float) (_NW.getLatitudeE6()-locy)/Math.abs(_NW.getLatitudeE6()-_SE.getLatitudeE6());

		//Force limits
		if(PercentEast > 1)
			PercentEast = 1;
		if(PercentSouth > 1)
			PercentSouth = 1;
		if(PercentEast < 0)
			PercentEast = 0;
		if(PercentSouth < 0)
			PercentSouth = 0;

		//Apply to pixels
		int X = Math.round(width*PercentEast);
		int Y = Math.round(height*PercentSouth);
		int OrigX = X;
		int OrigY = Y;
		
		//Don't do anything if off the map
		if( X <= 0 || X >= width || Y <= 0 || Y >= height) {
			Log.d(TAG, "correctPosition(): off the map!");
			if (LastIndLoc != null){
				LastIndLoc.setCorrected(true);
				return LastIndLoc;
			} else {
				return loc;
			}
		}
		
		//Check point is not transparent for external areas
		
		if ((map.getPixel(X, Y) >> 24) == 0){
			outside = true;
			if (LastIndLoc == null){
				return loc;
			}
		} else { 
			LastIndLoc = new IndoorLocation(loc);
		}

		//Path found? Do nothing.
		if( isPath( map.getPixel(X, Y) ) ) {
			return loc;
		}

		//Find the quadrant of the primary bearing from 0 (North) to 360
		int quadrant = 0;
		double temp_ang = loc.getBearing();
		while(temp_ang > 90){
			temp_ang-=90;
			quadrant++;
		}
		double ang_rad = Math.toRadians(temp_ang);

		//Generic vector
		int mirror=-1;
		int stepsize=1;
		double[] fxdelta = new double[TineLen];
		double[] fydelta = new double[TineLen];
		for(int r=0; r<TineLen; r++){
			switch( quadrant ){
			case 0:
				fydelta[r] = mirror*r*Math.cos(ang_rad);
				fxdelta[r] = r*Math.sin(ang_rad);
				break;
				
			case 1:
				fydelta[r] = (-1*mirror)*r*Math.sin(ang_rad);
				fxdelta[r] = r*Math.cos(ang_rad);
				break;
				
			case 2:
				fydelta[r] = (-1*mirror)*r*Math.cos(ang_rad);
				fxdelta[r] = -1*r*Math.sin(ang_rad);
				break;
				
			case 3:
				fydelta[r] = mirror*r*Math.sin(ang_rad);
				fxdelta[r] = -1*r*Math.cos(ang_rad);
				break;
				
			default:
				Log.e(TAG, "Quad error");
				break;
			}
		}
		
		
		// Indexed by sideways offset r. Index 0 is never filled.
		int[] rightcnt = new int[WingLen];
		int[] leftcnt = new int[WingLen];
				
		int maxcnt=0;
		int maxidx=0;
		int fwdidx = TineLen;
		int tempX = X;
		int tempY = Y;
		
		//Scan for the correct deviation
			for(int r=1; r<WingLen; r+=stepsize){
				//RIGHT------------------------------------------------
				int right = -1;
				int left = -1;
				double ydel, xdel;
				//Create vectors 
				switch( quadrant ){
				case 0:
					ydel = mirror*r*Math.sin(ang_rad);
					xdel = r*Math.cos(ang_rad);
					x[1] = (int)(X+xdel);
					y[1] = (int)(Y-ydel);
					x[3] = (int)(X-xdel);
					y[3] = (int)(Y+ydel);
					right=1;
					left=3;
					break;
					
				case 1:
					ydel = mirror*r*Math.cos(ang_rad);
					xdel = r*Math.sin(ang_rad);
					x[0] = (int)(X+xdel);
					y[0] = (int)(Y+ydel);
					x[2] = (int)(X-xdel);
					y[2] = (int)(Y-ydel);
					right=2;
					left=0;
					break;
					
				case 2:
					ydel = mirror*r*Math.sin(ang_rad);
					xdel = r*Math.cos(ang_rad);
					x[1] = (int)(X+xdel);
					y[1] = (int)(Y-ydel);
					x[3] = (int)(X-xdel);
					y[3] = (int)(Y+ydel);
					right=3;
					left=1;
					break;
					
				case 3:
					ydel = mirror*r*Math.cos(ang_rad);
					xdel = r*Math.sin(ang_rad);
					x[0] = (int)(X+xdel);
					y[0] = (int)(Y+ydel);
					x[2] = (int)(X-xdel);
					y[2] = (int)(Y-ydel);
					right=0;
					left=2;
					break;
					
				default:
					System.out.println("Quad error");
					return loc;
				}

				//Perpendicular scan
				int pix;
				// Counts the first run of path pixels along the tine. Off-map points are skipped;
				// a wall ends the scan before a run only when inside the building, and any
				// non-path pixel ends a run.
				for(int i=0; i<TineLen; i++){
					int fx = (int)Math.round(x[right]+fxdelta[i]);
					int fy = (int)Math.round(y[right]+fydelta[i]);
					if( fx<=0 || fx >= width || fy<=0 || fy>=height ) {
						continue;
					}
					pix = map.getPixel( fx, fy);
					if( isPath( pix ) ){
						rightcnt[r]++;
					} else {
						if( rightcnt[r]>0 || (!outside && isWall( pix))) {
							break;
						}
						continue;
					}

				}

				//LEFT-----------------------------------------------------)
				for(int i=0; i<TineLen; i++){
					int fx = (int)Math.round(x[left]+fxdelta[i]);
					int fy = (int)Math.round(y[left]+fydelta[i]);
					if( fx<=0 || fx >= width || fy<=0 || fy>=height ){
						continue;
					}
					pix = map.getPixel( fx, fy);
					if( isPath( pix ) ){
						leftcnt[r]++;
					} else {
						if( leftcnt[r]>0 || (!outside && isWall( pix))) {
							break;
						}
						continue;
					}
				
				}
				

				//Apply max count weight
				int cntwgt = (int)((r*TipDeweight)/WingLen + 0.5);

				//If over threshold, note the direction with the max
				if( rightcnt[r]-cntwgt > maxcnt){
					maxcnt = rightcnt[r];
					maxidx=r;
					tempX = x[right];
					tempY = y[right];
				}

				if( leftcnt[r]-cntwgt > maxcnt){
					maxcnt = leftcnt[r];
					maxidx=r;
					tempX = x[left];
					tempY = y[left];
				}

			}

			//Not a single full point check along the edge scan? expand wing length
				if(maxcnt==0){
					WingLen = (WingLen<MAXWING ? WingLen+Wrate : MAXWING);
					if (outside && LastIndLoc != null ){
						LastIndLoc.setAccuracy(WingLen/_PixPerM);
						LastIndLoc.setCorrected(true);
						return LastIndLoc;
					} else {
						loc.setAccuracy(WingLen/_PixPerM);
						return loc;
					}
				}

		//Overwrite position based on new coordinates
			for(int i=0; i<TineLen; i++){
				int fx = (int)Math.round(tempX+fxdelta[i]);
				int fy = (int)Math.round(tempY+fydelta[i]);
				if( fx<=0 || fx >= width || fy<=0 || fy>=height ){
					continue;
				}
				if( isPath( map.getPixel( fx, fy) ) ){
					X = fx;
					Y = fy;
					fwdidx = i;
					break;
				}
			}


		//Convert back to location information
		PercentEast = X/width;
		PercentSouth = Y/height;

		//Get map boundaries
		float West = _NW.getLongitudeE6();
		float North = _NW.getLatitudeE6();
		float dEW = _SE.getLongitudeE6()-_NW.getLongitudeE6();
		float dNS = _NW.getLatitudeE6()-_SE.getLatitudeE6();

		//Create adjusted record
	    IndoorLocation result = new IndoorLocation();
		result.setLongitude(((West+(dEW*PercentEast))/1E6f));
		result.setLatitude((North-(dNS*PercentSouth))/1E6f);
		// Sideways plus forward pixels over px/m, e.g. 6 + 3 px at 4 px/m gives 2.25 m.
		result.setAccuracy((float)(maxidx+fwdidx)/_PixPerM);

		//If enough data is found, reseed and take a check point for later down-count
		if( maxcnt > RESEED_TH ){
			//Find if an actual turn
			boolean reseed = true;
			if( maxidx > MINWING ){
				//Check behind for a polarity hit. If then do not reseed on this one
				for( int i=0; i<TailLen; i++ ){
					int fx = (int)Math.round( OrigX - fxdelta[i]);
					int fy = (int)Math.round( OrigY - fydelta[i]);
					if( fx<=0 || fx >= width || fy<=0 || fy>=height ){
						continue;
					}
					int pix = map.getPixel( fx, fy);
					if( isPath( pix ) ){
						reseed=false;
						break;
					}
				}
			} 
			if( reseed ){
				WingLen = MINWING;
				result.setCorrected(true);
			}
		}
		// Replaced even when no reseed happened.
		LastIndLoc = result;
		return result;
	}


}
