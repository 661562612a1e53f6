/*
 * Filters ECEF positions in a flat local frame fixed at a reference latitude and longitude at zero
 * altitude. Each measurement is rotated into east, north and up, the up value is dropped, and the
 * base filter handles the east-north pair. Results are converted back to ECEF with up set to 0, so
 * every output lies on the reference tangent plane.
 */
package com.motorola.indoorlocation.kalman;

import com.motorola.indoorlocation.jama.Matrix;

	public class KalmanFilter2D extends KalmanFilter {
		double latRad;
		double lonRad;
		double[] ecefRef;
		Matrix ecef2enuRotation;
 		/**
 		 * @param latRad reference latitude in radians
 		 * @param lonRad reference longitude in radians
 		 */
		public KalmanFilter2D(double latRad, double lonRad) {
			super();
			this.latRad = latRad;
			this.lonRad = lonRad;
			ecefRef = Coordinates.gd2ecef(latRad, lonRad, 0);
			ecef2enuRotation = Rotation.ecef2enuRotationMatrix(latRad, lonRad);
		}
		
		public Matrix add(Matrix z) {
			if (z.getColumnDimension() != 1)
				throw new IllegalArgumentException("z must be a column vector");
			Matrix v3d = new Matrix(Coordinates.ecef2lv(z.get(0, 0), z.get(1, 0), z.get(2, 0),
					ecefRef, ecef2enuRotation), 3);
			Matrix v2d = v3d.getMatrix(0, 1, 0, 0).colVector();
			return lv2ecef(super.add(v2d));			
		}
		
		public Matrix add(double[] ecef) {
			return add(new Matrix(ecef, 3));
		}
		
		public Matrix get() {
			return (super.get() == null) ? null : lv2ecef(super.get());
		}
		
		private Matrix lv2ecef(Matrix v2d) {
			double[] ecef = Coordinates.lv2ecef(v2d.get(0, 0), v2d.get(1, 0), 0,
					ecefRef, ecef2enuRotation);
			return new Matrix(ecef, 3);
		}
	}
