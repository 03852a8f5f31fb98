/*
 * Wraps an android Canvas with one current Paint and one current Path. Style-specific calls set
 * the Paint's style only for the shape being drawn and then put it back. save and restore push and
 * pop a copy of the Paint together with the canvas state. The path is not saved and stays as it is
 * across save and restore.
 */
package com.fennevel.ssgen;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;

import java.util.ArrayDeque;

/**
 * Draws on an android Canvas in the manner of a graphics context: one current colour, line width,
 * join and dash for every shape, a current path built with moveTo/lineTo and painted by stroke or
 * drawPath, and save/restore of the canvas together with these settings.
 */
public class Canvas2 {

	/**
	 * Null when made with the no-argument constructor. setCanvas must come before any drawing.
	 */
	private Canvas canvas;
	private Paint paint;
	private Path path = new Path();
	/**
	 * Copies of the paint, one per save without a matching restore.
	 */
	private final ArrayDeque<Paint> savedPaints = new ArrayDeque<Paint>();

	public Canvas2() {
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.BLACK);
	}

	public Canvas2(Canvas canvas) {
		this();
		this.canvas = canvas;
	}

	public void setCanvas(Canvas canvas) {
		this.canvas = canvas;
	}

	public Canvas getCanvas() {
		return canvas;
	}

	//<editor-fold desc="STATE">
	public void save() {
		canvas.save();
		// A copy is pushed, so changes made after save do not reach the saved Paint. restore then
		// swaps the copy back in.
		savedPaints.push(new Paint(paint));
	}

	public void restore() {
		canvas.restore();
		// With no saved Paint left, the current one is kept as it is.
		if (!savedPaints.isEmpty()) {
			paint = savedPaints.pop();
		}
	}

	public void saveState() {
		save();
	}

	public void restoreState() {
		restore();
	}

	public void setColor(int color) {
		paint.setColor(color);
	}

	/**
	 * Components from 0 to 1.
	 */
	public void setColor(float r, float g, float b, float a) {
		// Components are scaled to 0–255 and rounded. With r 1, g 0.5, b 0 and a 1, the colour is
		// argb(255, 255, 128, 0), since 127.5 rounds up.
		paint.setColor(Color.argb(Math.round(a * 255), Math.round(r * 255), Math.round(g * 255), Math.round(b * 255)));
	}

	public void setColorRgba(float r, float g, float b, float a) {
		setColor(r, g, b, a);
	}

	public void setRgba(float r, float g, float b, float a) {
		setColor(r, g, b, a);
	}

	public void setFillColor(int color) {
		setColor(color);
	}

	public void setFillColor(float r, float g, float b, float a) {
		setColor(r, g, b, a);
	}

	public void setStrokeColor(int color) {
		setColor(color);
	}

	public void setTextColor(int color) {
		setColor(color);
	}

	public void setStyle(Paint.Style style) {
		paint.setStyle(style);
	}

	public void setStrokeWidth(float width) {
		paint.setStrokeWidth(width);
	}

	public void setLineWidth(float width) {
		paint.setStrokeWidth(width);
	}

	public void setLineJoin(Paint.Join join) {
		paint.setStrokeJoin(join);
	}

	public void setDashPattern(float phase, float[] lengths) {
		// The dash stays on the Paint for every later shape until another pattern is set or
		// restore brings back an earlier Paint.
		paint.setPathEffect(new DashPathEffect(lengths, phase));
	}
	//</editor-fold>

	//<editor-fold desc="SHAPES">
	public void fillRect(RectF2 rect) {
		// The style is put back afterwards, so a stroke style set by the caller survives the fill.
		Paint.Style style = paint.getStyle();
		paint.setStyle(Paint.Style.FILL);
		canvas.drawRect(rect.toRectF(), paint);
		paint.setStyle(style);
	}

	/**
	 * Paints the rectangle in the current style (fill unless set otherwise).
	 */
	public void drawRect(RectF2 rect) {
		canvas.drawRect(rect.toRectF(), paint);
	}

	public void drawRoundRect(RectF2 rect, float radius) {
		canvas.drawRoundRect(rect.toRectF(), radius, radius, paint);
	}

	public void fillEllipse(RectF2 rect) {
		Paint.Style style = paint.getStyle();
		paint.setStyle(Paint.Style.FILL);
		canvas.drawOval(rect.toRectF(), paint);
		paint.setStyle(style);
	}

	/**
	 * Draws the text with its top-left corner at the given point; a null text draws nothing.
	 */
	public void drawText(String text, Point topLeft, ChartFont font) {
		if (text == null) {
			return;
		}
		Paint.Style style = paint.getStyle();
		paint.setStyle(Paint.Style.FILL);
		// The typeface and text size stay on the Paint after the call. Only the style is put back.
		paint.setTypeface(font.getTypeface());
		paint.setTextSize(font.getTextSize());
		// The ascent is negative, so subtracting it moves the baseline down from the top. With top
		// 10 and ascent -12, the baseline is at 22.
		canvas.drawText(text, topLeft.getX(), topLeft.getY() - paint.ascent(), paint);
		paint.setStyle(style);
	}

	public void clip(RectF2 rect) {
		canvas.clipRect(rect.toRectF());
	}

	public void clipRect(RectF2 rect) {
		clip(rect);
	}
	//</editor-fold>

	//<editor-fold desc="PATH">
	public void beginPath() {
		// Drops the current path for a new object. resetPath instead clears the same object.
		path = new Path();
	}

	public void resetPath() {
		path.reset();
	}

	public void moveTo(float x, float y) {
		path.moveTo(x, y);
	}

	public void lineTo(float x, float y) {
		path.lineTo(x, y);
	}

	public void closePath() {
		path.close();
	}

	/**
	 * Fills the rectangle at once, in the current colour, and adds it to the current path.
	 */
	public void addRect(RectF2 rect) {
		fillRect(rect);
		// Because the rectangle is also added to the path, a later stroke outlines it as well.
		path.addRect(rect.toRectF(), Path.Direction.CW);
	}

	/**
	 * Strokes the current path with the current colour and line settings; the path is then used
	 * up.
	 */
	public void stroke() {
		drawPath(Paint.Style.STROKE);
	}

	public void strokePath() {
		stroke();
	}

	public void drawPath(Paint.Style style) {
		Paint.Style old = paint.getStyle();
		paint.setStyle(style);
		// The style is set only for this call. The Paint keeps its earlier style afterwards.
		canvas.drawPath(path, paint);
		paint.setStyle(old);
		// A new path after every drawing, so the next moveTo starts a fresh shape.
		path = new Path();
	}
	//</editor-fold>
}
