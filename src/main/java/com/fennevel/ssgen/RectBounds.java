/*
 * A mutable size with exact float equality. It can take its size from an Android Rect, and RectF2
 * copies into an instance it owns. The setX/setY and getX/getY pairs touch the same two fields as
 * the width and height accessors.
 */
package com.fennevel.ssgen;

import android.graphics.Rect;

/**
 * A mutable width and height in pixels; getX/getY are the width and height under other names.
 */
public class RectBounds {

	public static final RectBounds EMPTY = new RectBounds(0, 0);

	private float width;
	private float height;

	public RectBounds(float width, float height) {
		this.width = width;
		this.height = height;
	}

	public float getWidth() {
		return width;
	}

	public float getHeight() {
		return height;
	}

	public float getX() {
		return width;
	}

	public float getY() {
		return height;
	}

	public void setWidth(float width) {
		this.width = width;
	}

	public void setHeight(float height) {
		this.height = height;
	}

	public void setX(float width) {
		this.width = width;
	}

	public void setY(float height) {
		this.height = height;
	}

	public void copyFrom(RectBounds other) {
		// Copies the values, so this object and other stay independent afterwards.
		this.width = other.width;
		this.height = other.height;
	}

	public void setFromRect(Rect rect) {
		// Rect's width and height are right - left and bottom - top, so Rect(2, 3, 12, 8) gives 10
		// by 5.
		this.width = rect.width();
		this.height = rect.height();
	}

	@Override
	public boolean equals(Object o) {
		// The floats are compared exactly. A size with NaN in it never equals itself.
		return o instanceof RectBounds && ((RectBounds) o).width == width && ((RectBounds) o).height == height;
	}

	@Override
	public int hashCode() {
		return Float.floatToIntBits(width) * 31 + Float.floatToIntBits(height);
	}

	@Override
	public String toString() {
		// Gives text such as "10.0x5.0".
		return width + "x" + height;
	}
}
