/*
 * Multi-line form of HighlightLabel: the label source supplies a list of lines for the selected
 * bar, and the label is as wide as the widest line, as tall as all lines together, and set off
 * from the highlight by an optional padding.
 */
package com.fennevel.ssgen.commonobjc.cacharts;

import android.graphics.Color;

import com.fennevel.ssgen.Canvas2;
import com.fennevel.ssgen.Point;
import com.fennevel.ssgen.RectF2;
import com.fennevel.ssgen.callbacks.ItemProviderVariant;
import com.fennevel.ssgen.commonobjc.domain.ChartModel;

import java.util.ArrayList;

public class ListHighlightLabel extends HighlightLabel {

	private float labelPadding;
	private ItemProviderVariant labelSource;
	
	public ListHighlightLabel() {
		this.setTextRect(new RectF2(0, 2, 0, ChartText.getDefaultFont().getLineHeight() + 2.0f));
	}
	
	@Override
	public void drawLabel(Canvas2 ctx, RectF2 labelRect, int value, int count,
			RectF2 newHighlightRect, ChartModel controller, LegendLabel valueText) {
		// Items are cast to String, so the source has to hold strings, and labelSource must be set
		// before use.
		ArrayList labels = this.getLabelSource().itemsFor(value);
		Point origin = labelRect.getOrigin();
		ChartText.fillRect(labelRect,  ctx);
		for (int i = 0; i < labels.size(); i++)
		{
			// Line i starts at (lineHeight + 1) * i + 2, the same row pitch computeRect uses for
			// the height.
			origin.setY((ChartText.getDefaultFont().getLineHeight() + 1) * i + 2);
			ChartText.drawLabel((String)labels.get(i), origin, ChartText.getDefaultFont(), Color.BLACK, ctx);
		}
	}
	
	@Override
	public RectF2 computeRect(int value, int count, RectF2 newHighlightRect,
			ChartModel controller, LegendLabel valueText) {
		ArrayList labels = this.getLabelSource().itemsFor(value);
		RectF2 newRect = this.getTextRect();
		float width = 0;
		for (Object label : labels)
		{
			width = Math.max(width, ChartText.measureBounds((String)label, ChartText.getDefaultFont()).getWidth());
		}
		newRect.getSize().setX(width);
		newRect.getOrigin().setX(newHighlightRect.getOrigin().getX() - newRect.getSize().getX() - this.getLabelPadding());

		float leftBound = valueText.getLastWidth() + 10;
		if (newRect.getOrigin().getX() < leftBound) {
			newRect.getOrigin().setX(leftBound);
		}

		// One row per line plus 1: three lines at line height 12 give 3 * 13 + 1 = 40.
		newRect.getSize().setY(labels.size() * (ChartText.getDefaultFont().getLineHeight() + 1) + 1);
		return newRect;
	}

	public float getLabelPadding() {
		return labelPadding;
	}

	public void setLabelPadding(float labelPadding) {
		this.labelPadding = labelPadding;
	}

	public ItemProviderVariant getLabelSource() {
		return labelSource;
	}

	public void setLabelSource(ItemProviderVariant labelSource) {
		this.labelSource = labelSource;
	}

}
