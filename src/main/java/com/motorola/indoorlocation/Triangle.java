/*
 * Holds three vertices and derives area, perimeter, a shape-quality ratio, a centroid and a
 * point-inside test from them. Area and Perimeter recompute on each call and store the result in
 * _area and _perimeter, which start at -1. Quality reuses _area only when it is positive. The
 * centroid comes back as an IndoorLocation with x as longitude and y as latitude.
 */
package com.motorola.indoorlocation;

/** Properties and methods for a "Triangle" of x and y points
 *
 */
public class Triangle
{
	
	private double _x1, _x2, _x3;
	private double _y1, _y2, _y3;
	private double _area, _perimeter;
	
	public Triangle(double[] x,double[] y) 
	{
		_x1 = x[0]; _x2 = x[1]; _x3 = x[2];
		_y1 = y[0]; _y2 = y[1]; _y3 = y[2];
		_area=-1;
		_perimeter=-1;
	}
	
	public Triangle(double x1, double y1, double x2, double y2, double x3, double y3) 
	{
		_x1 = x1; _x2 = x2; _x3 = x3;
		_y1 = y1; _y2 = y2; _y3 = y3;
		_area=-1;
		_perimeter=-1;
	}
	
	public Triangle() 
	{
		_x1=0; _x2=0; _x3=0;
		_y1=0; _y2=0; _y3=0;
		_area=-1;
		_perimeter=-1;
	}
	
	public void Copy(Triangle InTriangle)
	{
		_x1 = InTriangle.GetXPoints()[0]; 
		_x2 = InTriangle.GetXPoints()[1]; 
		_x3 = InTriangle.GetXPoints()[2];
		_y1 = InTriangle.GetYPoints()[0]; 
		_y2 = InTriangle.GetYPoints()[1]; 
		_y3 = InTriangle.GetYPoints()[2];
		// Calls Area and Perimeter on the source, so its stored values are recomputed, not just
		// read.
		_area=InTriangle.Area();
		_perimeter=InTriangle.Perimeter();
		
	}
	
	public double[] GetXPoints()
	{
		double[] result = new double[3];
		result[0] = _x1;
		result[1] = _x2;
		result[2] = _x3;
		return result;
	}
	
	public double[] GetYPoints()
	{
		double[] result = new double[3];
		result[0] = _y1;
		result[1] = _y2;
		result[2] = _y3;
		return result;
	}
	
	public double Area()
	{
	  // Shoelace formula: for (0,0),(4,0),(0,3) the sum is 0 - 12 + 0 = -12, so the area is 12/2 =
	  // 6.
	  _area = ((_x2*_y1-_x1*_y2)+(_x3*_y2-_x2*_y3)+(_x1*_y3-_x3*_y1));
	  _area=Math.abs(_area);
	  _area = _area/2.0;
	  return(_area);
	}

	public double Perimeter()
	{
		double side1 = Math.sqrt(Math.pow(_x2 - _x1,2)+Math.pow(_y2 - _y1,2));
		double side2 = Math.sqrt(Math.pow(_x3 - _x2,2)+Math.pow(_y3 - _y2,2));
		double side3 = Math.sqrt(Math.pow(_x1 - _x3,2)+Math.pow(_y1 - _y3,2));
		_perimeter = side1+side2+side3;
		return(_perimeter);
	}

	public double Quality()
	{
		double side1 = Math.sqrt(Math.pow(_x2 - _x1,2)+Math.pow(_y2 - _y1,2));
		double side2 = Math.sqrt(Math.pow(_x3 - _x2,2)+Math.pow(_y3 - _y2,2));
		double side3 = Math.sqrt(Math.pow(_x1 - _x3,2)+Math.pow(_y1 - _y3,2));

		double s = (side1 + side2 + side3)/2.0;
		// (s-a)(s-b)(s-c)/s is the squared inradius, so this is the incircle's area. For sides 3,
		// 4, 5, s = 6 gives 6/6 = 1, so the area is pi, against a triangle area of 6: a ratio near
		// 0.52.
		double CircleArea = ((s-side1)*(s-side2)*(s-side3))/s;
		CircleArea = 3.1415926 * CircleArea;

		if(_area>0)
			return(CircleArea / _area);
		else
		{
			_area = ((_x2*_y1-_x1*_y2)+(_x3*_y2-_x2*_y3)+(_x1*_y3-_x3*_y1));
			_area=Math.abs(_area);
			_area = _area/2.0;
			// Collinear vertices give zero area, so 0 is returned instead of dividing.
			if(_area==0.0) return(0.0);
			else return(CircleArea / _area);
		}
	}
	
	// Given a point (x,y) determine if point is inside of Triangle
	public boolean PointInside(double Px, double Py)
	{
		// Compute vectors
		double v0x = _x3 - _x1;
		double v0y = _y3 - _y1;
		double v1x = _x2 - _x1;
		double v1y = _y2 - _y1;
		double v2x = Px - _x1;
		double v2y = Py - _y1;
		
		// Compute dot products
		double dot00 = Math.pow(v0x,2.0) + Math.pow(v0y,2.0);
		double dot01 = v0x * v1x + v0y * v1y;
		double dot02 = v0x * v2x + v0y * v2y;
		double dot11 = Math.pow(v1x,2.0) + Math.pow(v1y,2.0);
		double dot12 = v1x * v2x + v1y * v2y;
		
		// Compute barycentric coordinates
		double invDenom = 1 / (dot00 * dot11 - dot01 * dot01);
		// u weighs the edge toward vertex 3 and v the edge toward vertex 2. The point is strictly
		// inside when both are above 0 and their sum is below 1; the return widens each bound by
		// 0.15.
		double u = (dot11 * dot02 - dot01 * dot12) * invDenom;
		double v = (dot00 * dot12 - dot01 * dot02) * invDenom;
		
		// Point inside triangle? (Add a little tolerance)
		return (u > -0.15) && (v > -0.15) && (u + v < 1.15);
	}

	public IndoorLocation Centroid()
	{
		IndoorLocation result = new IndoorLocation();
		result.setLongitude((_x1 + _x2 + _x3)/3.0);
		result.setLatitude((_y1+ _y2 + _y3)/3.0);
		return result;
	}

}
