/*
 * A mutable pair of floats with value equality. A point used as a hash key must not change while
 * it is stored. create scales dp input through DpUtil, and the constructor takes pixels as given.
 */
package com.fennevel.ssgen;

import com.fennevel.ssgen.cell.DpUtil;

/**
 * A mutable x/y position in pixels.
 */
public class Point {

	public static final Point ZERO = new Point(0, 0);

	private float x;
	private float y;

	public Point(float x, float y) {
		this.x = x;
		this.y = y;
	}

	/**
	 * A point given in dp, converted to pixels.
	 */
	public static Point create(float x, float y) {
		return new Point(DpUtil.dpToPx(x), DpUtil.dpToPx(y));
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}

	public void setX(float x) {
		this.x = x;
	}

	public void setY(float y) {
		this.y = y;
	}

	public void set(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public void setAt(float x, float y) {
		set(x, y);
	}

	public void copyFrom(Point other) {
		set(other.x, other.y);
	}

	@Override
	public boolean equals(Object o) {
		// Compares the floats exactly, so two points that differ only by rounding are unequal.
		return o instanceof Point && ((Point) o).x == x && ((Point) o).y == y;
	}

	@Override
	public int hashCode() {
		// Mixes the raw bit patterns of both coordinates, so (0, 0) hashes to 0.
		return Float.floatToIntBits(x) * 31 + Float.floatToIntBits(y);
	}

	@Override
	public String toString() {
		return "(" + x + ", " + y + ")";
	}
}
