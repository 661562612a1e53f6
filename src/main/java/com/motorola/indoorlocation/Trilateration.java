package com.motorola.indoorlocation;

// A set of ranges truncated to 2 decimal places
// a set of 3 AP's and their ranges, IDs, etc. will be:
// the output of the trilateration engine
// the input to the positioning engine

public class Trilateration
{
	/**
	 * PositionHi is what getOutPosition returns and PositionLo is what getInPosition returns.
	 */
	private IndoorLocation PositionHi = new IndoorLocation();				// 3D position of the AP with the higher range
	private IndoorLocation PositionLo = new IndoorLocation();				// 3D position of the AP with the lower range
	private Triangle mTriangle 		= new Triangle();						// Vertices of the triangle
	private double alphahi = 0.0;													// Angle between median and PositionHi
	private double alphalo = 0.0;													// Angle between median and PositionLo
	private double RCIn = 0.0;														// Radius of three circles using PositionLo and PositionHi
	private double RCOut = 0.0;													// Radius of three circles using PositionHi and outside point
																					// on median
	private double[] Ranges = new double[3];										// Ranges of the three APs

public double getSeparation()
{
	return PositionHi.distanceTo(PositionLo);
}

public IndoorLocation getAvePosition()
{
	return PositionLo.Average(PositionHi);
}

public IndoorLocation getOutPosition()
{
	return PositionHi;
}

public IndoorLocation getInPosition()
{
	return PositionLo;
}

public Triangle getTriangle()
{
	// Returns the held Triangle itself, not a copy.
	return mTriangle;
}

public double getAlphaHi()
{
	return alphahi;
}

public double getAlphaLo()
{
	return alphalo;
}

public double getAlphaDelta()
{
	// Positive when the Hi angle exceeds the Lo angle.
	return (alphahi - alphalo);
}

public double getRCIn()
{
	return RCIn;
}

public double getRCOut()
{
	return RCOut;
}

public double getRange(int index)
{
	return Ranges[index];
}

public double getMaxRange()
{
	   	// Only three ranges are ever held, so the comparison covers exactly indices 0 to 2.
	   	double result = Ranges[0];
	   	if(Ranges[1]> result) result = Ranges[1];
	   	if(Ranges[2]> result) result = Ranges[2];
	   	return result;
}

public double getMinRange()
{
	   	double result = Ranges[0];
	   	if(Ranges[1]< result) result = Ranges[1];
	   	if(Ranges[2]< result) result = Ranges[2];
	   	return result;
}

public String getResultStr()
{
	String Result;
	// Every value is rounded to two decimals with the default locale's separator.
	Result = "hi: " + String.format("%1.2f", alphahi) + 
			" lo: " + String.format("%1.2f", alphalo) + 
			" d: " + String.format("%1.2f", alphahi-alphalo) + 
			" O: " + String.format("%1.2f", RCOut) + 
			" I: " + String.format("%1.2f", RCIn) + 
			" max: " + String.format("%1.2f", getMaxRange());
	return Result;
}

public void setOutPosition(IndoorLocation mPos)
{
	PositionHi = new IndoorLocation(mPos);
}

public void setTriangle(Triangle mTri)
{
	// Copies the vertices, area and perimeter into the existing triangle, so later changes to mTri
	// are not seen here.
	mTriangle.Copy(mTri);
}

public void setInPosition(IndoorLocation mPos)
{
	PositionLo = new IndoorLocation(mPos);
}

public void setAlphaHi(double mAlpha)
{
	alphahi = mAlpha;
}

public void setAlphaLo(double mAlpha)
{
	alphalo = mAlpha;
}

public void setRCIn(double mRC)
{
	RCIn = mRC;
}

public void setRCOut(double mRC)
{
	RCOut = mRC;
}

public void setRanges(double[] mRanges)
{
	// Only the first three entries are read; mRanges must have at least three.
	Ranges[0] = mRanges[0];
	Ranges[1] = mRanges[1];
	Ranges[2] = mRanges[2];
}

}
