/*
 * Builds the same stacked layout of price, optional news, optional volume and study charts as the
 * general composition view, for the phone landscape container. Each constructor runs initCharts3,
 * which creates the fixed charts once. The candle layer is prepared with initLayers rather than
 * onLayoutChanged. onChartsChanged chooses which charts to add from the global chart options. A
 * touch becomes a bar index from x, and y decides whether that index moves the crosshair or is
 * selected on the model held in this class's own field.
 */
package com.fennevel.ssgen.commonobjc.cacharts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.fennevel.ssgen.Point;
import com.fennevel.ssgen.cell.DpUtil;
import com.fennevel.ssgen.commonobjc.domain.ChartModel;
import com.fennevel.ssgen.commonobjc.domain.documents.ChartOptionsDocument;
import com.fennevel.ssgen.commonobjc.domain.documents.overlaydef.OverlayDefinition;

import java.util.ArrayList;

public class CAPhoneLandscapeChartsCompositionView extends ChartContainerView {

	private boolean rotating;
	private VolumeChartView volChart;
	private PriceChartView priceChart;
	private VolumeChartView2 newsChart;
	private ChartModel chartController3;

	public CAPhoneLandscapeChartsCompositionView() {
		super();
		initCharts3();
	}

	public CAPhoneLandscapeChartsCompositionView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		initCharts3();
	}

	public CAPhoneLandscapeChartsCompositionView(Context context) {
		super(context);
		initCharts3();
	}

	public CAPhoneLandscapeChartsCompositionView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initCharts3();
	}

	/**
	 * The price chart must be set before relayoutCharts runs, because the override below reads
	 * getPriceChart() and reloads its candle layer.
	 */
	public void initCharts3() {
		PriceChartView2 cpc = new PriceChartView2(getContext());
		CandleInfoLabel lbl = new CandleInfoLabel(getContext());
		lbl.setChartLabel(cpc.getChartLabel());
		cpc.setHighlightBar(lbl);

		// Grid spacings are given in dp and converted to pixels: 30dp for candles, 20dp for news
		// and volume.
		cpc.getCandles().setLinesPixelSpacing(
				(int) DpUtil.dpToPx(30.0f));
		cpc.initLayers();
		setPriceChart(new PriceChartView(cpc, getContext()));
		getPriceChart().setTimeLabelsVisible(true);

		setNewsChart(new VolumeChartView2(getContext()));
		getNewsChart().setLinesPixelSpacing(
				(int) DpUtil.dpToPx(20.0f));
		getNewsChart().setTimeLabelsVisible(false);

		setVolChart(new VolumeChartView(getContext()));
		getVolChart().setTimeLabelsVisible(false);
		getVolChart().setLinesPixelSpacing(
				(int) DpUtil.dpToPx(20.0f));

		relayoutCharts();

		setRotating(false);

		// Every event is consumed by returning true. Only press and move are handled, and both go
		// through the same lookup.
		this.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					onTouchDown(event);
				} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
					onTouchMove(event);
				}
				return true;
			}
		});

	}

	@Override
	public void onChartsChanged() {
		// The price chart gets 3 as its second argument and the others 1. News and volume charts
		// are added depending on the options. A fresh study chart is created on every call.
		ArrayList<OverlayDefinition> studies = ChartOptionsDocument.getInstance()
				.getStudyList();
		addChart(getPriceChart(), 3);
		if (ChartOptionsDocument.getInstance().isDisplayNews())
			addChart(getNewsChart(), 1);
		if (!ChartOptionsDocument.getInstance().isCombineVolAndPrice())
			addChart(getVolChart(), 1);

		for (OverlayDefinition overlay : studies) {

			TimeChart chart = overlay.getSource().createChart(overlay);
			chart.setTimeLabelsVisible(false);
			addChart(chart, 1);
		}
	}

	@Override
	public void relayoutCharts() {
		// The base layout runs first so the candle layer reloads with its updated frame.
		super.relayoutCharts();
		getPriceChart().getCandleLayer().reloadChart();
	}

	/**
	 * The index depends only on x. A y strictly between the bottom of the price chart and the
	 * bottom of the news chart moves the crosshair; any other y selects.
	 */
	public void onTouchDown(MotionEvent event) {
		if (event.getPointerCount() == 0)
			return;

		Point location = new Point(event.getX(), event.getY());

		int idx = getPriceChart().indexAt(location.getX());
		float max = priceChart.getFrame().getOrigin().getY() + priceChart.getFrame().getSize().getHeight();
		float max2 = newsChart.getFrame().getOrigin().getY() + newsChart.getFrame().getSize().getHeight();
		// touches inside the news chart band select a range index
		if(location.getY() > max && location.getY() < max2){
			this.getChartController().moveCrosshairNear(idx);
		} else {
			this.getChartController().select(idx);
		}
	}

	/**
	 * Moves reuse the press logic so the selection tracks the drag.
	 */
	public void onTouchMove(MotionEvent event) {
		onTouchDown(event);
	}

	public boolean getRotating() {
		return rotating;
	}

	public void setRotating(boolean rotating) {
		this.rotating = rotating;
	}

	/**
	 * Backed by chartController3, which is set through the override below.
	 */
	@Override
	public ChartModel getChartController() {
		return chartController3;
	}

	@Override
	public void setChartController(ChartModel chartController) {
		this.chartController3 = chartController;
	}

	public VolumeChartView getVolChart() {
		return volChart;
	}

	public void setVolChart(VolumeChartView volChart) {
		this.volChart = volChart;
	}

	public PriceChartView getPriceChart() {
		return priceChart;
	}

	public void setPriceChart(PriceChartView priceChart) {
		this.priceChart = priceChart;
	}

	public VolumeChartView2 getNewsChart() {
		return newsChart;
	}

	public void setNewsChart(VolumeChartView2 newsChart) {
		this.newsChart = newsChart;
	}
}
