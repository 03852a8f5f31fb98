/*
 * Stats page that shows a quote's figures in four expandable groups. A QuoteLoader holds the data;
 * a chart listener on the detail controller feeds it each loaded quote, and the loader's
 * completion callback refreshes the adapter and re-expands every group. The adapter reads each
 * group's rows live through getItemsForTab, so a refresh copies nothing. Releasing the page
 * removes its chart listener from the controller.
 */
package com.fennevel;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.fennevel.ssgen.commonobjc.cacharts.NoOpChartListener;
import com.fennevel.ssgen.commonobjc.domain.Callback;
import com.fennevel.ssgen.commonobjc.domain.ChartModel;
import com.fennevel.ssgen.commonobjc.domain.KeyValuePair;
import com.fennevel.ssgen.commonobjc.domain.QuoteLoader;
import com.fennevel.ssgen.commonobjc.domain.Symbol;
import com.fennevel.ui.ListViewHelper;

import java.util.ArrayList;

public class StatsSection extends InflatedPage {

    /**
     * Kept so onRelease can remove the same instance that was added to the detail controller.
     */
    private NoOpChartListener chartListener;

    private BaseExpandableListAdapter adapter;
    private ExpandableListView listView;

    private MainActivity activity;
    /**
     * Source of all four row lists; a fresh loader replaces it on each inflation.
     */
    private QuoteLoader statsData;

    public StatsSection(MainActivity activity) {
        super(activity, R.layout.symbol_stats);
        this.activity = activity;
    }

    @Override
    public void onRelease() {
        activity.getDetailController().removeListener(chartListener);
    }

    @Override
    protected void onViewInflated(LayoutInflater inflater, View statsView) {
        // The loader and its callback are set up first, but the callback uses adapter and
        // listView, so no quote is loaded until both are assigned below.
        setStatsData(new QuoteLoader());
        getStatsData().setView(createDataListener());
        listView = (ExpandableListView) statsView.findViewById(R.id.symbolDetailsStats);
        listView.setGroupIndicator(getContext().getResources().getDrawable(R.drawable.custom_expander_group_holo_dark));
        adapter = createAdapter();
        listView.setAdapter(adapter);
        ListViewHelper.expandAllGroups(listView);

        chartListener = createChartListener();
        // addListener adds the listener and resets the crosshair; the selected news day is kept.
        int crosshair = activity.getDetailController().getCrosshairIndex();
        activity.getDetailController().addListener(chartListener);
        activity.getDetailController().setCrosshairIndex(crosshair);
        // Shows a quote the controller already holds before this page existed; later quotes arrive
        // through chartListener.
        if (activity.getDetailController().getQuote() != null) {
            getStatsData().loadQuote(activity.getDetailController().getQuote());
        }
    }

    public NoOpChartListener createChartListener() {
        return new NoOpChartListener() {
            @Override
            public void onQuoteLoaded(Symbol quote, ChartModel quoteData) {
                getStatsData().loadQuote(quote);
            }
        };
    }

    public Callback createDataListener() {
        return new Callback() {
            @Override
            public void onComplete() {
                // notifyDataSetChanged alone would leave newly filled groups collapsed, so every
                // group is expanded again.
                adapter.notifyDataSetChanged();
                ListViewHelper.expandAllGroups(listView);
            }
        };
    }

    private BaseExpandableListAdapter createAdapter() {
        // Titles are indexed by group number, in the order getItemsForTab gives the item lists.
        final String[] titles = new String[] {"Overview", "Price History", "Dividend", "Ratios/Other"};

        return new BaseExpandableListAdapter() {
            @Override
            public boolean isChildSelectable(int i, int i1) {
                return true;
            }

            @Override
            public boolean hasStableIds() {
                return true;
            }

            @Override
            public View getGroupView(int i, boolean b, View view, ViewGroup viewGroup) {
                TextView v = ListViewHelper.createHeaderView(i, b, view, viewGroup);
                v.setText(titles[i]);
                return v;
            }

            @Override
            public long getGroupId(int i) {
                return i;
            }

            @Override
            public int getGroupCount() {
                return titles.length;
            }

            @Override
            public Object getGroup(int i) {
                return titles[i];
            }

            @Override
            public int getChildrenCount(int tab) {
                ArrayList<KeyValuePair> arr = getItemsForTab(tab);
                // A group with no list, including any index past 3, reports no children.
                return arr == null ? 0 : arr.size();
            }

            @Override
            public View getChildView(int tab, int itemX, boolean b, View view, ViewGroup viewGroup) {
                // Recycles the row view when one is passed in; the holder in its tag spares
                // repeated findViewById lookups.
                View result = view;
                IconTextHolder holder;
                if (view == null) {
                    result = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.stats_item, viewGroup, false);
                    holder = new IconTextHolder();
                    holder.textView = (TextView) result.findViewById(android.R.id.text1);
                    holder.secondaryTextView = (TextView) result.findViewById(android.R.id.text2);
                    result.setTag(holder);
                }
                else {
                    holder = (IconTextHolder) view.getTag();
                }

                KeyValuePair kvp = getItemsForTab(tab).get(itemX);
                holder.textView.setText(kvp.getKey());
                holder.secondaryTextView.setText(kvp.getValue());

                return result;
            }

            @Override
            public long getChildId(int tab, int itemX) {
                // Ids combine group and row: group 2, row 5 gives 2005; they stay distinct while
                // each group holds under 1000 rows.
                return tab*1000 + itemX;
            }

            @Override
            public Object getChild(int tab, int itemX) {
                return getItemsForTab(tab).get(itemX);
            }
        };
    }

    /**
     * Group index maps to the loader's list in title order; any other index returns null.
     */
    public ArrayList<KeyValuePair> getItemsForTab(int tab) {
        if (tab == 0) return getStatsData().getSummaryItems();
        if (tab == 1) return getStatsData().getRangeItems();
        if (tab == 2) return getStatsData().getDividendItems();
        if (tab == 3) return getStatsData().getRatioItems();
        return null;
    }

    public QuoteLoader getStatsData() {
        return statsData;
    }

    public void setStatsData(QuoteLoader statsData) {
        this.statsData = statsData;
    }
}
