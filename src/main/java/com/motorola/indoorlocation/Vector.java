package com.motorola.indoorlocation;

import android.util.Log;

/**
 * 3-element Cartesian vector
 */

public class Vector
{
	public double _x; /** X element */
	public double _y; /** Y element */
	public double _z; /** Z element */
	public long _time;

	/**
	 * Copy constructor
	 * 
	 * @param v
	 *            Vector - the vector to copy
	 */
	public Vector(Vector v)
	{
		_x = v._x;
		_y = v._y;
		_z = v._z;
		// The timestamp is set to now, not copied from v; Interp relies on _time, so copies are
		// stamped with their creation time.
		_time = System.currentTimeMillis();
	}

	/**
	 * Constructor
	 * 
	 * @param x
	 *            double - x element of the vector
	 * 
	 * @param y
	 *            double - y element of the vector
	 * 
	 * @param z
	 *            double - z element of the vector
	 */
	public Vector(double x, double y, double z)
	{
		_x = x;
		_y = y;
		_z = z;
		_time = System.currentTimeMillis();
	}

	/**
	 * Constructor
	 * 
	 * @param array
	 *            double[] - x, y and z elements of the vector
	 */
	public Vector(double[] array)
	{
		_x = array[0];
		_y = array[1];
		_z = array[2];
		_time = System.currentTimeMillis();
	}

	/**
	 * Constructor
	 * 
	 * @param array
	 *            float[] - x, y and z elements of the vector
	 */
	public Vector(float[] array)
	{
		_x = array[0];
		_y = array[1];
		_z = array[2];
		_time = System.currentTimeMillis();
	}

	/**
	 * Constructor
	 */
	public Vector()
	{
		_x = 0.0f;
		_y = 0.0f;
		_z = 0.0f;
		_time = System.currentTimeMillis();
	}

	public void Copy(Vector in)
	{
		_x = in._x;
		_y = in._y;
		_z = in._z;
		// Copy also restamps _time to now, unlike set, which leaves _time unchanged.
		_time = System.currentTimeMillis();
	}

	/**
	 * Sets the elements of the vector
	 * 
	 * @param x
	 *            double - x element of the vector
	 * 
	 * @param y
	 *            double - y element of the vector
	 * 
	 * @param z
	 *            double - z element of the vector
	 */
	public void set(double x, double y, double z)
	{
		_x = x;
		_y = y;
		_z = z;
	}

	/**
	 * Gets dot product of two vectors
	 * 
	 * @param other
	 *            Vector - The other vector to be used in the dot product
	 * 
	 * @return The dot product between vector A and vector B
	 */
	public double Dot(Vector other)
	{
		double result;
		result = other._x * _x + other._y * _y + other._z * _z;
		return result;
	}

	/**
	 * Get vector magnitude
	 * 
	 * @return The magnitude of the vector
	 */
	public double Magnitude()
	{
		return Math.sqrt(_x * _x + _y * _y + _z * _z);
	}

	/**
	 * Get magnitude of xy portion of vector
	 * 
	 * @return The magnitude of the two element vector
	 */
	public double XYMag()
	{
		return Math.sqrt(_x * _x + _y * _y);
	}

	/**
	 * Performs cross product on vector
	 * 
	 * @param other
	 *            Vector-The other vector to be used in the cross product
	 * 
	 * @return The new vector
	 */
	public Vector Cross(Vector other)
	{
		Vector result = new Vector();
		result._x = _y * other._z - _z * other._y;
		result._y = _z * other._x - _x * other._z;
		result._z = _x * other._y - _y * other._x;
		return result;
	}

	/**
	 * Divides vector by scalar
	 * 
	 * @param scalar
	 *            double The scalar by which to divide the vector
	 */
	public void Divide(double scalar)
	{
		_x /= scalar;
		_y /= scalar;
		_z /= scalar;
	}

	/**
	 * Multiplies vector by scalar
	 * 
	 * @param scalar
	 *            double The scalar by which to multiply the vector
	 */
	public void Multiply(double scalar)
	{
		_x *= scalar;
		_y *= scalar;
		_z *= scalar;
	}

	/**
	 * Subtracts a vector from another vector
	 * 
	 * @param other
	 *            Vector - The vector to subtract from this vector
	 */
	public void Minus(Vector other)
	{
		_x -= other._x;
		_y -= other._y;
		_z -= other._z;
	}

	/**
	 * Adds a vector to this vector
	 * 
	 * @param other
	 *            Vector - The vector to add to this vector
	 */
	public void Plus(Vector other)
	{
		_x += other._x;
		_y += other._y;
		_z += other._z;
	}

	/**
	 * Normalize the vector
	 */
	public void Normalize()
	{
		double m = Magnitude();
		// A zero-length vector is left unchanged instead of dividing by zero.
		if (Math.abs(m) > Double.MIN_VALUE)
		{
			_x /= m;
			_y /= m;
			_z /= m;
		}
	}

	/**
	 * Averages the first num vectors, scaling the averaged direction
	 * to the average magnitude
	 * 
	 * @param Varray
	 *            Vector[] - An array of vectors with which to perform
	 *            the average
	 * 
	 * @param num
	 *            int - The number of vectors to average
	 */
	public void Average1(Vector[] Varray, int num) {

		double Magnitude = 0.0;
		double x = 0.0;
		double y = 0.0;
		double z = 0.0;
		for (int i = 0; i < num; i++){
			Magnitude += Varray[i].Magnitude();
			x += Varray[i]._x;
			y += Varray[i]._y;
			z += Varray[i]._z;
		}
		// num must be at least 1; with 0 the divisions yield NaN.
		Magnitude /= num;
		x /= num;y /= num;z /= num;
		// Keeps the mean direction but the mean magnitude. For (1,0,0) and (0,1,0) the result is
		// about (0.707, 0.707, 0), length 1 rather than 0.707. If the vectors cancel, the result
		// stays zero.
		Vector temp = new Vector(x,y,z);
		temp.Normalize();
		temp.Multiply(Magnitude);
		// The result takes the current time, not the inputs' times.
		this.Copy(temp);
	}

