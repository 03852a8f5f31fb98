/*
 * A list-row View that binds a Symbol and its group to a CellPainter, sizes itself to one of two
 * fixed heights and delegates all drawing to draw2. Pressed or checked state becomes the painter's
 * highlight, and editing or simple mode becomes its simple flag. As a chart and favicon listener
 * it repaints only the affected region once a tiny chart or favicon arrives. Invalidation is
 * posted through the activity's UI thread, so loader callbacks can trigger it from other threads.
 */
package com.fennevel.ssgen.cell;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.widget.Checkable;

import com.fennevel.ssgen.AppContext;
import com.fennevel.ssgen.Canvas2;
import com.fennevel.ssgen.RectF2;
import com.fennevel.ssgen.commonobjc.domain.AppProperties;
import com.fennevel.ssgen.commonobjc.domain.Symbol;
import com.fennevel.ssgen.commonobjc.domain.SymbolGroup;
import com.fennevel.ssgen.commonobjc.quotes.ChartListener;
import com.fennevel.ssgen.commonobjc.quotes.ChartLoader;

public class QuoteCellView extends View implements Checkable, ChartListener, Symbol.FaviconListener {

    /**
     * Expanded rows are (40 + 44) = 84 dp tall and collapsed rows 45 dp; CellPainter only draws
     * its panel in cells taller than 44 px.
     */
    private static final int expandedHeight = (int)DpUtil.dpToPx(CellPainter.getExpandedExtraHeight() + 44);
    private static final int collapsedHeight = (int)DpUtil.dpToPx(45);

    /**
     * Shared loader, created lazily by getHelper under the class lock.
     */
    private static ChartLoader helper;


    /**
     * Stored only; onDraw highlights from the pressed and checked state instead of these flags.
     */
    boolean highlighted;
    boolean selected;

    private boolean localEditing;
    private boolean checked;
    private CellPainter painter;
    private boolean missingCompanyName;
    private boolean showSimpleInfo;


    private int measuredHeight;
    private Rect drawingRect = new Rect();


    private RectF2  cellBounds = new RectF2();

    private Canvas2 canvasPainter = new Canvas2();

    /**
     * Editing suppresses tiny-chart loading, forces simple drawing and prevents expansion; it
     * takes effect on the next draw and the next bind's height check.
     */
    public void setEditing(boolean editing){

        this.setLocalEditing(editing);
    }


    public QuoteCellView(Context context) {
        super(context);
        setPainter(new CellPainter());
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        return super.onCreateDrawableState(extraSpace);
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        this.invalidateOnMain();
    }

