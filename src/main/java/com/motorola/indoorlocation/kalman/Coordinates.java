package com.motorola.indoorlocation.kalman;

import static java.lang.Math.atan2;
import static java.lang.Math.cos;
import static java.lang.Math.pow;
import static java.lang.Math.sin;
import static java.lang.Math.sqrt;

import com.motorola.indoorlocation.jama.Matrix;

	/**
	 * Static conversions between WGS84 geodetic, ECEF and local east-north-up frames; angles in
	 * radians, lengths in meters.
	 */
	public class Coordinates {
		public static final double WGS84_a = 6378137;
		public static final double WGS84_b = 6356752.3142;
		/**
		 * First eccentricity squared, equal to 1 - (b/a)^2.
		 */
		public static final double WGS84_e2 = 0.00669437999014;

		/**
		 * @param latRad in radians
		 * @param lonRad in radians
		 * @param alt in meters
		 * @return ecef coordinates {@code [x,y,z]} in meters
		 */
		public static double[] gd2ecef(double latRad, double lonRad, double alt){
			double a2 = WGS84_a*WGS84_a; // a^2
			double b2 = WGS84_b*WGS84_b; // b^2
						
			// Prime vertical radius of curvature: a at the equator and a^2/b at the poles.
			double est = a2/sqrt(a2*pow(cos(latRad),2)+b2*pow(sin(latRad),2)); // Est

			double x = (est+alt)*cos(latRad)*cos(lonRad);
			double y = (est+alt)*cos(latRad)*sin(lonRad);
			// 0.996647189328169 is the ratio b/a
			double z = (pow(0.996647189328169,2) * est + alt)*sin(latRad);
			
			return new double[]{x,y,z};			
		}

		/**
		 * @param ecef coordinates {@code [x,y,z]} in meters
		 * @return gd coordinates {@code [latRad, lonRad, alt]} in radians and meters
		 */
		public static double[] ecef2gd(double x, double y, double z) {
			double e4 = 4.4814723452386825e-5; // e^4
			double a0 = -e4;
			double a1 = a0 + a0;
			double aa2 = WGS84_a*WGS84_a;
			double temp1 = 1-WGS84_e2;
			double temp2 = WGS84_e2/temp1;
			double temp3 = x*x + y*y;
			double b = temp3/aa2;
			double c = z*z/aa2;
			double a4 = c*temp1;
			double a2 = b + a4 - e4;
			double a3 = a4 + a4;
			
			// Newton iteration on a4*q^4 + a3*q^3 + a2*q^2 + a1*q + a0 = 0
			double q = temp2;
			// Fixed five Newton steps with no convergence test. The start value e2/(1-e2) is the q
			// for which alt below comes out 0, a point on the ellipsoid.
			for (int kk=0; kk<5; kk++) {
				q = q - ((((a4*q + a3)*q + a2)*q + a1)*q + a0) / (((4*a4*q + 3*a3)*q + 2*a2)*q + a1);
			}
			
			double temp4 = 1 + q;
			double alt = (1-q/temp2)*WGS84_a*sqrt(c + b/(temp4*temp4));
			double lat = atan2(temp4*z, sqrt(temp3));
			// atan2 keeps longitude in (-pi, pi]; on the polar axis (x = y = 0) it yields 0.
			double lon = atan2(y, x);
			
			return new double[]{lat,lon,alt};
						
		}

		/**
		 * @param x in meters in ECEF coordinates
		 * @param y in meters in ECEF coordinates
		 * @param z in meters in ECEF coordinates
		 * @param latRad latRef in radians
		 * @param lonRad lonRef in radians
		 * @return enu coordinates {@code [e,n,u]} in meters
		 */
		public static double[] ecef2enu(double x, double y, double z, double latRad, double lonRad){
			double[] enu = new double[3];
			
			double slat = sin(latRad);
			double clat = cos(latRad);
			double slon = sin(lonRad);
			double clon = cos(lonRad);
			
			// Rotation only: no reference point is subtracted, so pass an ECEF difference vector.
			// ecef2lv does the translation.
			enu[0] = -slon * x + clon * y;
			double temp = clon * x + slon * y;
			enu[1] = -slat * temp + clat * z;
			enu[2] = clat * temp + slat * z;
			return enu;			
		}

		/**
		 * @param e east in meters (enu coordinates)
		 * @param n north in meters (enu coordinates)
		 * @param u up in meters (enu coordinates)
		 * @param latRad latRef in radians
		 * @param lonRad lonRef in radians
		 * @return ecef coordinates {@code [x,y,z]} in meters
		 * */
		public static double[] enu2ecef(double e, double n, double u, double latRad, double lonRad){
			double[] ecef = new double[3];

			double slat = sin(latRad);
			double clat = cos(latRad);
			double slon = sin(lonRad);
			double clon = cos(lonRad);

			// Inverse of the ecef2enu rotation; like it, this adds no reference point back.
			double temp = -slat * n + clat * u;

			ecef[0] = -slon * e + clon * temp;
			ecef[1] = clon * e + slon * temp;
			ecef[2] = clat * n + slat * u;

			return ecef;
		}
		/**
		 * @param x coordinate in ECEF to convert to ENU
		 * @param y coordinate in ECEF to convert to ENU
		 * @param z coordinate in ECEF to convert to ENU
		 * @param ecefRef {@code [x,y,z]} reference location in ECEF coordinates in meters
		 * @param ecef2enuRotation Rotation matrix returned from ecef2enuRotationMatrix(latRef, lonRef)
		 * @return enu coordinates {@code [e,n,u]} in meters
		 */
		public static double[] ecef2lv(double x, double y, double z, double[] ecefRef, Matrix ecef2enuRotation){
			// ecefRef needs at least three values and the rotation must be 3x3. The offset from
			// the reference is what gets rotated.
			Matrix P = new Matrix(new double[]{x-ecefRef[0], y-ecefRef[1], z-ecefRef[2]}, 3);
			double[][] res = ecef2enuRotation.times(P).getArray();
			return new double[]{res[0][0], res[1][0], res[2][0]};					
		}
		/**
		 * @param latRad reference latitude in radians
		 * @param lonRad reference longitude in radians
		 * @param alt reference altitude in meters
		 */
		public static double[] ecef2lv(double x, double y, double z, double latRad, double lonRad, double alt){
			// Reference and rotation are rebuilt on every call. For many conversions around one
			// point, compute them once and use the other overload, as KalmanFilter2D does.
			double[] ecefRef = gd2ecef(latRad, lonRad, alt);
			Matrix M = Rotation.ecef2enuRotationMatrix(latRad, lonRad);
			
			return ecef2lv(x, y, z, ecefRef, M);
		}
		
		
		/**
		 * @param e coordinate in ENU to convert to ECEF
		 * @param n coordinate in ENU to convert to ECEF
		 * @param u coordinate in ENU to convert to ECEF
		 * @param ecefRef {@code [x,y,z]} reference location in ECEF in meters
		 * @param ecef2enuRotation rotation matrix returned from ecef2enuRotationMatrix
		 * @return ecef coordinates {@code [x,y,z]} in meters
		 */
		public static double[] lv2ecef(double e, double n, double u, double[] ecefRef, Matrix ecef2enuRotation){
			Matrix P = new Matrix(new double[]{e, n, u}, 3);
			// The rotation is orthonormal, so its transpose is its inverse; the reference is added
			// after rotating back.
			double[][] res = ecef2enuRotation.transpose().times(P).getArray();
			return new double[]{res[0][0] + ecefRef[0], res[1][0] + ecefRef[1], res[2][0] + ecefRef[2]};			
		}
		/**
		 * @param e  coordinate in ENU to convert to ECEF
		 * @param n coordinate in ENU to convert to ECEF
		 * @param u coordinate in ENU to convert to ECEF
		 * @param latRad reference latitude in radians
		 * @param lonRad reference longitude in radians
		 * @param alt reference altitude in meters
		 */
		public static double[] lv2ecef(double e, double n, double u, double latRad, double lonRad, double alt){
			double[] ecefRef = gd2ecef(latRad, lonRad, alt);
			Matrix M = Rotation.ecef2enuRotationMatrix(latRad, lonRad);
			
			return lv2ecef(e, n, u, ecefRef, M);
		}
	}
