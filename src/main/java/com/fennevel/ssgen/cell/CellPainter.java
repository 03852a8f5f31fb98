/*
 * Paints one quote row onto a Canvas2 wrapper. Depending on the cell it draws an accent or white
 * background and, for tall cells, a two-row holdings panel (gain, today's change, market value,
 * position). It then draws the left icon or spot-color square, a bordered logo box, a title whose
 * font shrinks to fit, the company name and a rounded caption pill. On the right sits a gradient
 * change bar carrying the price and detail text. Per-row texts come from setSecurity, while layout
 * rectangles, fonts and scratch objects are static and shared by every painter; draw2 re-anchors
 * those rectangles to each cell's right edge before using them.
 */
package com.fennevel.ssgen.cell;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import com.fennevel.ssgen.Canvas2;
import com.fennevel.ssgen.Capabilities;
import com.fennevel.ssgen.ImageLoader;
import com.fennevel.ssgen.Point;
import com.fennevel.ssgen.RectBounds;
import com.fennevel.ssgen.RectF2;
import com.fennevel.ssgen.TextStyle;
import com.fennevel.ssgen.commonobjc.cacharts.ChartText;
import com.fennevel.ssgen.commonobjc.domain.AppProperties;
import com.fennevel.ssgen.commonobjc.domain.Symbol;
import com.fennevel.ssgen.commonobjc.domain.SymbolGroup;
import com.fennevel.ssgen.commonobjc.domain.documents.SpotPrices;
import com.fennevel.ssgen.commonobjc.domain.trade.TradeGroup;
import com.fennevel.ui.ListViewHelper;

public class CellPainter {

    /**
     * Title-width thresholds in pixels that decide when the title font shrinks; the lower of each
     * pair applies when a caption pill has to fit beside the title.
     */
    private static final float collapsedWidthLimit = DpUtil.dpToPx(70);
    private static final float mediumWidthLimit = DpUtil.dpToPx(100);
    private static final float largeWidthLimit = DpUtil.dpToPx(120);
    private static final float extraLargeWidthLimit = DpUtil.dpToPx(150);

    /**
     * Two-stop colour pairs for the vertical change-bar gradients, top colour first; the strong
     * pairs are chosen for moves beyond 2%, the weak pairs otherwise.
     */
    private static final int[] strongPositiveColors = {0xFF5E9D5E, 0xFF005100 };
    private static final int[] strongNegativeColors = {0xFFA53D3D, 0xFF510000 };
    private static final int[] weakPositiveColors = {0xFF96AD96, 0xFF496B49 };
    private static final int[] weakNegativeColors = {0xFFCD8D8D, 0xFFA53D3D };
    private static final int[] fadeColors = {0x00000000, 0x99000000 };

