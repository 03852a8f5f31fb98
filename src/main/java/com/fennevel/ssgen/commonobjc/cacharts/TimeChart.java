/*
 * Assembles a full time chart: a main ChartContainer on the left, a vertical label column on the
 * right and an optional time-label strip along the bottom. One ChartLabelProvider feeds both the
 * time labels and the main layer's grid lines, so both follow the same model. setMainLayer must be
 * called before layout or setChartController2, since both read the main layer; setChartController2
 * moves the listeners from the old model to the new one.
 */
package com.fennevel.ssgen.commonobjc.cacharts;

import android.content.Context;

import com.fennevel.ssgen.BaseChartLayer;
import com.fennevel.ssgen.Canvas2;
import com.fennevel.ssgen.RectF2;
import com.fennevel.ssgen.cell.DpUtil;
import com.fennevel.ssgen.commonobjc.domain.ChartListener;
import com.fennevel.ssgen.commonobjc.domain.ChartModel;
import com.fennevel.ssgen.commonobjc.domain.Feed;
import com.fennevel.ssgen.commonobjc.domain.Symbol;

public class TimeChart extends BaseChartLayer implements ChartListener {

	/**
	 * Strip height shared by every TimeChart, 15dp converted to pixels once when the class loads.
	 */
	public static int timeLabelsHeight = (int) DpUtil.dpToPx(15.0f);


	private ChartContainer mainLayer;
	private HorizontalLabels timeLabels;
	private VerticalLabels verticalLabels;
	public float verticalLabelsWidth;

	private ChartLabelProvider timeChartLinesProvider;
	private boolean timeLabelsVisible;
	private ChartModel chartController;

	
	public boolean getTimeLabelsVisible() {
		return timeLabelsVisible;
	}



	public TimeChart(Context context) {
		super(context);
		
		setTimeLabels(new HorizontalLabels(context));
		setVerticalLabels(new VerticalLabels(context));
		setVerticalLabelsWidth(DpUtil.dpToPx(50.0f));
		this.attachSublayer(getTimeLabels());
		this.attachSublayer(getVerticalLabels());
		getTimeLabels().relayout();
		getVerticalLabels().relayout();
		
		// The provider is created here and handed to the time labels; setMainLayer later gives the
		// same instance to the grid.
		this.setTimeChartLinesProvider(new ChartLabelProvider());
		getTimeLabels().setProvider(getTimeChartLinesProvider());
		this.setTimeLabelsVisible(true);
		this.setOpaque(true);
	}



	public void setTimeLabelsVisible(boolean visible) {
		this.timeLabelsVisible = visible;
		// Hiding flags the layer, and layout also stops positioning it while hidden.
		this.getTimeLabels().setHidden(!visible);

	}



	public void setVerticalLabelsWidth(float verticalLabelsWidth) {
		this.verticalLabelsWidth = verticalLabelsWidth;
	}



	public float getVerticalLabelsWidth() {
		return verticalLabelsWidth;
	}



	public void setMainLayer(ChartContainer mainLayer) {
		this.mainLayer = mainLayer;
		// The grid's vertical lines take the shared provider before the layer is attached and laid
		// out.
		this.mainLayer.getLinesLayer().setVerticalLines(this.getTimeChartLinesProvider());
		this.attachSublayer(mainLayer);
		mainLayer.relayout();
	}



	public ChartContainer getMainLayer() {
		return mainLayer;
	}

	@Override
	public void draw(Canvas2 ctx) {
		ctx.setColor(1.0f, 1.0f, 1.0f, 1.0f);		
		ctx.fillRect(getBounds());
	}



	

	

	public void setTimeChartLinesProvider(ChartLabelProvider timeChartLinesProvider) {
		this.timeChartLinesProvider = timeChartLinesProvider;
	}



	public ChartLabelProvider getTimeChartLinesProvider() {
		return timeChartLinesProvider;
	}



	@Override
	public void layout() {
		// With a 400 x 300 frame, label column 100 and strip 30, the main layer is (0, 0, 300,
		// 270), the strip (0, 270, 400, 30) across the full width, and the column (300, 0, 100,
		// 270).
		float calcWidth = getFrame().getSize().getX() - getVerticalLabelsWidth();
		float calcHeight = this.getFrame().getSize().getY() - (this.getTimeLabelsVisible() ? timeLabelsHeight : 0);
		// With the strip hidden, the main layer takes the full height plus 1.
		getMainLayer().setFrame(new RectF2(0, 0, calcWidth, calcHeight + (this.getTimeLabelsVisible() ? 0 : 1)));
		if (this.getTimeLabelsVisible())
		{
			this.getTimeLabels().setChartLayersWidth(calcWidth);
			
			this.getTimeLabels().setFrame(new RectF2(0, calcHeight, this.getFrame().getSize().getX(), timeLabelsHeight));
			
		}
		this.getVerticalLabels().setFrame(new RectF2(calcWidth, 0, this.getVerticalLabelsWidth(), calcHeight));
		this.getVerticalLabels().relayout();
	}



	public void setChartController2(ChartModel chartController) {
		// Unregistering reads the old field, so it has to come before the assignment; the new
		// model then goes to the shared provider and receives the listeners.
		this.unregisterListeners();
		this.chartController = chartController;
		this.getTimeChartLinesProvider().setChartController(chartController);
		this.registerListeners(chartController);
	}

	
	public void registerListeners(ChartModel chartController2) {
		if (chartController2 != null)
		{
			chartController2.addListener(getTimeLabels());
			chartController2.addListener(this);
			// Three listeners per model: the time labels, this chart and the grid layer;
			// unregisterListeners removes the same three.
			chartController2.addListener(mainLayer.getLinesLayer());
		}
		
	}
	public void unregisterListeners()
	{
		if (chartController != null)
		{
			this.chartController.removeListener(getTimeLabels());
			this.chartController.removeListener(this);
			this.chartController.removeListener(mainLayer.getLinesLayer());
		}
	}



	/**
	 * These listener callbacks have no effect here.
	 */
	@Override
	public void onReset() {
		
	}



	@Override
	public void onPause() {
		
	}



	@Override
	public void onResume() {
		
	}



	@Override
	public void onSelectionChanged(int selectedIndex, int index) {
		
	}



	@Override
	public void onCrosshairMoved(int offset, Object value) {
		
	}



	@Override
	public void onQuoteRefreshed(Symbol symbol, ChartModel chartModel) {
		
	}



	@Override
	public void onQuoteLoaded(Symbol symbol, ChartModel chartModel) {
		
	}



	@Override
	public void onLoadStarted() {
		
	}



	@Override
	public void onDataLoaded(Feed feed, Symbol symbol, int start, int count) {
		
	}



	public HorizontalLabels getTimeLabels() {
		return timeLabels;
	}



	public void setTimeLabels(HorizontalLabels timeLabels) {
		this.timeLabels = timeLabels;
	}



	public VerticalLabels getVerticalLabels() {
		return verticalLabels;
	}



	public void setVerticalLabels(VerticalLabels verticalLabels) {
		this.verticalLabels = verticalLabels;
	}

}
