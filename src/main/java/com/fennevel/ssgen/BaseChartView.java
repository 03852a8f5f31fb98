/*
 * Hosts one root layer. On every layout pass the root's frame is set to the view's full size, and
 * a view that is also a Handler2 is then handed the root.
 */
package com.fennevel.ssgen;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

/**
 * The view at the top of a layer tree: its root layer always fills the view, and after each
 * layout pass a view that is also a Handler2 is handed the root layer to place the charts in it.
 */
public class BaseChartView extends ViewGroup {

	/**
	 * Made once in init, and it is the view's only child.
	 */
	private BaseChartLayer layer;

	public BaseChartView(Context context) {
		super(context);
		init(context);
	}

	public BaseChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public BaseChartView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		setWillNotDraw(false);
		layer = new BaseChartLayer(context);
		addView(layer);
	}

	public BaseChartLayer getLayer() {
		return layer;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// The root gets the view's size at origin 0: a view laid out from 0 to 720 wide gets a
		// root 720 wide.
		layer.setFrame(new RectF2(0, 0, r - l, b - t));
		if (this instanceof Handler2) {
			((Handler2) this).handle(layer);
		}
	}

	public void setNeedsLayout() {
		requestLayout();
		invalidate();
	}

	/**
	 * Redraws the view and every layer in it.
	 */
	public void setNeedsDisplay() {
		invalidate();
		// The whole tree is invalidated so that every layer's draw runs again, not only the view's
		// own drawing.
		invalidateLayers(layer);
	}

	private void invalidateLayers(BaseChartLayer l) {
		l.invalidate();
		for (BaseChartLayer child : l.getSublayers()) {
			invalidateLayers(child);
		}
	}
}
