/*
 * A float rectangle made of a Point origin and a RectBounds size, and it owns both parts. Its
 * setters copy values into those parts instead of replacing them. A reference taken from getOrigin
 * or getSize therefore follows every later change, and writing to that reference changes the
 * rectangle. union treats an all-zero rectangle as absent. toRect and toRectF turn origin plus
 * size into edge coordinates for Android drawing.
 */
package com.fennevel.ssgen;

import android.graphics.Rect;
import android.graphics.RectF;

import com.fennevel.ssgen.cell.DpUtil;

/**
 * A mutable rectangle given by its origin (top-left) and size, in pixels. getOrigin and getSize
 * return the live parts.
 */
public class RectF2 {

	/**
	 * The empty rectangle: union with it gives the other rectangle.
	 */
	public static final RectF2 EMPTY = new RectF2();
	/**
	 * Holds the same all-zero value as EMPTY, but it is a separate instance.
	 */
	public static final RectF2 ZERO = new RectF2();

	/**
	 * These parts are final and are never swapped out. Only their contents change.
	 */
	private final Point origin;
	private final RectBounds size;

	public RectF2() {
		this(0, 0, 0, 0);
	}

	public RectF2(float x, float y, float width, float height) {
		this.origin = new Point(x, y);
		this.size = new RectBounds(width, height);
	}

	public RectF2(RectF2 other) {
		// Builds new parts from other's values, so the copy does not share any state with other.
		this(other.origin.getX(), other.origin.getY(), other.size.getWidth(), other.size.getHeight());
	}

	/**
	 * A rectangle given in dp, converted to pixels.
	 */
	public static RectF2 create(float x, float y, float width, float height) {
		return new RectF2(DpUtil.dpToPx(x), DpUtil.dpToPx(y), DpUtil.dpToPx(width), DpUtil.dpToPx(height));
	}

	public static float midX(RectF2 r) {
		// For example, x 10 with width 30 gives 25.
		return r.origin.getX() + r.size.getWidth() / 2;
	}

	public static float midY(RectF2 r) {
		return r.origin.getY() + r.size.getHeight() / 2;
	}

	/**
	 * The smallest rectangle holding both; an empty rectangle adds nothing.
	 */
	public static RectF2 union(RectF2 a, RectF2 b) {
		// If a is null or all zero, the result is a copy of b. If b is null too, the result is a
		// new all-zero rectangle.
		if (a == null || a.isEmpty()) return new RectF2(b == null ? EMPTY : b);
		if (b == null || b.isEmpty()) return new RectF2(a);
		// Builds the union from the outer edges. For example, (0,0,10,10) and (5,5,10,10) give
		// left 0, top 0, right 15 and bottom 15, which is (0,0,15,15).
		float left = Math.min(a.origin.getX(), b.origin.getX());
		float top = Math.min(a.origin.getY(), b.origin.getY());
		float right = Math.max(a.origin.getX() + a.size.getWidth(), b.origin.getX() + b.size.getWidth());
		float bottom = Math.max(a.origin.getY() + a.size.getHeight(), b.origin.getY() + b.size.getHeight());
		return new RectF2(left, top, right - left, bottom - top);
	}

	private boolean isEmpty() {
		// Only the all-zero rectangle counts as empty. A zero-size rectangle at (3, 4) is not
		// empty, so it still stretches a union to reach (3, 4).
		return size.getWidth() == 0 && size.getHeight() == 0 && origin.getX() == 0 && origin.getY() == 0;
	}

	public Point getOrigin() {
		return origin;
	}

	public RectBounds getSize() {
		return size;
	}

	public void setOrigin(Point origin) {
		// Copies into the owned origin, so later changes to the argument do not reach this
		// rectangle.
		this.origin.copyFrom(origin);
	}

	public void setSize(RectBounds size) {
		this.size.copyFrom(size);
	}

	public void setRect(float x, float y, float width, float height) {
		// Writes into the existing parts, so references already handed out see the new values.
		origin.set(x, y);
		size.setWidth(width);
		size.setHeight(height);
	}

	public void setRectAt(float x, float y, float width, float height) {
		setRect(x, y, width, height);
	}

	public void setFromRect(Rect rect) {
		setRect(rect.left, rect.top, rect.width(), rect.height());
	}

	public Rect toRect() {
		// Each edge is rounded on its own. For example, x 0.4 with width 0.4 gives left 0 and
		// right Math.round(0.8) = 1, so the width is 1.
		return new Rect(Math.round(origin.getX()), Math.round(origin.getY()), Math.round(origin.getX() + size.getWidth()),
				Math.round(origin.getY() + size.getHeight()));
	}

	public RectF toRectF() {
		return new RectF(origin.getX(), origin.getY(), origin.getX() + size.getWidth(), origin.getY() + size.getHeight());
	}

	@Override
	public boolean equals(Object o) {
		// Equal only when the origin and the size are both exactly equal.
		return o instanceof RectF2 && ((RectF2) o).origin.equals(origin) && ((RectF2) o).size.equals(size);
	}

	@Override
	public int hashCode() {
		return origin.hashCode() * 31 + size.hashCode();
	}

	@Override
	public String toString() {
		return "[" + origin + " " + size + "]";
	}
}
