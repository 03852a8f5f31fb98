/*
 * Tracks the selected bar of a ChartModel and paints a translucent highlight over it with a label
 * beside it. attachController registers it as a listener; onSelectionChanged turns the bar index
 * into a highlight rect, asks HighlightLabel for the label rect, and repaints only the area
 * covering the old and new rects. draw then fills the stored highlight rect and hands label
 * painting to HighlightLabel, so what it draws comes from the last selection change.
 */
package com.fennevel.ssgen.commonobjc.cacharts;

import android.content.Context;
import android.util.Log;

import com.fennevel.ssgen.Canvas2;
import com.fennevel.ssgen.RectF2;
import com.fennevel.ssgen.cell.DpUtil;
import com.fennevel.ssgen.commonobjc.domain.ChartIndex;
import com.fennevel.ssgen.commonobjc.domain.ChartListener;
import com.fennevel.ssgen.commonobjc.domain.ChartModel;
import com.fennevel.ssgen.commonobjc.domain.Feed;
import com.fennevel.ssgen.commonobjc.domain.Symbol;
import com.fennevel.ssgen.commonobjc.utils.ContextHelper;

public class HighlightLayer extends ContextHelper implements ChartListener {

	/**
	 * Rects painted for the last selection, kept so the next change can repaint the area they
	 * covered.
	 */
	private RectF2 lastHighlightRect;
	private int highlightedBar;
	private int newsIndex;
	private String hoverLabel;
	private ChartModel chartController;
	private LegendLabel chartLabel;
	private LabelProvider2 labelDelegate;
	private HighlightLabel highlightLabel;
	private RectF2 lastLabelRect;
	private RectF2 defaultLabelRect;

	public HighlightLayer(Context context) {
		super(context);
		// Starting from empty rects makes the first union in onSelectionChanged cover just the new
		// highlight.
		this.setLastHighlightRect(RectF2.EMPTY);
		this.setLastLabelRect(RectF2.EMPTY);
		this.setDefaultLabelRect(new RectF2(0, 2, 0,
				DpUtil.dpToPx(ChartText.getDefaultFont().getLineHeight()) + 2));
		this.setHighlightLabel(new HighlightLabel());
	}

	@Override
	public void draw(Canvas2 ctx) {
		// Same validity test as onSelectionChanged: a chart index with offsets and a bar index
		// from 0 to barCount - 1; otherwise nothing is drawn.
		if (this.getChartController() != null) {
			ChartIndex dataModel = this.getChartController().getChartIndex();
			if (dataModel != null && dataModel.getOffsets().size() > 0 && this.getHighlightedBar() < this.getChartController().getSeries().getBarCount()
					&& this.getHighlightedBar() > -1) {
				ctx.setColor(1, 0.78431374f, 0.0f, 0.5f);
				ctx.fillRect(this.getLastHighlightRect());

				this.drawLabel(ctx);
			}
		}
	}

	@Override
	public void setBounds(RectF2 rect) {
		// Re-running the selection logic recomputes the rects for the new size; the null check
		// matters because onSelectionChanged reads the controller without one.
		super.setBounds(rect);
		if (this.getChartController() != null) {
			this.onSelectionChanged(this.getHighlightedBar(), this.getChartController().getCrosshairIndex());
		}
	}

	public void attachController(ChartModel attachTo) {
		// The layer leaves the old model's listeners before joining the new one, so it is not left
		// listening to the previous model; passing null just detaches.
		if (this.getChartController() != null) {
			this.getChartController().removeListener(this);
		}
		this.setChartController(attachTo);
		if (this.getChartController() != null) {

			this.getChartController().addListener(this);
		}
	}