	/**
	 * Averages the x, y and z components of the first num vectors
	 * 
	 * @param Varray
	 *            Vector[] - An array of vectors with which to perform
	 *            the average
	 * 
	 * @param num
	 *            int - The number of vectors to average
	 */
	public void Average2(Vector[] Varray, int num) {

		double x = 0.0;
		double y = 0.0;
		double z = 0.0;
		for (int i = 0; i < num; i++){
			x += Varray[i]._x;
			y += Varray[i]._y;
			z += Varray[i]._z;
		}
		x /= num;y /= num;z /= num;
		Vector temp = new Vector(x,y,z);
		this.Copy(temp);
	}

	/**
	 * Returns a float array
	 * 
	 * @return The float array
	 */
	public float[] getArray()
	{
		float[] result = new float[3];
		// Narrowing to float drops precision beyond about seven significant digits.
		result[0] = (float) _x;
		result[1] = (float) _y;
		result[2] = (float) _z;
		return result;
	}

	/**
	 * Returns the angle between two vectors
	 * 
	 * @param in
	 *            Vector - The other vector
	 * 
	 * @return The angle
	 */
	public double AngleBetween(Vector in)
	{
		Vector first  = new Vector(this);
		Vector second = new Vector(in);
		first.Normalize();
		second.Normalize();
		double dot = first.Dot(second); // Normalized vectors
		// Rounding can push a dot product of unit vectors slightly past ±1, where acos returns
		// NaN.
		if(dot>=1.0) dot=1.0;
		if(dot<=-1.0) dot=-1.0;
		return Math.acos(dot);
	}

	/**
	 * Rotates the vector about another vector by a specified angle
	 * 
	 * @param RotAxis
	 *            Vector - The vector about which to rotate
	 * 
	 * @param Rot
	 *            double - The angle through which to rotate
	 * 
	 * @return The resulting vector
	 */
	public Vector Rotate(Vector RotAxis, double Rot)
	{
		// Rodrigues's formula
		Vector result = new Vector();
		// Rodrigues's formula expects RotAxis to be unit length; this method does not normalize
		// it.
		Vector c1 = RotAxis.Cross(this);
		double d1 = RotAxis.Dot(this);

		result._x = _x * Math.cos(Rot) + c1._x * Math.sin(Rot) + RotAxis._x * d1 * (1.0 - Math.cos(Rot));
		result._y = _y * Math.cos(Rot) + c1._y * Math.sin(Rot) + RotAxis._y * d1 * (1.0 - Math.cos(Rot));
		result._z = _z * Math.cos(Rot) + c1._z * Math.sin(Rot) + RotAxis._z * d1 * (1.0 - Math.cos(Rot));

		return result;
	}

	/**
	 * Interpolates between two vectors based on current timestamp
	 * 
	 * @param SV
	 *            Vector[] - An array of vectors to be used for interpolation
	 * 
	 * @param count
	 *            int - The number of elements in SV
	 * 
	 * @return The resulting vector
	 */

	public Vector Interp(Vector[] SV, int count)
	{
		Vector result = new Vector();
		long newt =0;
		// SV[0] is read before count is checked, so SV needs at least one element even when count
		// is 0.
		long oldt = SV[0]._time;
		if (count == 0)
		{
			return result;
		}

		if (count == 1)
		{
			result.Copy(SV[0]);
			return result;
		}

		// this._time is the query time; times outside the samples clamp to the first or last
		// vector.
		if (this._time <= SV[0]._time)
		{
			result.Copy(SV[0]);
			return result;
		}
		else if (this._time >= SV[count-1]._time)
		{
			result.Copy(SV[count-1]);
			return result;
		}
		else
		{
			int i = 1;
			SV[0].Normalize();
			for (i = 1;i < count; i++)
			{
				// Normalizes the caller's vectors in place, from the first up to and including the
				// first one later than the query time.
				SV[i].Normalize();

				newt = SV[i]._time;
				if (this._time < newt)
				{
					break;
				}
				oldt = newt;
			}

			// Fraction of the way from oldt to newt, e.g. oldt 1000, newt 1400, query 1100 gives
			// 0.25.
			double RotFrac = (this._time-oldt)/((double)(newt - oldt));
			Log.d("VECTOR","fraction: " + RotFrac);
			Vector RotAxis = new Vector(SV[i-1].Cross(SV[i]));
			RotAxis.Normalize();
			double TotRot = SV[i-1].AngleBetween(SV[i]);
			TotRot = TotRot * RotFrac;   // Times fraction
			Log.d("VECTOR","InterpRot: " + TotRot);
			// Rotates the earlier sample toward the later one by that fraction of the angle
			// between them.
			result.Copy(SV[i-1].Rotate(RotAxis, TotRot));
			Log.d("VECTOR","1 2 I:" + SV[i-1].toString() + SV[i].toString() + result.toString());
			return result;
		}
	}

	/**
	 * Makes the vector prettier to print to a string 
	 * 
	 * @return the pretty string
	 */

	@Override
	public String toString()
	{
		return "[" + _x + " " + _y + " " + _z + "]";
	}
}
