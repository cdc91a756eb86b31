/*
 * Converts between degrees and radians and finds where two infinite lines meet. The integer range
 * check is half-open. Every intersection overload uses the same closed formula. The array forms
 * either fill a caller-supplied array or a new two-element array.
 */
package com.norsafen.DoubanBooks.common;

public class MathWrapper {
	/**
	 * Half-open range: min is included and max is excluded, so InRange(5, 0, 5) is false.
	 */
	static public boolean InRange(int value, int min, int max) {
		return min <= value && value < max;
	}
	
	static public double Radian2Degree(double r) {
		return 180 * r / Math.PI;
	}
	
	static public double Degree2Radian(double d) {
		return Math.PI * d / 180;
	}
	
	/**
	 * Takes the angle in degrees, not radians, and converts it before calling Math.sin; Cos does
	 * the same.
	 */
	static public double Sin(double d) {
		return Math.sin(Degree2Radian(d));
	}
	
	static public double Cos(double d) {
		return Math.cos(Degree2Radian(d));
	}
	
	// Intersection of line (x1,y1)-(x2,y2) with line (x3,y3)-(x4,y4)
	static public float[] GetCrossPoint(float x1, float y1, float x2, float y2,
			float x3, float y3, float x4, float y4) {
		
		// Closed-form intersection. For the line (0,0)-(2,2) and the line (0,2)-(2,0), both
		// numerator and denominator of a are -8 and both of b are 8, giving (1,1). Parallel lines
		// make both denominators zero.
		float a = ((x2 - x1) * (x3 - x4) * (y3 - y1)
				- (x2 - x1) * x3 * (y3 - y4)
				+ (y2 - y1) * x1 * (x3 - x4))
				/ ((y2 - y1) * (x3 - x4) - (x2 - x1) * (y3 - y4));
		float b = ((y2 - y1) * (y3 - y4) * (x3 - x1)
				- (y2 - y1) * y3 * (x3 - x4)
				+ (x2 - x1) * y1 * (y3 - y4))
				/ ((x2 - x1) * (y3 - y4) - (y2 - y1) * (x3 - x4));
		
		return new float[] {a, b};
	}
	
	/**
	 * Each point is a two-element {x, y} array, and the result is written into dst.
	 */
	static public void GetCrossPoint(float[] pa, float[] pb, float[] qa, float[] qb, float[] dst) {
		dst[0] = ((pb[0] - pa[0]) * (qa[0] - qb[0]) * (qa[1] - pa[1])
				- qa[0] * (pb[0] - pa[0]) * (qa[1] - qb[1])
				+ pa[0] * (pb[1] - pa[1]) * (qa[0] - qb[0]))
				/ ((pb[1] - pa[1]) * (qa[0] - qb[0]) - (pb[0] - pa[0]) * (qa[1] - qb[1]));
		dst[1] = ((pb[1] - pa[1]) * (qa[1] - qb[1]) * (qa[0] - pa[0])
				- qa[1] * (pb[1] - pa[1]) * (qa[0] - qb[0])
				+ pa[1] * (pb[0] - pa[0]) * (qa[1] - qb[1]))
				/ ((pb[0] - pa[0]) * (qa[1] - qb[1]) - (pb[1] - pa[1]) * (qa[0] - qb[0]));
	}
	
	/**
	 * Allocates the result array on each call and delegates to the in-place overload.
	 */
	static public float[] GetCrossPoint(float[] pa, float[] pb, float[] qa, float[] qb) {
		float[] dst = new float[2];
		GetCrossPoint(pa, pb, qa, qb, dst);
		return dst;
	}
	
	/**
	 * Looks up all five points as rows of pts, so the row at dstID receives the intersection and
	 * must hold at least two elements.
	 */
	static public void GetCrossPoint(float[][] pts, int paID, int pbID, int qaID, int qbID, int dstID) {
		GetCrossPoint(pts[paID], pts[pbID], pts[qaID], pts[qbID], pts[dstID]);
	}
}
