/*
 * Smooths a stream of two-element column measurements with an identity state model. The first add
 * only stores a copy of the measurement. Each later add uses the previous estimate as the prior,
 * forms the gain K = P(P+R)^-1 with P grown by Q, moves the estimate toward the measurement, and
 * shrinks P.
 */
package com.motorola.indoorlocation.kalman;

import com.motorola.indoorlocation.jama.Matrix;

	public class KalmanFilter {
		private Matrix Q; // Process Noise Covariance Matrix
		private Matrix R; // Measurement Noise Covariance Matrix

		// Private members for calc
		private Matrix Pprev;
		private Matrix xhat_prev;
		private Matrix xhat_apriori;
		 
		public KalmanFilter() {
			Q = new Matrix(new double[]{1, 1});
			R = new Matrix(new double[]{9, 9});
			Pprev = new Matrix(new double[]{2500, 2500});
			xhat_prev = null;
			xhat_apriori = new Matrix(2, 1);
		}		
		public Matrix get() {
			return xhat_prev;
		}
		public Matrix add(Matrix z) {
			if (z.getColumnDimension() != 1)
				throw new IllegalArgumentException("z must be a column vector");
			if (xhat_prev == null) {
				xhat_prev = z.copy();
				return xhat_prev.copy();
			}			
			
			// Apriori estimate
			xhat_apriori.setMatrix(xhat_prev);
			Matrix Papriori = Pprev.plus(Q);
			// Posteriori estimate
			Matrix K = Papriori.times(Papriori.plus(R).inverse());
			Matrix xhat = xhat_apriori.plus(K.times(z.minus(xhat_apriori)));
			
			// Without this update P only grows by Q, so K would keep rising toward the identity.
			Pprev = Matrix.eye(2).minus(K).times(Papriori);
			xhat_prev.setMatrix(xhat);
			
			return xhat;
		}
		
	}
