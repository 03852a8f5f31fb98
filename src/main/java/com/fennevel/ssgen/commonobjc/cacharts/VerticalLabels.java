/*
 * Draws a column of text labels at y positions from a LabelProvider, each nudged up by a fixed
 * baseline offset. It also reports the widest label so callers can size the column.
 */
package com.fennevel.ssgen.commonobjc.cacharts;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;

import com.fennevel.ssgen.Canvas2;
import com.fennevel.ssgen.ChartFont;
import com.fennevel.ssgen.Point;
import com.fennevel.ssgen.RectBounds;
import com.fennevel.ssgen.commonobjc.utils.ContextHelper;

public class VerticalLabels extends ContextHelper {
    private static float padding = 2;
    private LabelProvider provider;

    private ChartFont font;
    private int fontSize = 12;
    private float baselineOffset;


    public VerticalLabels(Context context) {
        super(context);

        this.font = ChartFont.create(Typeface.DEFAULT_BOLD, fontSize);

        // With "N" measuring 9 pixels high, ceil(4.5) is 5 and the extra pixel makes the offset 6.
        // The offset is computed once from the constructor's font, so setFont does not change it.
        float preciseOffset = (float) Math.ceil(ChartText.measureBounds("N", this.getFont()).getHeight() / 2);
        // one extra pixel beyond half the text height
        preciseOffset += (1);

        this.baselineOffset = preciseOffset;

    }


    @Override
    public void draw(Canvas2 canvas) {

        int cc = this.provider.getLabelCount();
        // The frame width is what the provider scales y positions against here.
        float parentHeight = this.getFrame().getSize().getWidth();

        canvas.save();

        canvas.setFillColor(Color.BLACK);

        for (int i = 0; i < cc; i++) {
            String label = this.provider.getLabelText(i);
            float y = provider.getLabelValue(i, parentHeight);
            canvas.drawText(label, new Point(padding, y - this.baselineOffset), this.font);
        }

        canvas.restore();

    }

    public float getMaxLabelWidth() {

        float max = 0;
        int cc = this.provider.getLabelCount();

        for (int i = 0; i < cc; i++) {
            String label = this.provider.getLabelText(i);
            RectBounds bounds = ChartText.measureBounds(label, font);
            // Padding is added to each width, so labels 20 and 34 wide give 36; with no labels the
            // result is 0.
            float newW = bounds.getWidth() + padding;
            max = Math.max(max, newW);
        }
        return max;
    }

    public ChartFont getFont() {
        return font;
    }

    public void setFont(ChartFont font) {
        this.font = font;
    }

    public LabelProvider getProvider() {
        return provider;
    }

    public void setProvider(LabelProvider provider) {
        this.provider = provider;
    }

}
