package com.alnora.bwg.map.utils;

/**
 * A pair of doubles: longitude and latitude, or pixel x and y. android.graphics.Point is the
 * screen point used by MapControl.
 */
public class Point {

	public double x;
	public double y;

	public Point(double x, double y) {
		this.x = x;
		this.y = y;
	}

}
