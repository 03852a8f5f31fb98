/*
 * Draws a row of text labels along its frame at x positions supplied by a LabelProvider. The x
 * values are scaled against chartLayersWidth, which is set from outside, rather than against this
 * view's own frame. With centring on, each label is shifted left by half its measured width. The
 * provider must be set before draw runs.
 */
package com.fennevel.ssgen.commonobjc.cacharts;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;

import com.fennevel.ssgen.Canvas2;
import com.fennevel.ssgen.ChartFont;
import com.fennevel.ssgen.Point;
import com.fennevel.ssgen.RectBounds;
import com.fennevel.ssgen.commonobjc.domain.ChartListener;
import com.fennevel.ssgen.commonobjc.domain.ChartModel;
import com.fennevel.ssgen.commonobjc.domain.Feed;
import com.fennevel.ssgen.commonobjc.domain.Symbol;
import com.fennevel.ssgen.commonobjc.utils.ContextHelper;

public class HorizontalLabels extends ContextHelper implements ChartListener {
    private LabelProvider provider;
    private boolean centerLabel;
    private ChartFont labelFont;
    /**
     * Width the provider scales x positions against; it stays 0 until setChartLayersWidth is
     * called.
     */
    private float chartLayersWidth;

    /**
     * Defaults are labels centred on their x and drawn in bold at size 12.
     */
    public HorizontalLabels(Context context) {
        super(context);

        // need to modify this to be aligned relative to the points on the axis
        this.setCenterLabel(true);

        // set the text font
        this.setLabelFont(ChartFont.create(Typeface.DEFAULT_BOLD, 12));


    }

    @Override
    public void draw(Canvas2 canvas) {
        int cc = this.provider.getLabelCount();
        float parentWidth = this.getFrame().getSize().getWidth();

        // save and restore wrap the black fill so it does not carry over to later drawing.
        canvas.save();

        canvas.setFillColor(Color.BLACK);

        for (int i = 0; i < cc; i++) {
            String label = this.provider.getLabelText(i);
            float x = provider.getLabelValue(i, getChartLayersWidth());
            float offset = 0;
            if (this.isCenterLabel()) {
                // measureBounds returns a shared object, so its width is read right away into
                // offset.
                RectBounds w = ChartText.measureBounds(label, this.getLabelFont());
                // A label at x 100 that measures 30 wide is drawn from x 85.
                offset = w.getWidth() * 0.5f;
            }
            canvas.drawText(label, new Point(x - offset, 0), this.getLabelFont());
        }

        canvas.restore();
    }

    public ChartFont getLabelFont() {
        return labelFont;
    }

    public void setLabelFont(ChartFont labelFont) {
        this.labelFont = labelFont;
    }

    public boolean isCenterLabel() {
        return centerLabel;
    }

    public void setCenterLabel(boolean centerLabel) {
        this.centerLabel = centerLabel;
    }

    public float getChartLayersWidth() {
        return chartLayersWidth;
    }

    public void setChartLayersWidth(float chartLayersWidth) {
        this.chartLayersWidth = chartLayersWidth;
    }

    @Override
    public void onReset() {

    }

    @Override
    public void onResume() {
        // Redraws on resume; the other listener callbacks do nothing.
        this.invalidate();

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onQuoteRefreshed(Symbol symbol, ChartModel model) {

    }

    @Override
    public void onQuoteLoaded(Symbol symbol, ChartModel model) {

    }

    @Override
    public void onCrosshairMoved(int key, Object value) {

    }

    @Override
    public void onDataLoaded(Feed feed, Symbol symbol, int from, int to) {

    }

    @Override
    public void onSelectionChanged(int selectedIndex, int index) {

    }

    @Override
    public void onLoadStarted() {

    }

    public LabelProvider getProvider() {
        return provider;
    }

    public void setProvider(LabelProvider provider) {
        this.provider = provider;
    }

}
