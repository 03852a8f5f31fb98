/*
 * Draws one horizontal line across the frame's width at the pixel height its PriceScale gives for
 * a stored price, in a default colour set at construction that can be replaced.
 */
package com.fennevel.ssgen.commonobjc.cacharts;

import android.content.Context;

import com.fennevel.ssgen.Canvas2;
import com.fennevel.ssgen.NumberUtils;
import com.fennevel.ssgen.cell.DpUtil;
import com.fennevel.ssgen.commonobjc.chart.PriceScale;
import com.fennevel.ssgen.commonobjc.utils.ColorUtils;
import com.fennevel.ssgen.commonobjc.utils.ContextHelper;

public class PriceLine extends ContextHelper {

    private PriceScale priceConverter;
    /**
     * Price at which the line is drawn; null hides it.
     */
    private Number lineLogicalPosition;

    private int color;


    public PriceLine(Context ctx) {
        super(ctx);
        this.setColor(ColorUtils.toArgb(0.6313725490196078, 0.9176470588235294, 0.45098039215686275, 1.0));
    }

    @Override
    public void draw(Canvas2 ctx) {
        // Nothing is drawn without a price or a scale, or while the scale's max value is 0.
        if (getLineLogicalPosition() == null || getLsc() == null || getLsc().getMaxValue() == 0)
        {
            return;
        }

        // The stroke is 1.5dp wide and runs from x 0 to the frame's width at the converted y.
        float w = DpUtil.dpToPx(1.5f);
        float y = (float) getLsc().toPixel(NumberUtils.toDouble(getLineLogicalPosition()));
        ctx.setLineWidth(w);
        ctx.setStrokeColor(getColor());

        ctx.moveTo(0, y);
        ctx.lineTo(getFrame().getSize().getX(), y);
        ctx.stroke();
    }

    public PriceScale getLsc() {
        return priceConverter;
    }

    public void setLsc(PriceScale priceConverter) {
        this.priceConverter = priceConverter;
    }

    public Number getLineLogicalPosition() {
        return lineLogicalPosition;
    }

    public void setLineLogicalPosition(Number lineLogicalPosition) {
        this.lineLogicalPosition = lineLogicalPosition;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }
}