    /**
     * Posts invalidate to the UI thread so it can be called from loader callbacks.
     */
    private void invalidateOnMain(){
        AppContext.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                   invalidate();
            }
        });
    }

    /**
     * Records whether the company name is null or empty, then binds and repaints.
     */
    public void bindSecurity(Symbol symbol, SymbolGroup group){
        this.setMissingCompanyName(symbol.getCompanyName() == null || symbol.getCompanyName().length() == 0);
        this.bindSecurityAndRefresh(symbol, group, true);
    }

    /**
     * symbol must be non-null. different compares references, so rebinding the same object does
     * not trigger a repaint.
     */
    public void bindSecurityAndRefresh(Symbol symbol, SymbolGroup group, boolean refresh){
        boolean different = getPainter().getSecurity() != symbol;
        if (!this.getLocalEditing() && symbol.isTinyChartStale()){
            getHelper().queueTinyChart(symbol, this);
        }



        // setSecurity then sets the view state again from symbol.getGroup(), which replaces the
        // group passed here.
        getPainter().setViewState(group);
        getPainter().setSecurity(symbol);

        if (refresh && different){
           invalidateOnMain();
        }

        // Favicons are queued only for unlisted symbols that have none and whose website has not
        // been checked, and never in simple mode.
        if (!getShowSimpleInfo() && symbol.isUnlisted() && !symbol.hasFavicon() && !symbol.isWebsiteChecked()) {
          Symbol.queueFavicon(this, symbol);
        }

        // A new height is stored in measuredHeight and forceLayout makes the next onMeasure report
        // it.
        int height = this.computeHeight();
        if (this.getHeight() != height){
            this.measuredHeight = height;
            this.forceLayout();
        }
    }

    /**
     * Requires a bound security, since its symbol name is read directly.
     */
    public void invalidateIfSecurityLinked(){
        if (getPainter().getSecurity().getSymbolName() != null){
            this.invalidate();
        }
    }

    private void setNeedsDisplayOnMainInRect(final RectF2 rect){
        AppContext.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                invalidate(rect.toRect());
            }
        });
    }

    /**
     * Refreshes the group from the security and repaints only the icon slot.
     */
    public void refreshPainter(){
        getPainter().setViewState(getPainter().getSecurity().getGroup());
        this.setNeedsDisplayOnMainInRect(getPainter().getContentBounds());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvasPainter.setCanvas(canvas);
           getDrawingRect(drawingRect);
        cellBounds.setFromRect(drawingRect);


        // The same cellBounds serves as both clip and layout bounds, so the left-side content is
        // drawn whenever the drawing rect starts left of the bar.
        boolean high = this.isPressed() || this.isChecked();
        boolean simple = this.getLocalEditing() || this.getShowSimpleInfo();
        getPainter().draw2(cellBounds, high, simple, cellBounds, canvasPainter);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(measureWidth(widthMeasureSpec),
                measureHeight(heightMeasureSpec));
    }

    /**
     * AT_MOST caps the width at 200 px; EXACTLY and UNSPECIFIED both return the spec size.
     */
    private int measureWidth(int measureSpec) {
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        int result;
        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else if (specMode == MeasureSpec.AT_MOST) {
            result = Math.min(specSize, 200);
        } else {
            result = specSize;
        }
        return result;
    }

    /**
     * Ignores the height spec; the height is computed once and then cached until a bind finds a
     * different value.
     */
    private int measureHeight(int measureSpec){
        if (this.measuredHeight == 0){
            this.measuredHeight = this.computeHeight();
        }
        return this.measuredHeight;
    }

    public int computeHeight(){
        // Expands only when the preference is on, the row is not being edited and the security has
        // history for the current group.
        boolean expand = QuoteCellView.isDisplayQuoteAndPerformance() && !this.localEditing && getPainter().getSecurity().hasHistory(getPainter().getViewState());
        return (expand ? expandedHeight : collapsedHeight);

    }

    private static final String displayQuoteAndPerformanceKey = "displayQuoteAndPerformance";
    public static void setDisplayQuoteAndPerformance(boolean displayQuoteAndPerformance) {
        AppProperties.setBoolean(displayQuoteAndPerformanceKey, displayQuoteAndPerformance);
    }

    public static boolean isDisplayQuoteAndPerformance() {
        // Two-level lookup: the stored value, else the ".defaultValue" property, else true.
        return AppProperties.getBoolean(displayQuoteAndPerformanceKey, AppProperties.getBoolean(displayQuoteAndPerformanceKey + ".defaultValue", true));
    }

    @Override
    public void onBatchComplete() {
        //do nothing
    }

    @Override
    public boolean wantsChart(Symbol chart){
        // Matches by symbol-name equality and answers false if either symbol or its name is null.
        return this.painter.getSecurity() != null && this.painter.getSecurity().getSymbolName() != null && chart != null && chart.getSymbolName() != null && this.painter.getSecurity().getSymbolName().equals(chart.getSymbolName());
    }




    @Override
    public void onChartLoaded(Symbol chart) {
        // Repaints only the logo-box region for the current width.
        setNeedsDisplayOnMainInRect(getPainter().getBoundsForWidth(this.getWidth()));
    }

    @Override
    public void onFaviconsLoaded() {

        this.refreshPainter();
    }

    /**
     * The lock covers creation only; the field is read again after the lock is released.
     */
    public static ChartLoader getHelper() {
        synchronized (QuoteCellView.class){
            if (helper == null) {
                helper = new ChartLoader();
            }
        }
        return helper;
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    public boolean getLocalEditing() {
        return localEditing;
    }

    public void setLocalEditing(boolean localEditing) {
        this.localEditing = localEditing;
    }

    public boolean getMissingCompanyName() {
        return missingCompanyName;
    }

    public void setMissingCompanyName(boolean missingCompanyName) {
        this.missingCompanyName = missingCompanyName;
    }

    public boolean getShowSimpleInfo() {
        return showSimpleInfo;
    }

    public void setShowSimpleInfo(boolean showSimpleInfo) {
        this.showSimpleInfo = showSimpleInfo;
    }

    public CellPainter getPainter() {
        return painter;
    }

    public void setPainter(CellPainter painter) {
        this.painter = painter;
    }

    @Override
    public void setChecked(boolean checked) {
        // Repaints only on an actual change, and only when the bound security has a symbol name.
        if (this.checked != checked) {
            this.checked = checked;
            this.invalidateIfSecurityLinked();
        }
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void toggle() {
        setChecked(!isChecked());
    }
}
