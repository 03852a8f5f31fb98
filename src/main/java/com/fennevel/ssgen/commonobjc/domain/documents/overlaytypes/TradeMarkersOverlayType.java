/*
 * Overlay that draws trade markers through a TradeLabelLayer and redraws them when trades change.
 * getChartRenderer builds the layer on first use, and reset drops it so the next call builds a
 * fresh one. setDataRange wires the layer to a chart model and replaces the EventBus subscription
 * for TradesChangedNotification, which TradeLoader.loadGroupedTrades posts after each load. The
 * subscribed listener refreshes the layer on the UI thread, while onResume and onRefresh refresh
 * it directly.
 */
package com.fennevel.ssgen.commonobjc.domain.documents.overlaytypes;

import com.fennevel.StockSpyApp;
import com.fennevel.ssgen.AppContext;
import com.fennevel.ssgen.BaseChartLayer;
import com.fennevel.ssgen.CollectionUtils;
import com.fennevel.ssgen.EventBus;
import com.fennevel.ssgen.Listener;
import com.fennevel.ssgen.Notification;
import com.fennevel.ssgen.commonobjc.cacharts.TradeLabelLayer;
import com.fennevel.ssgen.commonobjc.chart.PriceScale;
import com.fennevel.ssgen.commonobjc.domain.ChartModel;
import com.fennevel.ssgen.commonobjc.domain.trade.Trade;

import java.util.Map;

public class TradeMarkersOverlayType extends BaseOverlayType
{
    private TradeLabelLayer chartRenderer;
    private Listener listener;

    public TradeMarkersOverlayType()
    {
        super();
        setName("trademarkers");
    }

    /**
     * Builds the layer with the application instance. The other hooks reach the layer through
     * here, so using any of them after reset recreates it.
     */
    public TradeLabelLayer getChartRenderer()
    {
        if(chartRenderer == null)
        {

            chartRenderer = new TradeLabelLayer(StockSpyApp.getInstance());

        }
        return chartRenderer;
    }

    @Override
    public void reset()
    {
        chartRenderer = null;
        removeTradesListener();
    }

    /**
     * Unsubscribes the stored listener but keeps the reference, so the field still points at it
     * after this returns.
     */
    public void removeTradesListener()
    {
        if (getListener() != null)
        {
            EventBus.getInstance().unsubscribe(getListener(), "TradesChangedNotification", Trade.class);
        }
    }

    @Override
    public BaseChartLayer getChartData()
    {
        return getChartRenderer();
    }

    @Override
    public void setLineSeriesConfig(PriceScale config)
    {
        getChartRenderer().setLsc(config);
    }

    @Override
    public void setDataRange(ChartModel dataRange)
    {
        if(dataRange != null)
        {
            getChartRenderer().attachChartController(dataRange);
        }
        // Dropping the previous subscription first keeps one listener per overlay. Without it,
        // each setDataRange call would add another subscriber, and each notification would refresh
        // the layer once more.
        removeTradesListener();

        // Redraw the markers on the UI thread whenever the trades change.
        setListener(new Listener()
        {
            @Override
            public void onEvent(Notification notification)
            {
                // The refresh is posted to the current activity's UI thread instead of running on
                // the thread that delivered the notification.
                AppContext.getActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        getChartRenderer().refresh();
                    }
                });
            }
        });

        EventBus.getInstance().subscribe("TradesChangedNotification", Trade.class, null, getListener());

    }

    @Override
    public void onResume()
    {
        getChartRenderer().refresh();
    }

    @Override
    public void onRefresh()
    {
        getChartRenderer().refresh();
    }

    @Override
    public String getTitle2()
    {
        return "TradeMarkers";
    }

    @Override
    public int getColor()
    {
        // The color set through setColor2 is ignored, and this constant is returned every time.
        return 0xffffffff;
    }

    @Override
    public Object getType()
    {
        return CollectionUtils.reverseMapOf(getName(), "type");
    }

    @Override
    public boolean isStandalone()
    {
        return false;
    }

    @Override
    public void loadFromDict(Map dict)
    {
        // The map is not read; only a trace line is printed.
        System.out.println("TradeMarkersOverlayType.loadFromDict");
    }

    @Override
    public String getTitle() {
        return null;
    }

    public Listener getListener() {
        return listener;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

}