    /**
     * These drawables are static and get new bounds right before each draw, so all painters share
     * them.
     */
    private static GradientDrawable strongPositiveBar = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, strongPositiveColors);
    private static GradientDrawable strongNegativeBar = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, strongNegativeColors);
    private static GradientDrawable weakPositiveBar = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, weakPositiveColors);
    private static GradientDrawable weakNegativeBar = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, weakNegativeColors);
    private static GradientDrawable fadeGradient = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, fadeColors);

    /**
     * Cells narrower than 290 dp use the stacked layout: a smaller title, the company name under
     * it and the logo box moved down.
     */
    private static final int narrowWidthLimit = (int)DpUtil.dpToPx(290);

    /**
     * Nominal title size and logo height in dp; logoHeightPx is the pixel height that icons are
     * actually scaled to.
     */
    static int baseFontSize = 25;
    static int logoHeight = 16;
    static int logoHeightPx = (int)DpUtil.dpToPx(logoHeight);


    /**
     * Scratch geometry reused by every instance; each draw overwrites them, so no value survives
     * from one call to the next.
     */
    private static Point textPosition = new Point(0.0f, 0.0f);
    private static RectF2 scratchBounds = new RectF2(0.0f, 0.0f, 0.0f, 0.0f);
    private static Rect scratchRect = new Rect();

    /**
     * upColor and downColor tint the part of the price after the split point; accentColor fills
     * highlighted rows and colours the caption text there.
     */
    private static int accentColor = ListViewHelper.getAccentColor();
    private static int neutralColor = Color.argb(255,0xE5,0xE5,0xE5);
    private static int upColor = Color.argb(255,0x99,0xF2,0x99);
    private static int downColor = Color.argb(255,0xF2,0xCC,0xCC);



    /**
     * Read once when the class loads, so later changes to the property do not reach this field.
     */
    private static boolean showTinyIntradayCharts = AppProperties.getBoolean("showTinyIntradayChartsInSymbolCell",true);

    /**
     * Top-left of the icon slot: with base 25 and logo 16, y = (25 - 16) / 2 + 1 = 4 + 1 = 5 under
     * integer division, so the point is (4, 5).
     */
    private static Point chartOrigin = Point.create(4, (baseFontSize - logoHeight)/2 + 1);
    private static TextStyle selectedTitleFont = TextStyle.create( Typeface.create("Helvetica", Typeface.BOLD), 15);
    private static TextStyle titleFont = TextStyle.create( Typeface.create("Helvetica", Typeface.BOLD), baseFontSize);
    /**
     * The scaled sizes truncate: (int)(25 / 2.0) gives 12 and (int)(25 * 0.75) gives 18.
     */
    private static TextStyle halfTitleFont = TextStyle.create( Typeface.create("Helvetica", Typeface.BOLD), (int)(baseFontSize / 2.0));
    private static TextStyle threeQuarterTitleFont = TextStyle.create(Typeface.create("Helvetica", Typeface.BOLD), (int)(baseFontSize * 0.75));
    private static TextStyle priceFont = TextStyle.create( Typeface.create("Helvetica", Typeface.BOLD), 25);
    private static TextStyle detailFont = TextStyle.create(Typeface.create("Arial", Typeface.BOLD), 12);
    private static TextStyle captionFont = TextStyle.create(Typeface.create("Helvetica", Typeface.BOLD), 12);
    private static TextStyle smallNormalFont = TextStyle.create(Typeface.create("Helvetica", Typeface.NORMAL), 11);


    /**
     * Title anchor, set in the static block: x is the flag's width at logo height plus 8, y is -2.
     */
    private static Point flagSize;
    /**
     * Default caption offset; draw2 copies it into the scratch point rather than changing it, so
     * this shared instance keeps its value.
     */
    private static Point defaultPosition = Point.create(2,27);


    /**
     * Layout rectangles built in the static block; draw2 shifts all seven horizontally by the same
     * amount to keep them tied to the cell's right edge.
     */
    private static RectF2 barRect;
    private static RectF2 normalRect ;

    private static RectF2 narrowRect;
    private static RectF2 highlightRect;

    private static RectF2 wideRect;
    private static RectF2 wideHighlightRect;
    private static RectF2 wideInsetRect;

    private static TextStyle labelFont;
    private static TextStyle secondaryLabelFont;


    /**
     * Left-side icon drawn at chartOrigin, pushed right by the panel offset; getContentBounds
     * sizes its repaint region from it.
     */
    private Drawable icon;
    private String detailText;
    private String priceText;
    private String caption;
    private boolean showCaption;
    private String tagline;
    /*
    * Position within the price text where it is split; the part after it
    * is drawn in the change color. -1 means no split.
    */
    private int splitIndex = -1;
    /**
     * Must be set before draw2 runs, because draw2 dereferences it throughout without a null
     * check.
     */
    private Symbol security;

    private Point captionOffset;


    /**
     * Group used to look up the holdings shown in the panel; QuoteCellView also passes it when
     * deciding the expanded height.
     */
    private SymbolGroup viewState;

    static {
        // Only the flag bitmap's aspect ratio is used, to reserve room for it before the title.
        BitmapDrawable flag =  (BitmapDrawable)ImageLoader.load("us");


        // Example: a 32×16 bitmap gives a ratio of 2, so x = 2 × 16 + 8 = 40; logoHeight is the dp
        // number here, not the pixel height.
        flagSize = Point.create((int)(((float)flag.getBitmap().getWidth() / (float)flag.getBitmap().getHeight()) * logoHeight) + 8, -2);

        barRect = RectF2.create(195, -2, 125, 50);
        normalRect =  RectF2.create(137, 5, 50, 15);

        // The copies start out equal to normalRect; the highlight and inset variants shrink by 1
        // dp on every side, so a 1 dp neutral border shows around their white fill.
        narrowRect = new RectF2(normalRect);
        highlightRect = new RectF2(normalRect);
        highlightRect.getOrigin().setX(highlightRect.getOrigin().getX()+ DpUtil.dpToPx(1));
        highlightRect.getOrigin().setY(highlightRect.getOrigin().getY() + DpUtil.dpToPx(1));
        highlightRect.getSize().setX(highlightRect.getSize().getX() - DpUtil.dpToPx(2));
        highlightRect.getSize().setY(highlightRect.getSize().getY() - DpUtil.dpToPx(2));


        // wideRect keeps normalRect's x and size but sits 30 dp from the top, below the title, for
        // narrow cells.
        wideRect = new RectF2(normalRect);
        wideRect.getOrigin().setY(DpUtil.dpToPx(30));
        wideHighlightRect = new RectF2(wideRect);


        wideInsetRect = new RectF2(wideRect);
        wideInsetRect.getOrigin().setX(wideInsetRect.getOrigin().getX() + DpUtil.dpToPx(1));
        wideInsetRect.getOrigin().setY(wideInsetRect.getOrigin().getY() + DpUtil.dpToPx(1));
        wideInsetRect.getSize().setX(wideInsetRect.getSize().getX() - DpUtil.dpToPx(2));
        wideInsetRect.getSize().setY(wideInsetRect.getSize().getY() - DpUtil.dpToPx(2));

        labelFont = TextStyle.create(Typeface.create("Helvetica", Typeface.BOLD), 14);
        secondaryLabelFont = TextStyle.create(Typeface.create("Helvetica", Typeface.BOLD),14);

    }

    /**
     * New painters show the company-name caption by default, positioned at the shared default
     * offset.
     */
    public CellPainter() {
        this.setShowCaption(true);
        this.setCaptionOffset(defaultPosition);
    }

    /**
     * A null security leaves the previous texts and group in place. Otherwise the group, exchange
     * URL (as detail text), price text, change text (as tagline) and chart index (as the price
     * split point) are copied, and draw2 shows them until the next call.
     */
    public void setSecurity(Symbol security){
        this.security = security;
        if (security != null) {
            setViewState(security.getGroup());
            setDetailText(security.getExchangeUrl());
            setPriceText(security.getPriceText());
            setTagline(security.getChangeText());
            setSplitIndex(security.getChartIndex());
        }
    }

    /**
     * clipRect only decides whether the left-side content is painted, while bounds supplies the
     * size for every layout calculation. highlight switches to white text on the accent fill and
     * skips the change bar. simple skips the logo box, change bar, price and detail text.
     */
    public void draw2(RectF2 clipRect, boolean highlight, boolean simple, RectF2 bounds, Canvas2 canvas) {

        boolean narrow = isNarrow(bounds.getSize().getX());
        int textColor = Color.BLACK;
        int secondaryColor = Color.DKGRAY;

        // moves icon, title and caption right while the transaction indicator is drawn
        float transactionLeftOffset = 0;
        {
            if (highlight) {

                canvas.setColor(accentColor);

                canvas.drawRect(bounds);

               textColor = Color.WHITE;
                secondaryColor= Color.WHITE;
            } else {
                canvas.setColor(Color.WHITE);
                canvas.drawRect(bounds);


            }


        }

        // The panel needs a cell taller than 44 raw pixels and the preference switched on; it is
        // dropped again below when the security has no trades for the current group.
        boolean showTransactionIndicator = bounds.getSize().getY() > 44 && QuoteCellView.isDisplayQuoteAndPerformance();

        TradeGroup bar = null;
        if (showTransactionIndicator ){
            bar = this.getSecurity().getBarFor(this.getViewState());
            if (bar == null || bar.getTrades().size() == 0){
                showTransactionIndicator = false;
            }
        }

        if (showTransactionIndicator) {

            int dayColor = bar.getCostColor();
            String gainSummary = bar.getPositionSummary();
            String valueText = bar.getMarketValueText();

            String costText = bar.getTotalCostText();

            String dayChangeText = bar.getDayChangeText();

            // Column layout: in a 400 px cell, spread = (400 - 7) / 2 = 196.5 and the divider sits
            // at 7 + 196.5 = 203.5. Left values end 5 dp before the divider, right labels start 5
            // dp after it, and right values end 5 px from the cell edge.
            float titleSize = getIconSpacing();
            transactionLeftOffset = DpUtil.dpToPx( titleSize);
            float gainAndValueSpread = (bounds.getSize().getX() - titleSize) / 2;
            float gainDaySpread = titleSize + gainAndValueSpread;

            int columnSpacing = (int)DpUtil.dpToPx( 5.0f);

            canvas.setTextColor(highlight ? Color.WHITE :
                                    Color.DKGRAY);

            // Labels use an unscaled x and a y converted to dp, so they line up with their values.
            textPosition.setAt(2 + titleSize, DpUtil.dpToPx(50.0f));
            canvas.drawText("Gain", textPosition, labelFont);

            // Values are right-aligned by subtracting their measured width from their column's
            // right edge.
            RectBounds costBounds = ChartText.measureBounds(costText, labelFont);

            textPosition.setX(gainDaySpread - columnSpacing - costBounds.getWidth());
            textPosition.setY(DpUtil.dpToPx( 50.0f));

            canvas.setTextColor(highlight ? Color.WHITE : dayColor);

            canvas.drawText(costText, textPosition, labelFont);

            canvas.setTextColor(highlight ? Color.WHITE :
                                    Color.DKGRAY);
            textPosition.setX(columnSpacing + gainDaySpread);
            textPosition.setY(DpUtil.dpToPx( 50.0f));
            canvas.drawText("Today", textPosition, labelFont);

            RectBounds dayChangeTextBounds = ChartText.measureBounds(dayChangeText, labelFont);
            textPosition.setX(bounds.getSize().getX() - 5.0f - dayChangeTextBounds.getWidth());
            textPosition.setY(DpUtil.dpToPx(50.0f));
            canvas.setTextColor(highlight ? Color.WHITE : bar.getDayChangeColor());
            canvas.drawText(dayChangeText, textPosition, labelFont);

            canvas.setTextColor(highlight ? Color.WHITE : Color.DKGRAY);
            int valueColor = (highlight ? Color.WHITE : Color.DKGRAY);


            textPosition.setAt(2 + titleSize, DpUtil.dpToPx(67.0f));
            canvas.drawText("Mkt Val", textPosition, labelFont);
            RectBounds valueTextBounds = ChartText.measureBounds(valueText, labelFont);

            canvas.setTextColor(valueColor);

            textPosition.setX(gainDaySpread - columnSpacing - valueTextBounds.getWidth());
            textPosition.setY(DpUtil.dpToPx( 67.0f));
            canvas.drawText(valueText, textPosition, labelFont);

            valueColor = (highlight ? Color.WHITE : Color.DKGRAY);

            textPosition.setX(columnSpacing + gainDaySpread);
            textPosition.setY(DpUtil.dpToPx(67.0f));
            canvas.drawText("Pos", textPosition, labelFont);

            RectBounds positionSummaryBounds = ChartText.measureBounds(gainSummary, labelFont);

            canvas.setTextColor(valueColor);

            textPosition.setX(bounds.getSize().getX() - 5.0f - positionSummaryBounds.getWidth());
            textPosition.setY(DpUtil.dpToPx(67.0f));
            canvas.drawText(gainSummary, textPosition, labelFont);


            // Vertical divider at the column split, 0.5 dp wide and 30 dp tall, starting at the
            // label row.
            canvas.setColor(Color. LTGRAY);


            scratchBounds.setRect(gainDaySpread, DpUtil.dpToPx(50.0f), DpUtil.dpToPx(0.5f), DpUtil.dpToPx(30));

            canvas.drawRect(scratchBounds);


            canvas.setColor(Color. LTGRAY);
            // Thin horizontal rule just above the panel rows, running from x 25 to 3 px past the
            // cell width.
            scratchBounds.setRectAt(25.0f, DpUtil.dpToPx(48.0f + 0.0f), bounds.getSize().getX() + 3.0f - 25, 0.5f);
            canvas.drawRect(scratchBounds);

            // Left-edge stripe in the cost colour, 5 dp wide, leaving 2 dp free at the top and at
            // the bottom.
            canvas.setColor(dayColor);
            scratchBounds.setRect(2.0f, DpUtil.dpToPx(2.0f + 0.0f), DpUtil.dpToPx(5), bounds.getSize().getY() - DpUtil.dpToPx(4));
            canvas.drawRect(scratchBounds);
        }

        // Gap between the bar's right end and the cell's right edge; for example, bar origin x
        // 195, width 125 and a 360 px cell give 40.
        float offsetx = (bounds.getSize().getX() - barRect.getSize().getX() - barRect.getOrigin().getX());

        // The shift changes static rects shared by all painters. Once they are aligned, later
        // draws at the same width compute 0 and skip this, while a width change shifts all seven
        // again. Gaps under one pixel truncate to 0 and are ignored.
        if ((int)offsetx != 0) {

            shiftX(barRect, offsetx);
            shiftX(wideInsetRect, offsetx);
            shiftX(wideRect, offsetx);
            shiftX(wideHighlightRect, offsetx);
            shiftX(highlightRect, offsetx);
            shiftX(normalRect, offsetx);
            shiftX(narrowRect, offsetx);
        }

        // The icon, logo, title, company name and caption are painted only when the clip region
        // starts left of the change bar.
        if (clipRect.getOrigin().getX() < barRect.getOrigin().getX()) {


            // On supported devices, spot quotes get a solid square in their default colour, one
            // pixel larger than the logo height, in place of the icon.
            if (Capabilities.getInstance().isSupported() && this.getSecurity().isSpotQuote()) {

                canvas.setColor(
                        (Integer) SpotPrices.getInstance().getDefaultColors().get(getSecurity().getSymbolName()));

                scratchBounds.setRect(chartOrigin.getX(),  chartOrigin.getY(),  logoHeightPx + 1, logoHeightPx + 1);
                canvas.drawRect(scratchBounds);
            } else if (this.icon != null) {
                int iconOriginX = (int)(chartOrigin.getX() + transactionLeftOffset);
                int iconOriginY = (int)chartOrigin.getY();
                int iconWidth;
                int iconHeight;
                // Bitmaps are scaled to logoHeightPx keeping their aspect ratio, so a 64×32 bitmap
                // with logoHeightPx 32 becomes 64×32; other drawables use their intrinsic size
                // treated as dp.
                if (this.icon instanceof BitmapDrawable && ((BitmapDrawable)this.icon).getBitmap() != null){
                    Bitmap src = ((BitmapDrawable)this.icon).getBitmap();
                    iconHeight = logoHeightPx;
                    iconWidth = (int)(((float)src.getWidth() / (float)src.getHeight()) * logoHeightPx);
                } else {
                    iconWidth = (int)DpUtil.dpToPx(this.icon.getIntrinsicWidth());
                    iconHeight = (int)DpUtil.dpToPx(this.icon.getIntrinsicHeight());
                }
                scratchRect.set(iconOriginX,iconOriginY, iconWidth + iconOriginX, iconHeight + iconOriginY);
                icon.setBounds(scratchRect);

                icon.draw(canvas.getCanvas());
            }

            // Logo box: a neutral fill, then a white fill inset by 1 dp, then the security's icon
            // over the outer rectangle; narrow cells use the lowered pair.
            if (!simple && getSecurity().getIcon() != null) {
                RectF2 logoBackgroundRect = normalRect;
                RectF2 logoForegroundRect = highlightRect;

                if (narrow) {
                    logoBackgroundRect = wideRect;
                    logoForegroundRect = wideInsetRect;
                }

                canvas.setFillColor(neutralColor);
                canvas.drawRect(logoBackgroundRect);

                canvas.setFillColor(Color.WHITE);
                canvas.drawRect(logoForegroundRect);

                getSecurity().getIcon().setBounds(logoBackgroundRect.toRect());
                getSecurity().getIcon().draw(canvas.getCanvas());

            }


            canvas.setColor(textColor);


            textPosition.copyFrom(flagSize);

            // The title is measured at full size first. Narrow cells switch to the size-15 font
            // without measuring again, so titleSize keeps the full-font measurement used below to
            // place the company name.
            TextStyle cellTitleFont = titleFont;
            RectBounds titleSize = ChartText.measureBounds(getSecurity().getDisplayName(), cellTitleFont);

            String cellCaption = getCaption();

            if (narrow) {
                cellTitleFont = selectedTitleFont;
            } else {

                float height = titleSize.getHeight();
                Float midY = null;
                // Shrink rules: over 150 dp, or over 100 dp with a caption, takes half size;
                // otherwise over 120 dp, or over 70 dp with a caption, takes three-quarter size.
                if ((cellCaption != null && titleSize.getWidth() > mediumWidthLimit) || (titleSize.getWidth() > extraLargeWidthLimit)) {
                    cellTitleFont = halfTitleFont;

                    titleSize = ChartText.measureBounds(getSecurity().getDisplayName(), cellTitleFont);

                    midY = titleSize.getHeight();
                } else if ((cellCaption != null && titleSize.getWidth() > collapsedWidthLimit) || titleSize.getWidth() > largeWidthLimit) {
                    cellTitleFont = threeQuarterTitleFont;
                    titleSize = ChartText.measureBounds(getSecurity().getDisplayName(), cellTitleFont);

                    midY = titleSize.getHeight();
                }

                // Moves a shrunk title down by half the height it lost plus 1 dp so it stays
                // centred on the original line; heights 30 and 15 give 7.5 px plus 1 dp.
                if (midY != null) {
                    float offset = (height - midY) / 2;
                    textPosition.setY(textPosition.getY() + offset +DpUtil.dpToPx(1));
                }
            }


            float titleHeight = titleSize.getHeight();

            float titleWidth = titleSize.getWidth();

            textPosition.setX(textPosition.getX() + transactionLeftOffset);

            canvas.drawText(this.getSecurity().getDisplayName(), textPosition, cellTitleFont);

            if (isShowCaption()) {

                canvas.setColor(secondaryColor);

                TextStyle companyFont = captionFont;

                // The company name starts at captionOffset; narrow cells instead put it under the
                // title at flagSize's x, the title height plus 4 dp lower, in the smaller normal
                // font.
                textPosition.copyFrom(captionOffset);


                if (narrow) {
                    textPosition.copyFrom(flagSize);

                    textPosition.setY(textPosition.getY() + titleHeight + DpUtil.dpToPx(4));
                    companyFont = smallNormalFont;

                }
                textPosition.setX(textPosition.getX() + transactionLeftOffset);


                canvas.drawText(this.getSecurity().getCompanyName(), textPosition, companyFont);
            }

            // Caption pill: its width is the text width plus 8 dp on each side and its height is
            // 18 dp, with a corner radius of half the height for fully rounded ends. At density 2,
            // a 40 px caption gives a pill 72 px wide, 36 px tall, with radius 18.
            if (cellCaption != null) {

                float captionWidth =  ChartText.measureBounds(cellCaption, captionFont).getWidth();
                int marginSize = (int)DpUtil.dpToPx(8);
                float width =captionWidth +  marginSize  * 2;
                int height = (int)DpUtil.dpToPx(18);


                // Narrow cells pin the pill 25 dp from the top; wide cells place it 5 dp after the
                // title's measured width.
                if (narrow) {

                    scratchBounds.setRect(transactionLeftOffset + DpUtil.dpToPx(2), DpUtil.dpToPx(25), width, height);


                } else {

                    float start = transactionLeftOffset + flagSize.getX() + titleWidth +DpUtil.dpToPx( 5);

                    scratchBounds.setRect(start, DpUtil.dpToPx(5), width, height);
                }
                // titleHeight is reused as the caption text's y position: the pill's top plus 2
                // dp.
                titleHeight = scratchBounds.getOrigin().getY();

                int topMargin = 2;

                titleHeight = titleHeight + DpUtil.dpToPx(topMargin);

                textPosition.set(marginSize + scratchBounds.getOrigin().getX(), titleHeight);

                canvas.save();
                canvas.drawRoundRect(scratchBounds, height/2);

                if (!highlight) {
                    canvas.setColor(Color.GRAY);
                    canvas.setStyle(Paint.Style.FILL);


                    canvas.setColor(Color.WHITE);

                    canvas.drawText(cellCaption, textPosition, captionFont);
                } else {
                    canvas.setColor( Color.WHITE);

                    canvas.setStyle(Paint.Style.FILL);
                    canvas.setColor(accentColor);

                    canvas.drawText(cellCaption, textPosition, captionFont);
                }

            }
        }

        if (!simple) {
            // Fractional change; a change of 3 on a price of 100 gives 0.03.
            float percentageChange = (float)(getSecurity().getChange() / getSecurity().getPrice());
            if (!highlight) {
                boolean isPositive = percentageChange > 0.0f;

                GradientDrawable changeBar;
                // A magnitude above 0.02 takes a strong bar. Exactly zero counts as not positive,
                // so both -0.01 and 0 get the weak negative bar.
                if (Math.abs(percentageChange) > 0.02) {
                    if (isPositive) {
                        changeBar = strongPositiveBar;
                    } else {
                        changeBar = strongNegativeBar;
                    }
                } else if (isPositive) {
                    changeBar = weakPositiveBar;
                } else {
                    changeBar = weakNegativeBar;
                }
                // The bar runs from barRect's x to the cell's right edge, and from the top down to
                // the bar rectangle's bottom.
                changeBar.setBounds((int)barRect.getOrigin().getX(), 0, (int)bounds.getSize().getX(), (int)(barRect.getSize().getY() + barRect.getOrigin().getY()));
                changeBar.draw(canvas.getCanvas());

                // Three 1 dp strips, stepping left from dark to light grey, shade the bar's left
                // edge.
                scratchBounds.setRect(barRect.getOrigin().getX() - DpUtil.dpToPx(1), barRect.getOrigin().getY(), DpUtil.dpToPx(1), barRect.getSize().getY());
                canvas.setColor(Color.DKGRAY);
                canvas.drawRect(scratchBounds);

                canvas.setColor(Color.GRAY);
                scratchBounds.getOrigin().setX(scratchBounds.getOrigin().getX() - DpUtil.dpToPx(1));
                canvas.drawRect(scratchBounds);

                canvas.setColor(Color.LTGRAY);
                scratchBounds.getOrigin().setX(scratchBounds.getOrigin().getX() - DpUtil.dpToPx(1));
                canvas.drawRect(scratchBounds);
            }

            // The price is right-aligned with 4 dp of padding. The whole string is drawn in dark
            // grey 1 dp higher as a shadow, then the part before splitIndex in white. priceText
            // must be non-null, and splitIndex, unless it is -1, must lie within its length.
            float priceWidth = ChartText.measureWidth(this.priceText, priceFont);
            float padding = DpUtil.dpToPx(4);
            float priceX = bounds.getSize().getX() - priceWidth - padding;

            // With price text "12.50 +0.30" and split index 5, the parts are "12.50" and " +0.30";
            // -1 draws the whole text white and leaves the second part empty.
            String firstPart = getSplitIndex() != -1 ? this.priceText.substring(0, getSplitIndex()) : this.priceText;
            String secondPart;
            if (getSplitIndex() != -1) {
                secondPart = this.priceText.substring(getSplitIndex());
            } else {
                secondPart = "";
            }

            canvas.setColor(Color.DKGRAY);
            textPosition.set(priceX, DpUtil.dpToPx(-2));
            canvas.drawText(this.priceText, textPosition, priceFont);

            canvas.setColor(Color.WHITE);
            textPosition.set(priceX, DpUtil.dpToPx(-1));
            canvas.drawText(firstPart, textPosition, priceFont);

            // The second part is right-aligned to the same edge, so it covers the tail of the
            // shadowed string in the up or down colour.
            if (secondPart.length() > 0) {
                float secondPartWidth = ChartText.measureWidth(secondPart, priceFont);
                float secondPartX = bounds.getSize().getX() - secondPartWidth - padding;
                if (getSecurity().getChangePercent() > getSecurity().getPrice()) {
                    canvas.setColor(downColor);
                } else {
                    canvas.setColor(upColor);
                }
                textPosition.set(secondPartX, DpUtil.dpToPx(-1));
                canvas.drawText(secondPart, textPosition, priceFont);
            }

            // Detail text uses the same shadow: dark grey at 26 dp, then white at 27 dp,
            // right-aligned with the price padding.
            RectBounds detailBounds = ChartText.measureBounds(detailText, detailFont);
            int detailX = (int)(bounds.getSize().getX() - detailBounds.getWidth() - padding);

            canvas.setColor(Color.DKGRAY);
            textPosition.set(detailX, DpUtil.dpToPx(26));
            canvas.drawText(detailText, textPosition, detailFont);

            canvas.setColor(Color.WHITE);
            textPosition.set(detailX, DpUtil.dpToPx(27));
            canvas.drawText(detailText, textPosition, detailFont);
        }
    }

    /**
     * Returns 7, which panel layout uses as raw pixels, while transactionLeftOffset and the
     * content width convert it from dp.
     */
    private static float getIconSpacing(){
        return 7;
    }

    /**
     * The width is in pixels and is compared against the 290 dp limit already converted to pixels.
     */
    public boolean isNarrow(float width) {
        return width < narrowWidthLimit;
    }

    /**
     * Changes the rectangle in place, which for the static rects affects every painter.
     */
    private void shiftX(RectF2 rect, float amount){
        rect.getOrigin().setX(rect.getOrigin().getX() + amount);
    }


    /**
     * Region around the icon slot that QuoteCellView repaints after favicons load. It starts at
     * chartOrigin; with an icon its width is the icon width plus 7 dp of spacing, and bitmap pixel
     * sizes are converted as if they were dp. Without an icon both extents are 0. The last two
     * arguments are the origin plus those extents.
     */
    public RectF2 getContentBounds() {
        int iconHeight = 0;

        int iconOriginX = (int)(chartOrigin.getX());
        int iconOriginY = (int)(chartOrigin.getY());
        int chartWidth;
        if (icon != null){
            int iconWidth;
            if (this.icon instanceof BitmapDrawable && ((BitmapDrawable)this.icon).getBitmap() != null) {
                Bitmap bitmap = ((BitmapDrawable) this.icon).getBitmap();
                iconWidth = (int)DpUtil.dpToPx(bitmap.getWidth());
                iconHeight = (int)DpUtil.dpToPx(bitmap.getHeight());
            } else {
                iconWidth = (int)DpUtil.dpToPx( icon.getIntrinsicWidth());
                iconHeight = (int)DpUtil.dpToPx(icon.getIntrinsicHeight());
            }


            chartWidth = (int)(iconWidth + DpUtil.dpToPx(getIconSpacing()));
        } else {
            chartWidth = 0;
        }
        return new RectF2(iconOriginX, iconOriginY, chartWidth + iconOriginX, iconHeight + iconOriginY);
    }

    /**
     * Logo-box rectangle for a given cell width: the lowered one when narrow, otherwise
     * narrowRect, a copy of normalRect that is shifted along with it.
     */
    public RectF2 getBoundsForWidth(int width) {
        return isNarrow(width) ? wideHighlightRect : narrowRect;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

      public void setDetailText(String detailText) {
        this.detailText = detailText;
    }

     public void setPriceText(String priceText) {
        this.priceText = priceText;
    }
    public void setTagline(String tagline) {

        this.tagline =  tagline;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public int getSplitIndex() {
        return splitIndex;
    }

    public void setSplitIndex(int splitIndex) {
        this.splitIndex = splitIndex;
    }

    public boolean isShowCaption() {
        return showCaption;
    }

    public void setShowCaption(boolean showCaption) {
        this.showCaption = showCaption;
    }

    public Symbol getSecurity() {
        return security;
    }

    public void setCaptionOffset(Point captionOffset){
        this.captionOffset =  captionOffset;
    }

    /**
     * Extra dp a cell gains when the holdings panel shows; QuoteCellView adds it to a 44 dp base.
     */
    public static int getExpandedExtraHeight(){
        return 40;
    }

    public void setViewState(SymbolGroup viewState){
        this.viewState = viewState;
    }

    public SymbolGroup getViewState() {
        return viewState;
    }
}
