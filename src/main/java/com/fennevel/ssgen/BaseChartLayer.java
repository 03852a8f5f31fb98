/*
 * A ViewGroup that stands in for a drawing layer. setFrame stores the frame's origin, and
 * setBounds stores its size, then measures and lays out the Android view at the rounded pixel
 * rectangle. onDraw wraps the Canvas in a new Canvas2 and calls draw, which subclasses override.
 * Child layers are kept both in the sublayers list and as child views, and the two are added to
 * and removed from together.
 */
package com.fennevel.ssgen;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.util.ArrayList;
import java.util.List;

/**
 * A chart layer: a view that draws itself through draw(Canvas2) and holds child layers, drawn
 * after it in the order they were attached. Its frame is given in its parent's coordinates;
 * drawing is in its own coordinates, with (0,0) at the frame's top-left.
 */
public class BaseChartLayer extends ViewGroup {

	/**
	 * Kept in floats. The view's pixel position is only a rounded copy, taken in setBounds.
	 */
	private final RectF2 frame = new RectF2();
	/**
	 * Follows the order of addView, which is also the order the child views are drawn in.
	 */
	private final List<BaseChartLayer> sublayers = new ArrayList<BaseChartLayer>();
	private boolean opaque;
	private boolean needsDisplayOnBoundsChange;

	public BaseChartLayer(Context context) {
		super(context);
		// A ViewGroup skips onDraw by default. Without this line, draw would never run.
		setWillNotDraw(false);
	}

	//<editor-fold desc="DRAWING">
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// A new Canvas2 every frame, so colours and line settings never carry over from the
		// previous drawing.
		draw(new Canvas2(canvas));
	}

	/**
	 * Draws this layer's own content; child layers draw themselves.
	 */
	public void draw(Canvas2 ctx) {
	}

	public void setNeedsDisplay() {
		invalidate();
	}

	public void setNeedsDisplayInRect(RectF2 rect) {
		invalidate();
	}

	public void redraw() {
		setNeedsDisplay();
	}

	public void refresh() {
		setNeedsDisplay();
	}

	public void update() {
		setNeedsDisplay();
	}

	/**
	 * Drops what the layer drew before, so the next drawing starts afresh.
	 */
	public void reset() {
		destroyDrawingCache();
	}

	public void onDataUpdated() {
	}

	public void setOpaque(boolean opaque) {
		this.opaque = opaque;
	}

	public void setHidden(boolean hidden) {
		// INVISIBLE keeps the layer's place in the layout, unlike GONE.
		setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
	}

	public void setNeedsDisplayOnBoundsChange(boolean needsDisplayOnBoundsChange) {
		this.needsDisplayOnBoundsChange = needsDisplayOnBoundsChange;
	}
	//</editor-fold>

	//<editor-fold desc="GEOMETRY">
	/**
	 * The layer's rectangle in its parent's coordinates (the live value).
	 */
	public RectF2 getFrame() {
		return frame;
	}

	public void setFrame(RectF2 rect) {
		// The origin has to be in place before setBounds, because setBounds reads it to place the
		// view.
		frame.setOrigin(rect.getOrigin());
		setBounds(new RectF2(0, 0, rect.getSize().getWidth(), rect.getSize().getHeight()));
	}

	/**
	 * The layer's rectangle in its own coordinates: (0,0) and the frame's size.
	 */
	public RectF2 getBounds() {
		// A new rectangle each call, so changing it does not affect the layer.
		return new RectF2(0, 0, frame.getSize().getWidth(), frame.getSize().getHeight());
	}

	/**
	 * Takes the size of the rectangle; the frame keeps its origin.
	 */
	public void setBounds(RectF2 rect) {
		// Changing the rectangle returned by getFrame later alters the stored frame, but the view
		// does not move until setFrame or setBounds runs again.
		frame.setSize(rect.getSize());
		int left = Math.round(frame.getOrigin().getX());
		int top = Math.round(frame.getOrigin().getY());
		// Rounded to whole pixels. A frame at (10.4, 5.6) with size 100.5 x 20.2 is laid out at
		// left 10, top 6, width 101 and height 20. A negative size becomes 0 for the view, while
		// the frame keeps it.
		int width = Math.max(0, Math.round(frame.getSize().getWidth()));
		int height = Math.max(0, Math.round(frame.getSize().getHeight()));
		// An exact measure with the layer's own size comes first, because onMeasure takes the spec
		// sizes as the measured size. The layout call then positions the view and reaches
		// onLayout, and from there layout().
		measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		layout(left, top, left + width, top + height);
		if (needsDisplayOnBoundsChange) {
			setNeedsDisplay();
		}
	}
	//</editor-fold>

	//<editor-fold desc="LAYOUT">
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Takes whatever size it is given. Child layers get measured in their own setBounds, not
		// here.
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		layout();
	}

	/**
	 * Places the child layers within this layer's frame; called whenever the frame is set.
	 */
	public void layout() {
	}

	public void updateLayout() {
	}

	public void layoutSublayers() {
		layout();
		updateLayout();
	}

	public void relayout() {
		layoutSublayers();
	}
	//</editor-fold>

	//<editor-fold desc="SUBLAYERS">
	public void attachSublayer(BaseChartLayer layer) {
		// Detaching first keeps a layer in only one list and under one parent. Re-adding a layer
		// to its own parent moves it to the end, so it draws last.
		layer.removeFromSuperlayer();
		sublayers.add(layer);
		addView(layer);
	}

	public void addSublayer(BaseChartLayer layer) {
		attachSublayer(layer);
	}

	/**
	 * The child layers in drawing order (the live list).
	 */
	public List<BaseChartLayer> getSublayers() {
		return sublayers;
	}

	public List<BaseChartLayer> getChildLayers() {
		return sublayers;
	}

	public void removeFromSuperlayer() {
		ViewParent parent = getParent();
		// A parent that is not a layer, such as the root view, has no sublayer list to update.
		if (parent instanceof BaseChartLayer) {
			((BaseChartLayer) parent).sublayers.remove(this);
		}
		if (parent instanceof ViewGroup) {
			((ViewGroup) parent).removeView(this);
		}
	}

	public void detach() {
		removeFromSuperlayer();
	}
	//</editor-fold>
}
