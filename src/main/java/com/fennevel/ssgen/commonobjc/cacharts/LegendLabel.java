/*
 * Draws a stacked legend at the top-left of the chart: an optional title row, then one row per
 * element that has a title, each marked by an overlay or a coloured bar. While drawing it records
 * the box width in lastWidth, which highlight labels read to stay clear of the legend.
 */
package com.fennevel.ssgen.commonobjc.cacharts;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;

import com.fennevel.ssgen.Canvas2;
import com.fennevel.ssgen.Point;
import com.fennevel.ssgen.RectBounds;
import com.fennevel.ssgen.RectF2;
import com.fennevel.ssgen.TextStyle;
import com.fennevel.ssgen.cell.DpUtil;
import com.fennevel.ssgen.commonobjc.utils.ContextHelper;

import java.util.ArrayList;

public class LegendLabel extends ContextHelper {

	/**
	 * Horizontal room for each element's marker, ahead of its text.
	 */
	private static final float ELEMENT_INDENT = DpUtil.dpToPx(10);
	private ArrayList labelElements;
	private String label;
	private float lastWidth;

	public LegendLabel(Context context) {
		super(context);
		this.setLabelElements(new ArrayList<Object>(10));
	}

	public RectBounds measureText(String text, TextStyle font) {
		return ChartText.measureBounds(text, font);
	}

	public void drawText(String text, Point at, Canvas2 context, TextStyle font) {
		// Text is forced to black and moved 1 to the right; save and restore keep the colour
		// change from reaching later drawing.
		context.saveState();
		context.setTextColor(Color.BLACK);
		context.drawText(text, new Point(at.getX() + 1, at.getY()), font);
		context.restoreState();
	}

	@Override
	public void draw(Canvas2 ctx) {
		TextStyle font = TextStyle.create(Typeface.DEFAULT_BOLD, 12);

		Point origin = new Point(2, 2);
		// height of one legend row
		float maxHeight = measureText("(MjgyT)", font).getHeight();
		RectBounds sizeAttributedString = measureText(this.getLabel(), font);
		// lastWidth starts as the title width, grows to the widest element text plus indent, then
		// gains 2: title 80 and element text 70 at an indent of 20 give 90, then 92.
		this.setLastWidth(sizeAttributedString.getWidth());

		int underLine = -1;

		int i = 0;
		// i counts only elements that yield a title; other elements take no row and are skipped
		// again in the drawing loop.
		for (Object labelElement : this.getLabelElements()) {
			String text = null;
			if (labelElement instanceof NamedItem) {
				text = ((NamedItem) labelElement).getTitle();
			}

			if (text != null) {
				float width = measureText(text, font).getWidth() + LegendLabel.ELEMENT_INDENT;
				if (this.getLastWidth() < width) {
					this.setLastWidth(width);
				}
				i++;
			}
		}

		this.setLastWidth(this.getLastWidth() + 2);

		ctx.setColor(1, 1, 1, 0.5f);

		float currentHeight = sizeAttributedString.getHeight();
		// Rows are the title, if present, plus the titled elements: a title and three titled
		// elements give a background four title-heights tall.
		int subMenuCount = (this.getLabel() != null ? 1 : 0) + i;

		ctx.fillRect(new RectF2(origin.getX(), origin.getY(), this.getLastWidth(), currentHeight * subMenuCount));

		if (this.getLabel() != null) {
			this.drawText(this.getLabel(), origin, ctx, font);
		}

		// underLine holds the current row index: a title makes it 0, so the first element lands on
		// row 1, or on row 0 when there is no title.
		underLine += (this.getLabel() != null ? 1 : 0);

		for (Object labelElement : this.getLabelElements()) {
			String text = null;
			if (labelElement instanceof NamedItem) {
				text = ((NamedItem) labelElement).getTitle();
			}
			float height = maxHeight;

			if (text != null) {

				underLine++;
				// An OverlayPainter draws its own marker at the row's vertical centre; otherwise a
				// ColoredItem gets a bar one indent wide and 3dp tall, centred in the row, unless
				// its colour is -1.
				if (labelElement instanceof OverlayPainter) {
					Point localPoint = new Point(origin.getX(), underLine * height + height / 2);

					((OverlayPainter) labelElement).drawOverlay(localPoint, ctx);
				}
				else
					if (labelElement instanceof ColoredItem) {
						int color = ((ColoredItem) labelElement).getColor();
						if (color != -1) {
							ctx.setColor(color);

							float circleRadius = DpUtil.dpToPx(3);
							ctx.fillRect(new RectF2(origin.getX(), underLine * height + (height - circleRadius) / 2,
									LegendLabel.ELEMENT_INDENT, circleRadius));
						}
					}

				this.drawText(text, new Point(origin.getX() + LegendLabel.ELEMENT_INDENT, underLine * height), ctx, font);
			}
		}
	}

	public void clearLabelElements() {
		this.getLabelElements().clear();
	}

	public void addLabelElement(Object item) {
		this.getLabelElements().add(item);
	}

	public ArrayList<Object> getLabelElements() {
		return labelElements;
	}

	public void setLabelElements(ArrayList<Object> labelElements) {
		this.labelElements = labelElements;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}

	public float getLastWidth() {
		return lastWidth;
	}

	public void setLastWidth(float lastWidth) {
		this.lastWidth = lastWidth;
	}
}
