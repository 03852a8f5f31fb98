/*
 * Static helpers that measure and draw chart text through one shared Paint, Rect and RectBounds,
 * which is why the measuring methods are synchronized. drawText fills a translucent white box the
 * size of the measured text and then draws the label over it.
 */
package com.fennevel.ssgen.commonobjc.cacharts;

import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.fennevel.ssgen.Canvas2;
import com.fennevel.ssgen.ChartFont;
import com.fennevel.ssgen.Point;
import com.fennevel.ssgen.RectBounds;
import com.fennevel.ssgen.RectF2;

/**
 * Utility class to handle text rendering
 *
 */
public class ChartText {

    private static ChartFont defaultFont;
    /**
     * Reused as the return value of measureBounds, so each call overwrites the previous result;
     * read the numbers before measuring again.
     */
    private static RectBounds scratchSize = new RectBounds(0, 0);
    private static Paint paint = new Paint();
    private static Rect bounds = new Rect();



    public static void drawText(String text, Point origin, ChartFont font, int color, Canvas2 canvas) {
        RectBounds size = measureBounds(text, font);
        fillRect(new RectF2(origin.getX(), origin.getY(), size.getWidth(), size.getHeight()), canvas);
        drawLabel(text, origin, font, color, canvas);
    }

    public static void fillRect(RectF2 rect, Canvas2 canvas) {
        // default fill for background
        canvas.setColorRgba(1f, 1f, 1f, 0.5f);

        canvas.fillRect(rect);

    }

    public static void drawLabel(String label, Point origin, ChartFont font, int color, Canvas2 canvas) {

        // don't draw null labels
        if (null == label) {
            return;
        }

        canvas.save();
        canvas.setFillColor(color);

        // The label is shifted one pixel right of the origin, and save and restore keep the fill
        // colour change local to it.
        canvas.drawText(label, new Point(origin.getX() + 1, origin.getY()), font);

        canvas.restore();

    }


    /**
     * Uses getTextBounds, the tight pixel box of the glyphs; a null text yields a 0 by 0 size.
     */
    public static synchronized RectBounds measureBounds(String text, ChartFont font) {
        if (text == null) {
            scratchSize.setHeight(0);
            scratchSize.setWidth(0);
            return scratchSize;
        }
        paint.setTextSize(font.getTextSize());
        paint.setTypeface(font.getTypeface());
        paint.getTextBounds(text, 0, text.length(), bounds);
        scratchSize.setFromRect(bounds);
        return scratchSize;
    }



    /**
     * Uses measureText, the advance width, which can differ from the width measureBounds reports
     * for the same text.
     */
    public static synchronized float measureWidth(String text, ChartFont font) {
        if(text == null) return 0;
        paint.setTextSize(font.getTextSize());
        paint.setTypeface(font.getTypeface());
        return paint.measureText(text);
    }


    public static ChartFont getDefaultFont() {
        if (defaultFont == null) defaultFont = ChartFont.create(Typeface.DEFAULT_BOLD, 12);
        return defaultFont;
    }

}
