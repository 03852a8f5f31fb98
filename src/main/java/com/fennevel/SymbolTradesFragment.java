/*
 * Shows the trades a symbol holds within one symbol group, with summary totals and an edit mode
 * for deleting and adding trades. The summary TextViews come from the detail view given to the
 * constructor, while the list, delete button and editor bar are looked up once this page's own
 * layout is inflated. getCurrentGroupItem resolves the group: the one stored on the activity, else
 * the first group containing the symbol, else the default group. Adds and deletes share one
 * pattern: copy the group's trades into a scratch TradeGroup, apply the change, rebuild positions,
 * and touch the real group only if no error comes back, then reload and post change events.
 * onRelease removes the listeners that onViewInflated registers.
 */
package com.fennevel;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fennevel.util.Analytics;
import com.fennevel.ssgen.AppContext;
import com.fennevel.ssgen.CollectionUtils;
import com.fennevel.ssgen.EventBus;
import com.fennevel.ssgen.Listener;
import com.fennevel.ssgen.Notification;
import com.fennevel.ssgen.SheetPosition;
import com.fennevel.ssgen.commonobjc.cacharts.NoOpChartListener;
import com.fennevel.ssgen.commonobjc.domain.SymbolGroup;
import com.fennevel.ssgen.commonobjc.domain.SymbolGroupManager;
import com.fennevel.ssgen.commonobjc.quotes.TradeSampler;
import com.fennevel.ui.ListViewHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class SymbolTradesFragment extends InflatedPage {
    private TextView marketValueView;
    private TextView costView;
    private TextView positionView;
    private TextView realizedView;
    private TextView returnView;
    private TextView unrealizedView;
    private ExpandableListView tradesList;
    private BaseExpandableListAdapter tradesAdapter;
    private Button groupSelectionButton;
    private Button deleteButton;
    private View editorButtons;
    /**
     * Mirrors the editor buttons' visibility; only setAttached changes it, and only once the
     * buttons exist.
     */
    private boolean editorVisible;
    private com.fennevel.ssgen.commonobjc.cacharts.NoOpChartListener chartListener;
    private View rootView;
    private MainActivity mainActivity;
    private SymbolDetailsFragment fragmentHost;
    /**
     * Holds at most one position, because toggleSelection clears the set before adding; the delete
     * handler reads that single element.
     */
    private HashSet<SheetPosition> selectedPositions;
    /**
     * Groups that contain the current symbol, refilled by loadGroups.
     */
    private ArrayList<com.fennevel.ssgen.commonobjc.domain.SymbolGroup> groups;
    /**
     * Backing list for the adapter, refilled on the UI thread by reloadTrades; a child row's index
     * is an index into this list.
     */
    private ArrayList<com.fennevel.ssgen.commonobjc.domain.trade.Trade> trades;
    /**
     * A single reusable position that getChildView overwrites for each row it builds.
     */
    private SheetPosition childPosition;
    /**
     * Kept so onRelease can unsubscribe the same instance that onViewInflated subscribed.
     */
    private Listener tradeAddedListener;

    /**
     * The summary views are found in detailView, not in this page's own layout, so they are set
     * before inflation; groups and trades start empty.
     */
    public SymbolTradesFragment(MainActivity activity, SymbolDetailsFragment host, View detailView) {
        super(activity, R.layout.symbol_trades);
        this.mainActivity = activity;
        this.fragmentHost = host;
        this.rootView = detailView;
        this.groupSelectionButton = (Button) rootView.findViewById(R.id.symbolTradesGroupSelectionButton);
        this.costView = (TextView) rootView.findViewById(R.id.symbolDetailsTradesCost);
        this.marketValueView = (TextView) rootView.findViewById(R.id.symbolDetailsTradesMarketValue);
        this.positionView = (TextView) rootView.findViewById(R.id.symbolDetailsTradesPosition);
        this.realizedView = (TextView) rootView.findViewById(R.id.symbolDetailsTradesRealized);
        this.returnView = (TextView) rootView.findViewById(R.id.symbolDetailsTradesReturn);
        this.unrealizedView = (TextView) rootView.findViewById(R.id.symbolDetailsTradesUnrealized);
        this.groups = new ArrayList<>();
        this.trades = new ArrayList<>();
    }

    /**
     * Undoes both registrations made in onViewInflated.
     */
    @Override
    public void onRelease() {
        mainActivity.getDetailController().removeListener(chartListener);
        EventBus.getInstance().unsubscribe(this.tradeAddedListener, "TradeAdded", null);
    }

    @Override
    protected void onViewInflated(LayoutInflater inflater, View layout) {
        // The selection starts empty each time the layout is inflated.
        selectedPositions = new HashSet<>();
        tradesList = (ExpandableListView) layout.findViewById(R.id.symbolTrades);
        deleteButton = (Button) layout.findViewById(R.id.delete);
        editorButtons = layout.findViewById(R.id.symbolTradesEditorButtons);
        deleteButton.setOnClickListener(createDeleteListener());
        tradesList.setGroupIndicator(getContext().getResources().getDrawable(R.drawable.custom_expander_group_holo_dark));
        // The adapter reads trades, which is still empty at this point; rows appear once the
        // callback from registerGroupListener calls reloadTrades.
        tradesAdapter = createTradesAdapter();
        tradesList.setAdapter(tradesAdapter);
        tradesList.setOnChildClickListener(createChildClickListener());
        // The adapter has a single group, so expanding all groups shows every trade row.
        ListViewHelper.expandAllGroups(tradesList);
        chartListener = createChartListener();
        mainActivity.getDetailController().addListener(chartListener);
        registerGroupListener();
        // createTradeAddedListener also stores the instance in tradeAddedListener, which onRelease
        // needs for unsubscribing.
        EventBus.getInstance().subscribe(createTradeAddedListener(), "TradeAdded", null);
        hideEditorIfVisible();
    }

    /**
     * Asks the current symbol to fetch its splits; the callback then refills the group list and
     * reloads trades for the symbol it reports. It runs at inflation and again after a new group
     * is picked.
     */
    private void registerGroupListener() {
        this.getSelectedGroup().fetchSplits(new com.fennevel.ssgen.commonobjc.domain.Symbol.ResultCallback() {
            @Override
            public void onResult(com.fennevel.ssgen.commonobjc.domain.Symbol symbol, boolean loaded) {
                loadGroups(symbol);
                reloadTrades(symbol);
            }
        });
    }

    private ExpandableListView.OnChildClickListener createChildClickListener() {
        return new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View clickedView, int groupPosition, int childIndex, long id) {
                // The child index goes first and the group second, the same order getChildView
                // uses with setIndex and setSheet; returning false reports the click as not
                // consumed.
                SheetPosition position = new SheetPosition(childIndex, groupPosition);
                toggleSelection(position);
                return false;
            }
        };
    }

    /**
     * Matching uses SheetPosition's equals and hashCode, since selectedPositions is a HashSet;
     * selected rows get the accent color and all others are transparent.
     */
    private void updateRowHighlight(IconTextHolder holder, SheetPosition position) {
        if (selectedPositions.contains(position)) {
            holder.rowView.setBackgroundColor(ListViewHelper.getAccentColor());
        } else {
            holder.rowView.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    private View.OnClickListener createDeleteListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // updateDeleteButton enables this button only while selectedPositions is
                // non-empty, which is what makes element 0 available; that position's index picks
                // the trade out of trades.
                SheetPosition position = (SheetPosition) selectedPositions.toArray()[0];
                com.fennevel.ssgen.commonobjc.domain.trade.Trade trade = getTrades().get(position.getIndex());
                com.fennevel.ssgen.commonobjc.domain.SymbolGroup theGroup = getCurrentGroupItem();
                if (theGroup != null) {
                    com.fennevel.ssgen.commonobjc.domain.trade.TradeGroup sourceBar = getSelectedGroup().getOrCreateBar(theGroup);
                    // The removal is first tried on a scratch copy; if rebuildPositions returns a
                    // non-null message, that message is shown and sourceBar keeps the trade.
                    com.fennevel.ssgen.commonobjc.domain.trade.TradeGroup oldBar = new com.fennevel.ssgen.commonobjc.domain.trade.TradeGroup();
                    oldBar.getTrades().addAll(sourceBar.getTrades());
                    oldBar.getTrades().remove(trade);
                    oldBar.sortTrades();
                    String err = oldBar.rebuildPositions();
                    if (err != null) {
                        new AlertDialog.Builder(mainActivity)
                                .setTitle("Error")
                                .setMessage(err)
                                .setPositiveButton("OK", null)
                                .create()
                                .show();
                    } else {
                        // The real group changes only after the scratch rebuild succeeds; the
                        // selection is cleared because row indexes shift once the list reloads.
                        sourceBar.removeTrade(trade);
                        selectedPositions.clear();
                        updateDeleteButton();
                        reloadTrades(getSelectedGroup());
                        EventBus.getInstance().post("TradesChangedNotification", com.fennevel.ssgen.commonobjc.domain.trade.Trade.class, null);
                    }
                } else {
                    new AlertDialog.Builder(mainActivity)
                            .setTitle("Error")
                            .setMessage("Could not delete trade. Please check group exists for symbol.")
                            .setPositiveButton("OK", null)
                            .create()
                            .show();
                }
                // Recorded whether or not the deletion went through.
                Analytics.trackEvent("Symbol Trades", "Delete");
            }
        };
    }

    private Listener createTradeAddedListener() {
        this.tradeAddedListener = new Listener() {
            @Override
            public void onEvent(Notification notification) {
                // The posted payload must be a Trade, or this cast throws ClassCastException.
                com.fennevel.ssgen.commonobjc.domain.trade.Trade addedTrade = (com.fennevel.ssgen.commonobjc.domain.trade.Trade) notification.getPayload();
                // Uses the same scratch-copy check as deletion: the new trade is merged into a
                // copy, sorted and rebuilt before sourceBar is changed.
                com.fennevel.ssgen.commonobjc.domain.trade.TradeGroup newBar = new com.fennevel.ssgen.commonobjc.domain.trade.TradeGroup();
                com.fennevel.ssgen.commonobjc.domain.SymbolGroup theGroup = getCurrentGroupItem();
                if (theGroup != null) {
                    com.fennevel.ssgen.commonobjc.domain.trade.TradeGroup sourceBar = getSelectedGroup().getOrCreateBar(theGroup);
                    newBar.getTrades().addAll(sourceBar.getTrades());
                    newBar.getTrades().add(addedTrade);
                    newBar.sortTrades();
                    String err = newBar.rebuildPositions();
                    if (err != null) {
                        new AlertDialog.Builder(mainActivity)
                                .setTitle("Error")
                                .setMessage(err)
                                .setPositiveButton("OK", null)
                                .create()
                                .show();
                    } else {
                        // On success the real group gets the trade, the list reloads, two events
                        // are posted, and the sample trade count goes up, which addTrade later
                        // reads through getSampleTradeCount.
                        sourceBar.addTrade(addedTrade);
                        reloadTrades(getSelectedGroup());
                        EventBus.getInstance().post("TradeAddSuccess", null);
                        EventBus.getInstance().post("TradesChangedNotification", com.fennevel.ssgen.commonobjc.domain.trade.Trade.class, null);
                        TradeSampler.getInstance().incrementSampleTradeCount();
                    }
                } else {
                    new AlertDialog.Builder(mainActivity)
                            .setTitle("Error")
                            .setMessage("Could not add trade. Please check group exists for symbol.")
                            .setPositiveButton("OK", null)
                            .create()
                            .show();
                }
            }
        };
        return this.tradeAddedListener;
    }

    /**
     * Resolves the current group, gets or creates the symbol's TradeGroup for it and rebuilds its
     * positions. On the UI thread it then replaces trades and fills the six summary views. Callers
     * pass the symbol from getSelectedGroup.
     */
    private void reloadTrades(final com.fennevel.ssgen.commonobjc.domain.Symbol symbol) {
        com.fennevel.ssgen.commonobjc.domain.SymbolGroup theGroup = getCurrentGroupItem();
        if (theGroup != null) {
            final com.fennevel.ssgen.commonobjc.domain.trade.TradeGroup selectedGroup = symbol.getOrCreateBar(theGroup);
            selectedGroup.rebuildPositions();
            AppContext.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Clearing and refilling within one UI-thread run means the adapter, which
                    // also reads on that thread, never sees a half-filled list.
                    trades.clear();
                    for (com.fennevel.ssgen.commonobjc.domain.trade.Trade trade : selectedGroup.getTrades()) {
                        trades.add(trade);
                    }
                    tradesAdapter.notifyDataSetChanged();
                    getReturnView().setText(selectedGroup.getTotalCostText());
                    getUnrealizedView().setText(selectedGroup.getUnrealizedPnlText());
                    getRealizedView().setText(selectedGroup.getTotalPnlText());
                    getPositionView().setText(selectedGroup.getPositionSummary());
                    getCostView().setText(selectedGroup.getQuantityText());
                    getMarketValueView().setText(selectedGroup.getMarketValueText());
                    // Each colored view takes its color from the matching TradeGroup getter.
                    styleSummaryView(symbol, getUnrealizedView(), selectedGroup.getUnrealizedColor());
                    styleSummaryView(symbol, getReturnView(), selectedGroup.getCostColor());
                    styleSummaryView(symbol, getRealizedView(), selectedGroup.getTotalGainColor());
                }
            });
        } else {
            // Reached when no group resolves at all: none stored, none containing the symbol and
            // no default.
            new AlertDialog.Builder(mainActivity)
                    .setTitle("Error")
                    .setMessage("Could reload trades. Please check group exists for symbol.")
                    .setPositiveButton("OK", null)
                    .create()
                    .show();
        }
    }

    /**
     * Sets the given text color and a light gray shadow with a 1-pixel radius, offset 1 pixel
     * down.
     */
    private void styleSummaryView(com.fennevel.ssgen.commonobjc.domain.Symbol symbol, TextView view, int color) {
        view.setTextColor(color);
        view.setShadowLayer(1f, 0f, 1f, Color.LTGRAY);
    }

    private TextView getMarketValueView() {
        return marketValueView;
    }

    private TextView getCostView() {
        return costView;
    }

    private TextView getPositionView() {
        return positionView;
    }

    private TextView getRealizedView() {
        return realizedView;
    }

    private TextView getUnrealizedView() {
        return unrealizedView;
    }

    private TextView getReturnView() {
        return returnView;
    }

    /**
     * Replaces groups with every group containing the given symbol, then refreshes the button
     * title.
     */
    public void loadGroups(com.fennevel.ssgen.commonobjc.domain.Symbol group) {
        groups.clear();
        for (com.fennevel.ssgen.commonobjc.domain.SymbolGroup groupItem : com.fennevel.ssgen.commonobjc.domain.SymbolGroupManager.getInstance().getGroupsContaining(group)) {
            groups.add(groupItem);
        }
        updateGroupButton(getCurrentGroupItem());
    }

    /**
     * The title always comes from getCurrentGroupItem and is set on the UI thread; when no group
     * resolves, the button keeps its old text.
     */
    public void updateGroupButton(com.fennevel.ssgen.commonobjc.domain.SymbolGroup groupItem) {
        groupItem = getCurrentGroupItem();
        if (groupItem != null) {
            final String title = groupItem.getName();
            AppContext.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    groupSelectionButton.setText(title);
                }
            });
        }
    }

    /**
     * Returns the symbol currently held by the activity's detail controller; every group lookup
     * and trade list on this page is keyed on it.
     */
    protected com.fennevel.ssgen.commonobjc.domain.Symbol getSelectedGroup() {
        return mainActivity.getDetailController().getQuote();
    }

    /**
     * After a pick, the activity's stored group is replaced, the button retitled and the trades
     * reloaded through registerGroupListener.
     */
    private SymbolGroupsLookupFragment.SymbolGroupSelectionListener createGroupSelectedListener() {
        return new SymbolGroupsLookupFragment.SymbolGroupSelectionListener() {
            @Override
            public void onSymbolGroupSelected(SymbolGroupsLookupFragment fragment, com.fennevel.ssgen.commonobjc.domain.SymbolGroup groupItem) {
                mainActivity.setDetailSymbolGroup(groupItem);
                updateGroupButton(groupItem);
                registerGroupListener();
            }
        };
    }

    /**
     * onQuoteLoaded has an empty body; the instance exists so onViewInflated can add it to the
     * detail controller and onRelease can remove it.
     */
    public NoOpChartListener createChartListener() {
        return new NoOpChartListener() {
            @Override
            public void onQuoteLoaded(final com.fennevel.ssgen.commonobjc.domain.Symbol symbol, final com.fennevel.ssgen.commonobjc.domain.ChartModel model) {
            }
        };
    }

    /**
     * The adapter has one fixed group whose children are the entries of trades; the header reads
     * "No Trades (Tap 'Edit')" when the list is empty.
     */
    private BaseExpandableListAdapter createTradesAdapter() {
        childPosition = new SheetPosition(0, 0);
        return new BaseExpandableListAdapter() {
            @Override
            public boolean isChildSelectable(int groupPosition, int child) {
                return true;
            }

            @Override
            public boolean hasStableIds() {
                return true;
            }

            @Override
            public long getGroupId(int groupIndex) {
                return groupIndex;
            }

            @Override
            public int getGroupCount() {
                return 1;
            }

            @Override
            public Object getGroup(int groupIndex) {
                return getTrades() == null || getTrades().isEmpty() ? "No Trades (Tap 'Edit')" : "Trades";
            }

            @Override
            public int getChildrenCount(int groupIndex) {
                ArrayList<com.fennevel.ssgen.commonobjc.domain.trade.Trade> tradeCollection = getTrades();
                return tradeCollection == null ? 0 : tradeCollection.size();
            }

            @Override
            public View getGroupView(int groupIndex, boolean isExpanded, View convertView, ViewGroup parent) {
                TextView groupView = ListViewHelper.createHeaderView(groupIndex, isExpanded, convertView, parent);
                groupView.setText(getGroup(groupIndex).toString());
                return groupView;
            }

            @Override
            public View getChildView(int groupIndex, int childIndex, boolean isLastChild, View convertView, ViewGroup parent) {
                // The shared childPosition is updated in place for each row, so updateRowHighlight
                // can test it against the selection without a new object per row.
                childPosition.setIndex(childIndex);
                childPosition.setSheet(groupIndex);
                IconTextHolder holder = ListViewHelper.createItemView(convertView, parent, android.R.layout.simple_list_item_1, "TRADE");
                com.fennevel.ssgen.commonobjc.domain.trade.Trade trade = getTrades().get(childIndex);
                holder.textView.setText(trade.describe());
                updateRowHighlight(holder, childPosition);
                return holder.rowView;
            }

            @Override
            public long getChildId(int groupItem, int tradeId) {
                // Ids combine group and index as group * 1000 + index; with the single group 0,
                // row 7 gets id 7.
                return (groupItem * 1000) + tradeId;
            }

            @Override
            public Object getChild(int groupItem, int tradeId) {
                return getTrades().get(tradeId);
            }
        };
    }

    /**
     * Single selection: tapping the selected row deselects it, and tapping any other row replaces
     * the selection. notifyDataSetChanged redraws the row highlights.
     */
    private void toggleSelection(SheetPosition childPosition) {
        if (selectedPositions.contains(childPosition)) {
            selectedPositions.remove(childPosition);
        } else {
            selectedPositions.clear();
            selectedPositions.add(childPosition);
        }
        tradesAdapter.notifyDataSetChanged();
        updateDeleteButton();
    }

    private void updateDeleteButton() {
        deleteButton.setEnabled(!selectedPositions.isEmpty());
    }

    protected ArrayList<com.fennevel.ssgen.commonobjc.domain.trade.Trade> getTrades() {
        return trades;
    }

    /**
     * setAttached(false) hides the buttons and also clears editorVisible.
     */
    public void hideEditorIfVisible() {
        if (isEditorVisible()) {
            setAttached(false);
        }
    }

    /**
     * Replaces the main master fragment with a picker for the current symbol and adds it to the
     * back stack so Back returns here.
     */
    public void showGroupPicker() {
        FragmentTransaction ft = fragmentHost.getFragmentManager().beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        GroupPickerFragment f = new GroupPickerFragment();
        f.setGroup(getSelectedGroup());
        f.setTitle2("Select Group");
        f.setSubtitle(String.format("Display trades for group", getSelectedGroup()));
        f.setListener(createGroupSelectedListener());
        ft.replace(R.id.mainMasterFragment, f);
        ft.addToBackStack(null);
        ft.commit();
    }

    public void showEditor() {
        setAttached(true);
    }

    public boolean isEditorVisible() {
        return editorVisible;
    }

    /**
     * Before inflation editorButtons is null, so the call changes neither the visibility nor
     * editorVisible.
     */
    public void setAttached(boolean selected) {
        if (editorButtons != null) {
            editorButtons.setVisibility(selected ? View.VISIBLE : View.GONE);
            editorVisible = selected;
        }
    }

    /**
     * A fallback group found here is stored on the activity, so later calls return it directly.
     * The result is null only when nothing is stored and either the symbol is null or the default
     * group is null.
     */
    public com.fennevel.ssgen.commonobjc.domain.SymbolGroup getCurrentGroupItem() {
        com.fennevel.ssgen.commonobjc.domain.SymbolGroup groupItem = mainActivity.getDetailSymbolGroup();
        if (groupItem == null) {
            com.fennevel.ssgen.commonobjc.domain.Symbol group = getSelectedGroup();
            if (group != null) {
                List<com.fennevel.ssgen.commonobjc.domain.SymbolGroup> groups = com.fennevel.ssgen.commonobjc.domain.SymbolGroupManager.getInstance().getGroupsContaining(group);
                if (groups.size() > 0) {
                    groupItem = groups.get(0);
                } else {
                    groupItem = com.fennevel.ssgen.commonobjc.domain.SymbolGroupManager.getInstance().getDefaultGroup();
                }
            }

            if (groupItem != null) {
                mainActivity.setDetailSymbolGroup(groupItem);
            }
        }
        return groupItem;
    }

    /**
     * TradeSampler decides whether openTradeEntry or the upgrade-panel event runs. Afterwards, if
     * trades are not allowed and the sample count is zero, a toast names the maximum number of
     * sample trades.
     */
    public void addTrade() {
        Runnable actionableRunnable = new Runnable() {
            public void run() {
                openTradeEntry();
            }
        };
        Runnable failureRunnable = new Runnable() {
            @Override
            public void run() {
                EventBus.getInstance().post("ShowProIapPanel", null, CollectionUtils.reverseMapOf(
                        "Non-Pro trade limit reached!",
                        "hudMessage",
                        "tradeLimitReached",
                        "source"
                ));
            }
        };

        TradeSampler.getInstance().runIfAllowed(actionableRunnable, failureRunnable);
        if (!TradeSampler.getInstance().isTradeAllowed() && TradeSampler.getInstance().getSampleTradeCount() == 0) {
            String message = "Enter " + TradeSampler.getInstance().getMaxSampleTrades() + " trades without Pro subscription";
            Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens trade entry as a dialog fragment for the current symbol and records an analytics
     * event.
     */
    private void openTradeEntry() {
        FragmentTransaction ft = fragmentHost.getFragmentManager().beginTransaction();
        TradeEntryFragment f = new TradeEntryFragment();
        f.setAccount(getSelectedGroup());
        f.show(ft, "tradeEntryFragment");
        Analytics.trackEvent("Symbol Trades", "Add");
    }

    /**
     * Picker listing only the groups that contain one symbol, with edit mode fixed on. The symbol
     * is given through setGroup and saved by name, so it can be looked up again after the fragment
     * is recreated.
     */
    public static class GroupPickerFragment extends SymbolGroupsLookupFragment {
        private List<com.fennevel.ssgen.commonobjc.domain.SymbolGroup> groupChoices = new ArrayList<>();
        private com.fennevel.ssgen.commonobjc.domain.Symbol group;

        @Override
        protected BaseAdapter createAdapter(LayoutInflater inflater) {
            return createGroupAdapter(inflater);
        }

        /**
         * After recreation setGroup has not been called, so the symbol is looked up again by the
         * name saved in the bundle.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            if (group == null && savedInstanceState != null) {
                String symbol = savedInstanceState.getString("symbol");
                group = com.fennevel.ssgen.commonobjc.domain.SymbolRepository.getInstance().getSymbolByName(symbol);
            }

            for (com.fennevel.ssgen.commonobjc.domain.SymbolGroup thisGroup : SymbolGroupManager.getInstance().getGroupsContaining(group)) {
                groupChoices.add(thisGroup);
            }

            return super.onCreateView(inflater, container, savedInstanceState);
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            // The name is only saved when a symbol is set.
            if (group != null) {
                outState.putString("symbol", group.getSymbolName());
            }
        }

        /**
         * The data source serves groupChoices by position, and the edit-mode provider always
         * returns true.
         */
        protected SymbolGroupsAdapter createGroupAdapter(LayoutInflater inflater) {
            SymbolGroupsAdapter.EditModeProvider editModeProvider = new SymbolGroupsAdapter.EditModeProvider() {
                @Override
                public boolean isEditMode() {
                    return true;
                }
            };
            SymbolGroupsAdapter.GroupDataSource dataSource = new SymbolGroupsAdapter.GroupDataSource() {
                @Override
                public SymbolGroup getGroup(int position) {
                    return groupChoices.get(position);
                }

                @Override
                public int getCount2() {
                    return groupChoices.size();
                }
            };
            return new SymbolGroupsAdapter(inflater, editModeProvider, dataSource);
        }

        public void setGroup(com.fennevel.ssgen.commonobjc.domain.Symbol group) {
            this.group = group;

        }
    }
}
