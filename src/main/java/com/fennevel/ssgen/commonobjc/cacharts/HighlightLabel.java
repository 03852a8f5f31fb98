/*
 * Sizes and draws the text label beside a highlighted bar. computeRect has to run before
 * drawLabel: it asks the delegate for the text and stores it, and drawLabel paints that stored
 * text. A fallback mapper or a renderer, when present, takes over the sizing or the drawing
 * respectively.
 */
package com.fennevel.ssgen.commonobjc.cacharts;

import android.graphics.Color;

import com.fennevel.ssgen.Canvas2;
import com.fennevel.ssgen.Point;
import com.fennevel.ssgen.RectF2;
import com.fennevel.ssgen.callbacks.LayeredPointMapper;
import com.fennevel.ssgen.callbacks.SeriesRenderer;
import com.fennevel.ssgen.commonobjc.domain.ChartModel;

public class HighlightLabel {

	
	public LabelProvider2 getDelegate() {
		return labelDelegate;
	}

	public void setDelegate(LabelProvider2 labelDelegate) {
		this.labelDelegate = labelDelegate;
	}

	private String text;
	private LabelProvider2 labelDelegate;
	private SeriesRenderer renderer;
	private RectF2 textRect;
	private LayeredPointMapper fallbackRenderer;
	
	public HighlightLabel() {
		this.setTextRect(new RectF2(0, 2, 0, ChartText.getDefaultFont().getLineHeight() + 2));
	}

	/**
	 * A renderer takes precedence; without one, text is drawn only when a delegate is set and the
	 * last computeRect produced text.
	 */
	public void drawLabel(Canvas2 ctx, RectF2 labelRect, int value, int count, RectF2 newHighlightRect, ChartModel controller, LegendLabel valueText) {
		if (this.getRenderer() != null) {

			this.getRenderer().render(ctx, labelRect, value, count, newHighlightRect, controller, valueText);
		}
		else
			if (this.getDelegate() != null && this.getText() != null) {
				Point origin = labelRect.getOrigin();
				ChartText.drawText(this.getText(), origin, ChartText.getDefaultFont(), Color.BLACK, ctx);
			}
	}

	/**
	 * With highlight x at 200 and text 60 wide, x becomes 140, so the label's right edge meets the
	 * highlight; if the legend's last width is 150 the bound is 160, and x is raised to 160.
	 */
	public RectF2 computeRect(int value, int count, RectF2 newHighlightRect, ChartModel controller, LegendLabel valueText) {
		if (this.getFallbackRenderer() != null) {

			return this.getFallbackRenderer().mapPoint(value, count, newHighlightRect, controller, valueText);
			
		}
		else
			if (this.getDelegate() != null) {
				this.setText(this.getDelegate().formatLabel(value, count, controller));
				// A null label means no label: an empty rect is returned, and drawLabel then finds
				// no text to draw.
				if (this.getText() == null) {
					return RectF2.EMPTY;
				}
				else {
					// The shared textRect is changed in place and returned, so every call hands
					// back the same object, keeping the y and height set in the constructor.
					RectF2 newRect = this.getTextRect();
					newRect.getSize().setX(ChartText.measureBounds(this.getText(), ChartText.getDefaultFont()).getWidth());
					newRect.getOrigin().setX(newHighlightRect.getOrigin().getX() - newRect.getSize().getX());

					float leftBound = valueText.getLastWidth() + 10;
					if (newRect.getOrigin().getX() < leftBound) {
						newRect.getOrigin().setX(leftBound);
					}

					return newRect;
				}
			}
			else
				return RectF2.EMPTY;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
	
	public SeriesRenderer getRenderer() {
		return renderer;
	}

	public RectF2 getTextRect() {
		return textRect;
	}

	public void setTextRect(RectF2 textRect) {
		this.textRect = textRect;
	}

	public LayeredPointMapper getFallbackRenderer() {
		return fallbackRenderer;
	}

}