	@Override
	public void onSelectionChanged(int value, int count) {
		this.setHighlightedBar(value);
		ChartIndex dataModel = this.getChartController().getChartIndex();
		// Besides the checks in draw, a frame width of zero also sends control to the clearing
		// branch.
		if (dataModel != null && dataModel.getOffsets().size() > 0 && this.getHighlightedBar() < this.getChartController().getSeries().getBarCount()
				&& this.getHighlightedBar() > -1 && this.getFrame().getSize().getX() > 0) {
			int x = (int) ChartScale.gridPosition(this.getFrame().getSize().getX(), ChartScale.getScale(), value);
			// The rect starts 1dp below the top, is one scale step minus 1dp wide and ends 1dp
			// above the bottom: at 2 px per dp, scale 20 and frame height 100 it is (x, 2, 18,
			// 96).
			RectF2 newHighlightRect = new RectF2(x, DpUtil.dpToPx(1), ChartScale.getScale() - DpUtil.dpToPx(1), this.getFrame().getSize().getY()
					- DpUtil.dpToPx(2));

			try {
				RectF2 newLabelRect = this.computeLabelRect(value, count, newHighlightRect);

				// Unioning old and new rects invalidates one area covering both, so the previous
				// highlight and label are erased and the new ones painted in the same pass.
				RectF2 combinedRect = RectF2.union(newHighlightRect, this.lastHighlightRect);
				RectF2 combinedLabelRect = RectF2.union(newLabelRect, this.lastLabelRect);

				this.setNeedsDisplayInRect(RectF2.union(combinedRect, combinedLabelRect));

				// Stored only after invalidation, because the unions above need the previous
				// values.
				this.setLastHighlightRect(newHighlightRect);
				this.setLastLabelRect(newLabelRect);
			} catch (Exception ex) {
				Log.i("StdLog", String.format("%s", ex));

			}
		} else {
			// Repaint the old area, then reset to empty so the next valid selection repaints only
			// its own area.
			this.setNeedsDisplayInRect(RectF2.union(this.lastHighlightRect, this.lastLabelRect));
			this.setLastHighlightRect(RectF2.EMPTY);
			this.setLastLabelRect(RectF2.EMPTY);
		}

	}

	public void drawLabel(Canvas2 ctx) {
		// The count passed here is newsIndex; the label rect is the one computed by the last
		// selection change.
		this.getHighlightLabel().drawLabel(ctx, this.getLastLabelRect(), this.getHighlightedBar(), this.getNewsIndex(), this.getLastHighlightRect(),
				this.getChartController(), this.getChartLabel());
	}

	public RectF2 computeLabelRect(int value, int count, RectF2 newHighlightRect) {
		return this.getHighlightLabel().computeRect(value, count, newHighlightRect, this.getChartController(), this.getChartLabel());

	}

	public HighlightLabel getHighlightLabel() {
		return highlightLabel;
	}

	public void setHighlightLabel(HighlightLabel highlightLabel) {
		this.highlightLabel = highlightLabel;
	}

	public int getNewsIndex() {
		return newsIndex;
	}

	public void setNewsIndex(int newsIndex) {
		this.newsIndex = newsIndex;
	}

	public LegendLabel getChartLabel() {
		return chartLabel;
	}

	public void setChartLabel(LegendLabel chartLabel) {
		this.chartLabel = chartLabel;
	}

	public RectF2 getLastLabelRect() {
		return lastLabelRect;
	}

	public void setLastLabelRect(RectF2 lastLabelRect) {
		this.lastLabelRect = lastLabelRect;
	}

	/**
	 * These listener callbacks have no effect on this layer.
	 */
	@Override
	public void onCrosshairMoved(int offset, Object value) {

	}

	@Override
	public void onReset() {

	}

	@Override
	public void onPause() {

	}

	@Override
	public void onResume() {

	}

	public String getHoverLabel() {
		return hoverLabel;
	}

	public void setHoverLabel(String hoverLabel) {
		this.hoverLabel = hoverLabel;
	}

	@Override
	public void onQuoteRefreshed(Symbol symbol, ChartModel chartModel) {

	}

	@Override
	public void onQuoteLoaded(Symbol symbol, ChartModel chartModel) {

	}

	@Override
	public void onDataLoaded(Feed feed, Symbol symbol, int start, int count) {

	}

	@Override
	public void onLoadStarted() {

	}

	public ChartModel getChartController() {
		return chartController;
	}

	public void setChartController(ChartModel chartController) {
		this.chartController = chartController;
	}

	public RectF2 getDefaultLabelRect() {
		return defaultLabelRect;
	}

	public void setDefaultLabelRect(RectF2 defaultLabelRect) {
		this.defaultLabelRect = defaultLabelRect;
	}

	public LabelProvider2 getLabelDelegate() {
		return labelDelegate;
	}

	public void setLabelDelegate(LabelProvider2 labelDelegate) {
		this.labelDelegate = labelDelegate;
	}

	public RectF2 getLastHighlightRect() {
		return lastHighlightRect;
	}

	public void setLastHighlightRect(RectF2 lastHighlightRect) {
		this.lastHighlightRect = lastHighlightRect;
	}

	public int getHighlightedBar() {
		return highlightedBar;
	}

	public void setHighlightedBar(int highlightedBar) {
		this.highlightedBar = highlightedBar;
	}
}
