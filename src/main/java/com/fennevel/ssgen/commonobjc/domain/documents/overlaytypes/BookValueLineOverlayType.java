/*
 * Draws a horizontal price line at the average cost of the selected symbol's open positions and
 * sets a label with the position summary. It listens to the chart model for quote loads and to the
 * event bus for trade changes, and both paths end in updateLine, which picks a trade group, moves
 * the line and redraws the chart label. The line is built lazily in getPriceLine and dropped by
 * reset together with the trade subscription. Its color is fixed by getColor, and loadFromDict
 * reads nothing.
 */
package com.fennevel.ssgen.commonobjc.domain.documents.overlaytypes;

import android.view.ViewParent;

import com.fennevel.StockSpyApp;
import com.fennevel.ssgen.AppContext;
import com.fennevel.ssgen.BaseChartLayer;
import com.fennevel.ssgen.CollectionUtils;
import com.fennevel.ssgen.EventBus;
import com.fennevel.ssgen.Listener;
import com.fennevel.ssgen.Notification;
import com.fennevel.ssgen.commonobjc.cacharts.ChartContainer;
import com.fennevel.ssgen.commonobjc.cacharts.PriceLine;
import com.fennevel.ssgen.commonobjc.chart.PriceScale;
import com.fennevel.ssgen.commonobjc.domain.ChartListener;
import com.fennevel.ssgen.commonobjc.domain.ChartModel;
import com.fennevel.ssgen.commonobjc.domain.Feed;
import com.fennevel.ssgen.commonobjc.domain.Symbol;
import com.fennevel.ssgen.commonobjc.domain.SymbolSelection;
import com.fennevel.ssgen.commonobjc.domain.trade.TradeGroup;
import com.fennevel.ssgen.commonobjc.utils.ColorUtils;

import java.util.Map;

