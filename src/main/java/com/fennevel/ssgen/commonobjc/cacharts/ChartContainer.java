/*
 * Hosts the plot area of a chart: it owns a grid layer, a legend label and a highlight layer
 * created on demand that shares that legend. It paints an optional top-to-bottom gradient behind
 * its content and stretches every sublayer to its own frame on layout. attachController wires one
 * ChartModel into both the grid's vertical-line provider and the highlight layer.
 */
package com.fennevel.ssgen.commonobjc.cacharts;

import android.content.Context;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;

import com.fennevel.ssgen.BaseChartLayer;
import com.fennevel.ssgen.Canvas2;
import com.fennevel.ssgen.Point;
import com.fennevel.ssgen.RectF2;
import com.fennevel.ssgen.commonobjc.domain.ChartModel;

public class ChartContainer extends BaseChartLayer {

	private HighlightLayer highlightBar;
	private GridLayer linesLayer;
	private LegendLabel chartLabel;
	private boolean drawGradientBackground;

	public ChartContainer(Context context) {
		super(context);
		this.setLinesLayer(new GridLayer(context));

		this.setChartLabel(new LegendLabel(context));
		this.setOpaque(true);
		this.setDrawGradientBackground(true);

	}

	public void onLayoutChanged() {

	}

	/**
	 * The layer is created on first access; later calls return that instance until setHighlightBar
	 * replaces it.
	 */
	public HighlightLayer getHighlightBar() {
		if (highlightBar == null) {
			this.setHighlightBar(this.createHighlightBar());
		}
		return highlightBar;
	}

	/**
	 * The new layer shares this container's legend label, whose last drawn width HighlightLabel
	 * uses to keep highlight text to the right of the legend.
	 */
	public HighlightLayer createHighlightBar() {
		HighlightLayer highlightBarLocal = new HighlightLayer(this.getContext());
		highlightBarLocal.setChartLabel(this.getChartLabel());

		return highlightBarLocal;
	}

	@Override
	public void draw(Canvas2 ctx) {

		if (this.getDrawGradientBackground()) {
			Object gradientColor = RectF2.EMPTY;

			float x = this.getFrame().getSize().getX();
			float y = this.getFrame().getSize().getY();

			RectF2 rect = new RectF2(0, 0, x, y);

			// Saving before clipping and restoring afterwards limits the clip to this gradient
			// fill.
			ctx.save();

			ctx.clipRect(rect);

			Object locations = Point.ZERO;

			// Start and end share the same x, so the gradient runs straight down from the pale
			// tint at the top to white at the bottom, clamped past either end.
			Point start = new Point(rect.getOrigin().getX(), rect.getOrigin().getY());
			Point end = new Point(rect.getOrigin().getX(), rect.getSize().getY() + rect.getOrigin().getY());

			Paint gradient = new Paint();

			int firstColor = Color.argb(255, 245, 245, 255);
			int secondColor = Color.WHITE;

			gradient.setShader(new LinearGradient(start.getX(), start.getY(), end.getX(), end.getY(), firstColor, secondColor, Shader.TileMode.CLAMP));

			ctx.getCanvas().drawRect(this.getLeft(), this.getTop(), this.getRight(), this.getBottom(), gradient);

			ctx.restore();

		}

	}

	/**
	 * The layer is laid out before it is invalidated, so its repaint uses its new frame.
	 */
	public void addSublayer(BaseChartLayer layer) {
		this.attachSublayer(layer);
		layer.relayout();
		layer.invalidate();
	}

	public void attachController(ChartModel dataProvider) {
		// Only a ChartLabelProvider can take the model; any other provider is left unconnected.
		LabelProvider verticalLines = this.getLinesLayer().getVerticalLines();
		if (verticalLines instanceof ChartLabelProvider) {
			((ChartLabelProvider) verticalLines).setChartController(dataProvider);
		}

		this.getHighlightBar().attachController(dataProvider);
	}

	@Override
	public void layout() {
		super.layout();
		// Every sublayer gets the container's own frame, so all of them overlap the same area.
		for (BaseChartLayer baseChartLayer : this.getSublayers()) {
			baseChartLayer.setFrame(this.getFrame());
		}
	}

	public LegendLabel getChartLabel() {
		return chartLabel;
	}

	public void setChartLabel(LegendLabel chartLabel) {
		this.chartLabel = chartLabel;
	}

	public GridLayer getLinesLayer() {
		return linesLayer;
	}

	public void setLinesLayer(GridLayer linesLayer) {
		this.linesLayer = linesLayer;
	}

	public void setHighlightBar(HighlightLayer highlightBar) {
		this.highlightBar = highlightBar;
	}

	public boolean getDrawGradientBackground() {
		return drawGradientBackground;
	}

	public void setDrawGradientBackground(boolean drawGradientBackground) {
		this.drawGradientBackground = drawGradientBackground;
	}
}
