/*
 * Page that inflates the news layout and hands it to a NewsListController built for the given
 * details fragment. The controller binds the inflated view, supplies the adapter exposed by
 * getAdapter, and has its listener unregistered when the page is released.
 */
package com.fennevel;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseExpandableListAdapter;

import com.fennevel.ssgen.commonobjc.domain.ChartModel;

public class NewsSection extends InflatedPage {

    private NewsListController controller;

    public NewsSection(MainActivity activity, ChartModel cm, SymbolDetailsFragment detailsFragment) {
        super(activity, R.layout.symbol_news);
        controller = new NewsListController(detailsFragment);
    }

    @Override
    protected void onViewInflated(LayoutInflater inflater, View newsView) {
        controller.bindView(newsView, null);

    }

    @Override
    public void onRelease() {
        controller.unregisterListener();
    }

    public BaseExpandableListAdapter getAdapter() {
        return controller.getAdapter();
    }

}