public class BookValueLineOverlayType extends BaseOverlayType implements
		ChartListener {
	private PriceLine priceLine;
	private ChartModel chartModel;
	/**
	 * Position summary used as the title; null when no group with positions was found.
	 */
	private String label;
	/**
	 * Current trade-change subscription, kept so it can be removed before a new one is made and on
	 * reset.
	 */
	private Listener listener;

	public BookValueLineOverlayType() {
		setName("bookvalueline");
	}

	public PriceLine getPriceLine() {
		if (priceLine == null) {
			priceLine = new PriceLine(StockSpyApp.getInstance());
			// Uses the fixed color from getColor.
			priceLine.setColor(getColor());
		}
		return priceLine;
	}

	@Override
	public void reset() {
		priceLine = null;
		unsubscribeTrades();
	}
	
	public void unsubscribeTrades() {
		if (getListener()!=null) {
			EventBus.getInstance().unsubscribe(getListener(), "TradesChangedNotification", com.fennevel.ssgen.commonobjc.domain.trade.Trade.class);
		}
	}

	@Override
	public int getColor() {
		return 0xff87c963;
	}

	@Override
	public BaseChartLayer getChartData() {
		return getPriceLine();
	}

	@Override
	public void setDataRange(final ChartModel model) {
		// Detaching from the old model first stops it from calling this overlay after the switch.
		if (chartModel!=null) chartModel.removeListener(this);
		setChartModel(model);
		if (model!=null) model.addListener(this);
		// Dropping the old subscription first keeps a single trade listener, so one change does
		// not run updateLine twice.
		unsubscribeTrades();
		setListener( new Listener() {
			@Override
			public void onEvent(Notification notification) {
				// Runs updateLine on the activity's UI thread, using the model captured when this
				// listener was made.
				AppContext.getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (model!=null)
						{
							updateLine(model.getRequest());
							
						}
					}
				});
			}
		});
		EventBus.getInstance().subscribe(
				"TradesChangedNotification",
				com.fennevel.ssgen.commonobjc.domain.trade.Trade.class,
				null,
				getListener());
	}

	@Override
	public void onQuoteLoaded(Symbol quote, ChartModel model) {
		// Clearing here matters when updateLine returns early on a null selection or symbol, so
		// the line is not left at an earlier position.
		getPriceLine().setLineLogicalPosition(null);
		updateLine(model.getRequest());
	}

	@Override
	public void onQuoteRefreshed(Symbol quote, ChartModel model) {
	}

	@Override
	public void onLoadStarted() {
	}

	/**
	 * Returns without changes when the selection or symbol is null. Otherwise the line and label
	 * are cleared first, so if no group holds positions the line has no position and getTitle
	 * returns null. Long positions win over short, and the cost comes from getAverageCostAt with
	 * the symbol's current price.
	 */
	public void updateLine(final SymbolSelection selection) {
		if (selection == null)
			return;

		final Symbol symbol = selection.getSelectedSymbol();

		if (symbol == null)
			return;

		// prefer a group of the selected portfolio that has positions, else any group with positions
		Object [] vv = symbol.getBarMap() != null ? symbol.getBarMap().values()
				.toArray() : null;
		TradeGroup tradeGroup = null;
		if (vv != null) {
			if (selection.getSelectedGroup() != null) {
				for (Object g3 : vv) {
					TradeGroup g = (TradeGroup) g3;
					// In this pass, a group is taken only if its portfolio's group id matches the
					// selected group and it has positions.
					if (g.getPortfolio() != null
							&& g.getPortfolio().getGroupId() == selection
									.getSelectedGroup().getGroupId())
						if (g.hasPositions()) {
							tradeGroup = g;
							break;
						}
				}
			}
			if (tradeGroup == null) {
				for (Object g2 : vv) {
					TradeGroup g = (TradeGroup) g2;
					if (g.hasPositions()) {
						tradeGroup = g;
						break;
					}
				}
			}
		}

		getPriceLine().setLineLogicalPosition(null);
		setLabel(null);
		

		if (tradeGroup != null) {

			if (tradeGroup.hasLongPositions()) {
				double price = tradeGroup.getLongPosition().getAverageCostAt(symbol.getPrice());
				getPriceLine().setLineLogicalPosition(price);
				setLabel(tradeGroup.getPositionSummaryVerbose());
			} else if (tradeGroup.hasShortPositions()) {

				double price = tradeGroup.getShortPosition().getAverageCostAt( symbol.getPrice());

				getPriceLine().setLineLogicalPosition(price);
				setLabel(tradeGroup.getPositionSummaryVerbose());
			}
			// The price line is redrawn only when a group was found.
			getPriceLine().redraw();
		}
		
		
			// The chart label is redrawn whether or not a group was found, so the title shows the
			// new or cleared label, but only when the line sits in a ChartContainer.
			ViewParent p = getPriceLine().getParent();
			if (p instanceof ChartContainer) {
				((ChartContainer) p).getChartLabel().redraw();
				
			}
	}

	@Override
	public void onReset() {
	}

	@Override
	public void onDataLoaded(Feed feed, Symbol symbol, int maxOffset,
			int minOffset) {
	}

	@Override
	public void setLineSeriesConfig(PriceScale lsc) {
		getPriceLine().setLsc(lsc);
	}

	@Override
	public void onResume() {
		ChartModel model = getChartModel();
		if (model != null) {
			updateLine(model.getRequest());
		}

	}

	@Override
	public void onCrosshairMoved(int key, Object value) {
	}

	@Override
	public void onSelectionChanged(int selectedIndex, int index) {
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onRefresh() {
		getPriceLine().redraw();
	}

	@Override
	public String getTitle2() {
		return "BookValueLineOverlayType";
	}

	@Override
	public boolean isStandalone() {
		return true;
	}

	@Override
	public Object getType() {
		return CollectionUtils.reverseMapOf(getName(), "type",
				Integer.valueOf(ColorUtils.argbToRgba(getColor())),
				"color");
	}

	@Override
	public void loadFromDict(Map value) {
	}

	@Override
	public String getTitle() {
		// Null when there is no label.
		return getLabel() != null ? String.format("%s", getLabel()) : null;
	}

	public ChartModel getChartModel() {
		return chartModel;
	}

	public void setChartModel(ChartModel chartModel) {
		this.chartModel = chartModel;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public Listener getListener() {
		return listener;
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}
}
