/*
 * Splits its frame into full-height bar slots placed by ChartScale and passes each slot to
 * drawBar; drawBackground, drawBar and shouldDrawBars do nothing or return true here, so
 * subclasses supply the painting.
 */
package com.fennevel.ssgen.commonobjc.cacharts;

import android.content.Context;

import com.fennevel.ssgen.BaseChartLayer;
import com.fennevel.ssgen.Canvas2;
import com.fennevel.ssgen.RectF2;

import java.util.ArrayList;
import java.util.List;

public class BarLayer extends BaseChartLayer {

	private List bars;

	public BarLayer(Context context) {
		super(context);
	}

	public void drawBackground(Canvas2 ctx) {

	}

	public void drawBar(int index, RectF2 rect, Canvas2 ctx) {

	}

	@Override
	public void layout() {

	}

	@Override
	public void draw(Canvas2 ctx) {
		if (shouldDrawBars()) {
			drawBackground(ctx);
			float w = getFrame().getSize().getX();
			float h = getFrame().getSize().getY();
			float scale = ChartScale.getScale();
			// Each slot is one unit narrower than the scale value: with a scale of 12, every slot
			// is 11 wide.
			float width = scale - 1;
			int count = ChartScale.tickCount(w, scale);
			this.setBars(new ArrayList(100));
			for (int i = 0; i < count; i++) {
				float x = ChartScale.gridPosition(w, scale, i);
				RectF2 rect = new RectF2(x, 0, width, h);
				drawBar(i, rect, ctx);
			}
		}
	}

	public boolean shouldDrawBars() {
		return true;
	}

	public void setBars(List bars) {
		this.bars = bars;
	}

	public List getBars() {
		return bars;
	}
}
