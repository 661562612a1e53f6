package com.motorola.indoorlocation.kalman;

import static java.lang.Math.cos;
import static java.lang.Math.sin;

import com.motorola.indoorlocation.jama.Matrix;

	/**
	 * Rotation from ECEF to the local east-north-up frame at a reference point.
	 */
	public class Rotation {
		/**
		 * @param latRad reference latitude in radians
		 * @param lonRad reference longitude in radians
		 * @return 3x3 matrix whose rows are the east, north and up axes, as in Coordinates.ecef2enu
		 */
		public static Matrix ecef2enuRotationMatrix(double latRad, double lonRad) {
			double slat = sin(latRad);
			double clat = cos(latRad);
			double slon = sin(lonRad);
			double clon = cos(lonRad);

			// Column-packed: each group of three is one column of the rows
			// e = [-slon, clon, 0], n = [-slat*clon, -slat*slon, clat], u = [clat*clon, clat*slon, slat].
			return new Matrix(new double[]{
					-slon, -slat * clon, clat * clon,
					clon, -slat * slon, clat * slon,
					0, clat, slat}, 3);
		}
	}
