package com.motorola.indoorlocation.jama;

/**
 * The project's name for Jama's Matrix (gov.nist.math:jama). Arithmetic returns this type, and
 * the diagonal, identity and vector forms that the Kalman filters and coordinate conversions use
 * are added.
 */
public class Matrix extends Jama.Matrix {

	/**
	 * Square matrix with the given values on its diagonal and zeros elsewhere.
	 */
	public Matrix(double[] diagonal) {
		super(diagonal.length, diagonal.length);
		for (int i = 0; i < diagonal.length; i++) {
			set(i, i, diagonal[i]);
		}
	}

	/**
	 * Column-packed values in m rows, as in Jama; a 3-value array with m 3 is a column vector.
	 */
	public Matrix(double[] vals, int m) {
		super(vals, m);
	}

	public Matrix(int m, int n) {
		super(m, n);
	}

	private Matrix(Jama.Matrix A) {
		super(A.getArray());
	}

	public static Matrix eye(int n) {
		return new Matrix(Jama.Matrix.identity(n, n));
	}

	public Matrix copy() {
		return new Matrix(super.copy());
	}

	public Matrix plus(Jama.Matrix B) {
		return new Matrix(super.plus(B));
	}

	public Matrix minus(Jama.Matrix B) {
		return new Matrix(super.minus(B));
	}

	public Matrix times(Jama.Matrix B) {
		return new Matrix(super.times(B));
	}

	public Matrix inverse() {
		return new Matrix(super.inverse());
	}

	public Matrix transpose() {
		return new Matrix(super.transpose());
	}

	public Matrix getMatrix(int i0, int i1, int j0, int j1) {
		return new Matrix(super.getMatrix(i0, i1, j0, j1));
	}

	/**
	 * Copies the values of B, which must have the same dimensions, into this matrix.
	 */
	public void setMatrix(Jama.Matrix B) {
		setMatrix(0, getRowDimension() - 1, 0, getColumnDimension() - 1, B);
	}

	/**
	 * All values in one row, 1 x n, read row by row.
	 */
	public Matrix rowVector() {
		return new Matrix(getRowPackedCopy(), 1);
	}

	/**
	 * All values in one column, n x 1, read column by column.
	 */
	public Matrix colVector() {
		double[] vals = getColumnPackedCopy();
		return new Matrix(vals, vals.length);
	}
}
