/*
 * Shows the user's symbol groups as an expandable list, with one header row per group and one
 * quote cell per symbol, all read from a PositionTableModel created with the view. Price
 * notifications from the EventBus trigger a redraw right away when the list is idle; while it
 * scrolls they are queued in a set and run once scrolling stops. Edit mode swaps the toolbars and
 * turns child clicks into selection toggles that the move, copy and delete buttons act on.
 * Navigation saves the scroll position and expanded groups into the activity's extra bundle, which
 * onCreateView and refreshAdapter read back. When trading is not allowed, onCreateView also picks
 * an ad or an upgrade button.
 */
package com.fennevel;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.external.ads.AdError;
import com.external.ads.AdEventListener;
import com.external.ads.AdUnit;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.fennevel.R;
import com.fennevel.ads.AdDisplayHelper;
import com.fennevel.ads.AdProviderFactory;
import com.fennevel.ssgen.AppContext;
import com.fennevel.ssgen.CollectionUtils;
import com.fennevel.ssgen.EventBus;
import com.fennevel.ssgen.Listener;
import com.fennevel.ssgen.Notification;
import com.fennevel.ssgen.SheetPosition;
import com.fennevel.ssgen.ValueCodec;
import com.fennevel.ssgen.cell.QuoteCellView;
import com.fennevel.ssgen.commonobjc.domain.AppProperties;
import com.fennevel.ssgen.commonobjc.domain.ChartRangeInfo;
import com.fennevel.ssgen.commonobjc.domain.Symbol;
import com.fennevel.ssgen.commonobjc.domain.SymbolGroup;
import com.fennevel.ssgen.commonobjc.domain.SymbolSelection;
import com.fennevel.ssgen.commonobjc.quotes.PositionTableModel;
import com.fennevel.ssgen.commonobjc.quotes.PricesUpdatedEvent;
import com.fennevel.ssgen.commonobjc.quotes.SortOrder;
import com.fennevel.ssgen.commonobjc.quotes.TradeSampler;
import com.fennevel.ui.ExpandableAdapterBase;
import com.fennevel.ui.ListViewHelper;
import com.fennevel.util.Analytics;

import java.util.HashSet;
import java.util.List;

/**
 * Implements ActivityHost, whose reload() rebuilds the model's sections and the list. onCreateView
 * must run before onResume, because setupSortButtons and setEditMode use rootView, symbolListView
 * and listAdapter, which it creates.
 */
public class SymbolListFragment extends Fragment implements ActivityHost {

    /**
     * Holds the subviews of a group header row. It is stored as the row's tag, so a recycled
     * convertView can be rebound without repeating the findViewById lookups.
     */
    private static class GroupViewHolder {

        View rootView;

        TextView groupNameLabel;

        TextView marketValueLabel;

        TextView gainLabel;

        TextView todayLabel;

        View todayDescriptionView;

        View gainDescriptionView;
    }

    /**
     * onResume installs this after notifying the activity's master listener. Later resumes then
     * reach this empty listener, so the earlier listener is told about the attach only once.
     */
    static final SymbolListListener NO_OP_LISTENER = new SymbolListListener() {

        @Override
        public void onAttached(SymbolListFragment fragment) {
        }

    };

    public interface SymbolListListener {
        public void onAttached(SymbolListFragment fragment);
    }

    private AdView adMobView;
    private ExpandableListView symbolListView;
    private BaseExpandableListAdapter listAdapter;
    /**
     * Read by getChildView to decide whether to show check marks, and by the child click listener
     * to choose between opening details and toggling the selection.
     */
    private boolean editMode;
    /**
     * Expanded flags restored from the activity's extra bundle in onCreateView. refreshAdapter
     * uses them once, and only if their length equals the current group count, then sets the field
     * to null.
     */
    private boolean[] expandedGroups;
    private PositionTableModel symbolListData;
    private NewsStatusController statusBarHelper;
    private View rootView;
    /**
     * Positions the user has checked in edit mode. moveSelected, the delete, copy and move
     * buttons, and the check marks drawn in getChildView all read from this shared set.
     */
    private SheetSelection selectionSet = new SheetSelection();
    private SortButtonController sortController;
    private Button proButton;
    private Listener purchaseListener;
    private Listener symbolGroupsListener;
    private Listener pricesListener;
    private Button stockSpyAdView;
    /**
     * Refreshes waiting for scrolling to stop, guarded by synchronized on the fragment. Because
     * the same refreshRunnable instance is always added, any number of price events during one
     * fling leave a single entry.
     */
    private HashSet<Runnable> pendingRefreshes;
    /**
     * Starts at 0, which equals SCROLL_STATE_IDLE, so refreshOrDefer runs refreshes at once until
     * the first scroll event arrives.
     */
    private int scrollState;
    /**
     * Built once when the fragment is constructed and reused for every refresh, which lets
     * pendingRefreshes remove duplicates by identity.
     */
    private Runnable refreshRunnable = createRefreshRunnable();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        this.rootView = inflater.inflate(R.layout.symbol_list, container, false);
        // A new model is built each time the view is created. Adapter callbacks and the streamer
        // set up in onResume all read this instance.
        symbolListData = new PositionTableModel();
        pendingRefreshes = new HashSet<Runnable>();
        View statusBar = rootView.findViewById(R.id.symbollist_statusbar);
        statusBarHelper = new NewsStatusController();
        statusBarHelper.bind(statusBar, this);

        // The footer button and all ad handling below run only when TradeSampler reports that
        // trading is not allowed.
        if (!TradeSampler.getInstance().isTradeAllowed()) {
            if (AppProperties.getBoolean("showSymbolListGetProButton", false)) {
                // The footer is added before setAdapter further down, because ListView on older
                // platform versions accepts footers only before an adapter is set.
                View view = inflater.inflate(R.layout.symbol_list_footer, null, false);
                proButton = (Button) view.findViewById(R.id.get_stockspy_pro);
                proButton.setOnClickListener(createGetProListener("getProSymbolList"));
                proButton.setText(AppProperties.getString("getStockSpyButton.text", "Get Pro Now!"));
                ((ExpandableListView)rootView.findViewById(R.id.symbolList_listView)).addFooterView(view, null, true);
            }
            if (AppProperties.getBoolean("showSymbolListAds", true)) {
                // Math.random() returns a value in [0, 1). With the default chance "0.5", a draw
                // of 0.3 shows an ad and a draw of 0.7 shows the upgrade button instead.
                double random = Math.random();
                boolean isTablet = ((MainActivity)AppContext.getInstance()).isTablet();
                // On a tablet with tablet.noAdsOnSymbolList on (the default), the chance is 0, so
                // the upgrade button path is taken unless the draw is exactly 0.0.
                // Double.parseDouble throws NumberFormatException if the configured text is not a
                // number.
                double chanceOfShowingAd = (isTablet && AppProperties.getBoolean("tablet.noAdsOnSymbolList", true)) ? 0 : Double.parseDouble(AppProperties.getString("chanceOfShowingAd.symList", "0.5"));
                // Devices below API level 9 always fall through to the upgrade button, whatever
                // the draw.
                boolean showAd = Build.VERSION.SDK_INT >= 9 && random <= chanceOfShowingAd;
                if (showAd) {
                    // FacebookAdHolder.shouldShow decides between the holder's ad and the banner
                    // path. If showFacebookAd throws, the fail count is reset and the banner path
                    // is used instead.
                    if (FacebookAdHolder.shouldShow()) {
                        //facebook
                        try {
                            showFacebookAd();
                        } catch (Exception e) {
                            FacebookAdHolder.resetFailCount();
                            //Fall back to banner ads
                            showAd();
                        }
                    } else {
                        showAd();
                    }
                } else {
                    showStockSpyAd();
                }
            }
        }


        /*
         * Listen to button clicks
         */
        ((Button)rootView.findViewById(R.id.symbollist_move)).setOnClickListener(createMoveListener());
        ((Button)rootView.findViewById(R.id.symbollist_copy)).setOnClickListener(createCopyListener());
        ((Button)rootView.findViewById(R.id.symbollist_delete)).setOnClickListener(createDeleteListener());
        ((Button)rootView.findViewById(R.id.symbollist_moveUp)).setOnClickListener(createMoveUpListener());
        ((Button)rootView.findViewById(R.id.symbollist_moveDown)).setOnClickListener(createMoveDownListener());

        ((ImageButton)rootView.findViewById(R.id.symbollistSettingsButton)).setOnClickListener(createSettingsListener());
        ((Button)rootView.findViewById(R.id.symbolListGroupsButton)).setOnClickListener(createGroupsButtonListener());
        ((Button)rootView.findViewById(R.id.symbolLookupButton)).setOnClickListener(createLookupListener());
        ((Button)rootView.findViewById(R.id.symbollist_edit)).setOnClickListener(createEditListener(true));
        ((Button)rootView.findViewById(R.id.symbollist_done)).setOnClickListener(createEditListener(false));

        // This is the same list view the footer was added to, so the footer stays below the rows
        // the adapter supplies.
        symbolListView = (ExpandableListView)rootView.findViewById(R.id.symbolList_listView);
        symbolListView.setItemsCanFocus(false);
        symbolListView.setOnChildClickListener(createChildClickListener());
        symbolListView.setGroupIndicator(getActivity().getResources().getDrawable(R.drawable.custom_expander_group_holo_dark));

        // The adapter reads symbolListData on every call, so the model must exist before
        // setAdapter.
        listAdapter = createAdapter();
        symbolListView.setAdapter(listAdapter);
        // createPricesListener also stores the listener in pricesListener, so onDestroyView can
        // unsubscribe the very same instance.
        EventBus.getInstance().subscribe(createPricesListener(), "PricesUpdateNotification", PricesUpdatedEvent.class);
        //Don't allow orientation change if detail pane is not shown
        if (!DetailPaneChecker.isDetailPaneShown(getMainActivity())) {
            // When the activity has no detail pane, the orientation is locked to portrait for the
            // life of this view.
            getMainActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // The scroll listener keeps scrollState current and drains pendingRefreshes, which
        // refreshOrDefer depends on.
        symbolListView.setOnScrollListener(createScrollListener());

        //Restore list scroll state
        if (getMainActivity().getExtraBundle().containsKey("symbolList")) {
            symbolListView.onRestoreInstanceState(getMainActivity().getExtraBundle().getParcelable("symbolList"));
            expandedGroups = (boolean[])getMainActivity().getExtraBundle().getBooleanArray("symbolList-expanded");
        }

        return rootView;
    }

    /**
     * Keeps the returned button so the purchase listener can hide it later.
     */
    public void showStockSpyAd(){
        stockSpyAdView = AdDisplayHelper.showProUpgradeButton(rootView, "SymbolList", R.id.adViewSymbolListGetStockSpy);
    }

    /**
     * Reuses the ad holder kept by the activity, so one loaded ad can move into each newly created
     * view. The holder is taken out of its old parent and put into this view's container. If it
     * was already loaded, the ad is shown at once; otherwise it loads, and the listener's
     * callbacks either show the ad or fall back to showAd.
     */
    private void showFacebookAd(){
        final RelativeLayout adContainer = (RelativeLayout)rootView.findViewById(R.id.fbAdViewContainer);
        AdEventListener adListener = new AdEventListener() {
            @Override
            public void onError(AdUnit arg0, AdError arg1) {
                FacebookAdHolder.onLoadFailed();
                adContainer.setVisibility(View.GONE);
                showAd();
            }

            @Override
            public void onAdLoaded(AdUnit ad) {
                // display Facebook ad
                if (adMobView != null) {
                    adMobView.setVisibility(View.GONE);
                }
                adContainer.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdClicked(AdUnit arg0) {

            }
        };
        FacebookAdHolder adViewContainer = getMainActivity().getSymbolListAdHelper();
        // Read before the holder is moved, and used below to choose between loading and showing at
        // once.
        boolean needsReload = adViewContainer.needsReload();
        adViewContainer.removeFromParent();
        adViewContainer.addTo(adContainer);
        adViewContainer.setAdListener2(adListener);

        if (needsReload) {
            adViewContainer.load();
        } else {
            // same as the loaded callback
            if (adMobView != null) {
                adMobView.setVisibility(View.GONE);
            }
            adContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The legacyAdmob property chooses between the direct AdMob banner and the configured
     * provider's ad. Both paths fall back to the upgrade button when no ad can be shown.
     */
    private void showAd() {
        if (AppProperties.getBoolean("legacyAdmob", false)) {
            showAdMobBanner();
        } else {
            LinearLayout adView = (LinearLayout) rootView.findViewById(R.id.symbollist_adContainer);
            // The Runnable passed here is the provider's fallback and shows the upgrade button in
            // place of the ad.
            AdProviderFactory.getAdProvider().createFallbackListenerAd(new Runnable() {
                @Override
                public void run() {
                    showStockSpyAd();
                }
            }).showIn(adView);
        }
    }

    /**
     * Builds a SMART_BANNER AdView and requests an ad with keywords from configuration. The view
     * is appended to symbollist_adContainer, at full width and wrapped height.
     */
    public void showAdMobBanner() {
        adMobView = new AdView(getActivity());
        adMobView.setAdUnitId(AppProperties.getString("symbolList.adMobUnitId", "YOUR_AD_UNIT_ID"));
        final AdSize adSize = AdSize.SMART_BANNER;
        adMobView.setAdSize(adSize);


        adMobView.setAdListener(new AdListener(){
            @Override
            public void onAdFailedToLoad(int errorCode){
                adMobView.setVisibility(View.GONE);
                showStockSpyAd();
            }
        });

        adMobView.setVisibility(View.VISIBLE);

        AdRequest.Builder builder = new AdRequest.Builder();
        builder.addTestDevice(AppProperties.getString("Ad.testDevice", "YOUR_TEST_DEVICE_ID"));
        // The property holds a list encoded as text, for example ["stocks"] by default, which
        // gives one keyword "stocks". ValueCodec.parse must return a List of strings, or the cast
        // fails while iterating.
        for (String keyword : (List<String>) ValueCodec.parse(AppProperties.getString("adKeywords.symList", "[\"stocks\"]"))) {
            builder.addKeyword(keyword);
        }
        AdRequest adRequest = builder.build();
        adMobView.loadAd(adRequest);
        LinearLayout adContainer = (LinearLayout)rootView.findViewById(R.id.symbollist_adContainer);
        adContainer.addView(adMobView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Each button gets its own source label, which is passed along with the panel request.
     */
    private OnClickListener createGetProListener(final String source) {
        return new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Posts a ShowProIapPanel request whose map pairs the message text with
                // "hudMessage" and the source label with "source".
                EventBus.getInstance().post("ShowProIapPanel", null, CollectionUtils.reverseMapOf(
                    "Upgrade to Pro!", "hudMessage", source, "source"));
            }

        };
    }

    /**
     * Undoes onCreateView's wiring: it unsubscribes the price listener, detaches the shared ad
     * holder if it is loaded so a later view can adopt it, and removes and destroys any AdMob
     * banner.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getInstance().unsubscribe(pricesListener, "PricesUpdateNotification", PricesUpdatedEvent.class);
        FacebookAdHolder adViewContainer = getMainActivity().getSymbolListAdHelper();
        if (adViewContainer.isLoaded()) {
            adViewContainer.removeFromParent();
        }
        if (adMobView != null) {
            ViewParent parent = adMobView.getParent();
            if (parent != null) {
                // The adView.removeFromParent property can keep the banner in its parent.
                // destroy() is called either way.
                if (AppProperties.getBoolean("adView.removeFromParent", true)) {
                    ((ViewGroup)parent).removeView(adMobView);
                }
            }
            adMobView.destroy();
        }
        // getView() is this fragment's root view; its parent's children are all removed here.
        ViewParent parent = getView().getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup)parent).removeAllViews();
        }
        //Why do we need to remove all views from parent?
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // statusBarHelper is null if the view was never created, so the feeds are cancelled only
        // when it exists.
        if (statusBarHelper != null) {
            statusBarHelper.cancelFeeds();
        }
    }

    /**
     * Besides the normal saved state, the list state is written to the activity's extra bundle,
     * which lasts while this fragment is replaced by another one in the same activity.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        saveListState();
    }

    /**
     * Saves symbol list collapse/expand states + symbol list scroll position
     * so when user returns from other fragments, same scroller + states are shown
     */
    private void saveListState() {
        // Does nothing before the view exists. The flag array's length is the group count at save
        // time, and refreshAdapter ignores it if the count has changed since.
        if (symbolListView != null) {
            getMainActivity().getExtraBundle().putParcelable("symbolList", symbolListView.onSaveInstanceState());
            //Save expanded/collappsed state
            final int groupCount = listAdapter.getGroupCount();
            boolean[] expanded = new boolean[groupCount];
            for (int i = 0; i < groupCount; i++) {
                expanded[i] = symbolListView.isGroupExpanded(i);
            }
            getMainActivity().getExtraBundle().putBooleanArray("symbolList-expanded", expanded);
        }
    }

    /**
     * The inner runnable calls notifyDataSetChanged. The outer one passes it to the UI thread
     * through AppContext, so refreshRunnable may be run from any thread. listAdapter is read when
     * the runnable runs, not when it is built.
     */
    private Runnable createRefreshRunnable() {
        final Runnable notifyRunnable = new Runnable() {
            @Override
            public void run() {
                listAdapter.notifyDataSetChanged();
            }

        };
        return new Runnable() {

            @Override
            public void run() {
                AppContext.getInstance().runOnUiThread(notifyRunnable);
            }

        };
    }

    private OnScrollListener createScrollListener() {
        return new OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // State is recorded and the pending set is copied and cleared under the fragment
                // lock. The copies then run outside the lock, so refreshOrDefer is never blocked
                // while a refresh executes. For example, three price events during a fling queue
                // one runnable, which runs once when the list goes idle.
                HashSet<Runnable> pendingSet = null;
                synchronized (SymbolListFragment.this) {
                    SymbolListFragment.this.scrollState = scrollState;
                    if (scrollState == SCROLL_STATE_IDLE && !SymbolListFragment.this.pendingRefreshes.isEmpty()) {
                        pendingSet = new HashSet<Runnable>(SymbolListFragment.this.pendingRefreshes);
                        SymbolListFragment.this.pendingRefreshes.clear();
                    }
                }

                if (pendingSet != null && !pendingSet.isEmpty()) {
                    for (Runnable runnable : pendingSet) {
                        runnable.run();
                    }
                }

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        };
    }

    /**
     * Every caller assumes the host is MainActivity; getActivity() returns null once the fragment
     * is detached.
     */
    private MainActivity getMainActivity() {
        return (MainActivity)getActivity();
    }

    private OnClickListener createSettingsListener() {
        return new OnClickListener() {

            @Override
            public void onClick(View v) {

                // save pos and expanded state before navigating
                saveListState();

                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                SettingsFragment settingsFragment = new SettingsFragment();
                transaction.replace(R.id.mainMasterFragment, settingsFragment);
                // Entries named "symbolList" let Back return from the replacing fragment to a
                // freshly created list view.
                transaction.addToBackStack("symbolList");
                transaction.commit();

            }

        };
    }

    private OnClickListener createMoveDownListener() {
        return new OnClickListener() {

            @Override
            public void onClick(View v) {
                moveSelected(1);
            }

        };
    }

    /**
     * Moves the first selected position by direction, where -1 is up and +1 is down. Only one
     * position is moved, which matches the up and down buttons being enabled only for a single
     * selection. The selection is moved to the new position so the row stays checked. The model is
     * then updated and the list rebuilt, and the row is selected at its new group and index. The
     * analytics event is sent even when nothing is selected.
     */
    private void moveSelected(int direction) {
        Object[] objects = selectionSet.getSelectedPositions().toArray();
        if (objects.length > 0) {
            SheetPosition oldPos = (SheetPosition)objects[0];

            // SheetPosition.move computes the target position from the model, which can place the
            // row in a neighbouring group as returned by getSheet.
            SheetPosition newPos = oldPos.move(direction, symbolListData);

            selectionSet.getSelectedPositions().remove(oldPos);
            selectionSet.getSelectedPositions().add(newPos);

            symbolListData.moveQuote(oldPos, newPos);
            refreshAdapter();
            symbolListView.setSelectedChild(newPos.getSheet(), newPos.getIndex(), true);
        }
        Analytics.trackEventWithLabel("Symbol List", "Edit", "Move");

    }

    private OnClickListener createMoveUpListener() {
        return new OnClickListener() {

            @Override
            public void onClick(View v) {
                moveSelected(-1);
            }

        };
    }

    private OnClickListener createDeleteListener() {
        return new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Deleting is left to the selection, which receives the fragment so it can act on
                // the model and the list.
                selectionSet.deleteSelected(SymbolListFragment.this);
                Analytics.trackEventWithLabel("Symbol List", "Edit", "Delete");
            }

        };
    }

    private OnClickListener createCopyListener() {
        return new OnClickListener() {

            @Override
            public void onClick(View v) {
                selectionSet.copySelected(SymbolListFragment.this);
                Analytics.trackEventWithLabel("Symbol List", "Edit", "Copy");
            }

        };
    }

    private OnClickListener createMoveListener() {
        return new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Starts a move of the selected rows, handing the fragment to the selection as the
                // object it works with.
                selectionSet.startMove((Object) SymbolListFragment.this);
            }

        };
    }

    /**
     * Adapts symbolListData to the list: one group per sheet and one child per quote. Ids come
     * from positions, and hasStableIds returns true.
     */
    private BaseExpandableListAdapter createAdapter() {
        return new ExpandableAdapterBase() {

            private LayoutInflater inflater = LayoutInflater.from(SymbolListFragment.this.getActivity());

            @Override
            public boolean isChildSelectable(int groupPosition, int childPosition) {
                return true;
            }

            @Override
            public boolean hasStableIds() {
                return true;
            }

            @Override
            public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
                View rowView;
                GroupViewHolder holder;

                // A new header is inflated only when there is no row to recycle. Recycled rows
                // carry their holder in the tag set below.
                if (convertView == null) {

                    rowView = createGroupHeaderView(isExpanded, parent);

                    holder = new GroupViewHolder();
                    holder.rootView = rowView;

                    holder.groupNameLabel = (TextView)rowView.findViewById(R.id.symbolGroupNameLabel);
                    holder.marketValueLabel = (TextView)rowView.findViewById(R.id.symbolGroupMarketValue);
                    holder.gainLabel = (TextView)rowView.findViewById(R.id.gainValue);
                    holder.todayLabel = (TextView)rowView.findViewById(R.id.todayValue);
                    holder.todayDescriptionView = rowView.findViewById(R.id.todayDescriptionValue);
                    holder.gainDescriptionView = rowView.findViewById(R.id.gainDescriptionValue);

                    rowView.setTag(holder);
                } else {
                    holder = (GroupViewHolder)convertView.getTag();
                    rowView = holder.rootView;
                }

                SymbolGroup account = symbolListData.accountAt(groupPosition);

                // Groups without a match hide both description views and blank the market value.
                // The today and gain labels keep whatever text a recycled row had, and only their
                // descriptions are hidden.
                boolean containsSymbol = account.hasMatch();
                holder.todayDescriptionView.setVisibility(containsSymbol ? View.VISIBLE : View.GONE);
                holder.gainDescriptionView.setVisibility(containsSymbol ? View.VISIBLE : View.GONE);

                if (containsSymbol) {
                    String summary = account.getFormattedValue();
                    String change = account.getFormattedChange();
                    String changePct = account.getChangeText();

                    holder.marketValueLabel.setText(summary);
                    holder.todayLabel.setText(changePct);
                    holder.todayLabel.setTextColor(account.getSummaryColor());
                    holder.gainLabel.setText(change);
                    holder.gainLabel.setTextColor(account.getChangeColor());
                }
                else {
                    holder.marketValueLabel.setText("");
                }

                //Display default group name
                String name = account.isDefaultGroup() ? String.format("%s (Default)", account.getName()) : account.getName();
                holder.groupNameLabel.setText(name);
                return rowView;
            }

            public View createGroupHeaderView(boolean isExpanded, ViewGroup parent) {
                // attachToRoot is false because the list view adds the row itself.
                return inflater.inflate(R.layout.list_item_symbol_group_header, parent, false);
            }

            @Override
            public int getGroupCount() {
                return symbolListData.sheetCount();
            }

            @Override
            public Object getGroup(int groupPosition) {
                return symbolListData.accountAt(groupPosition);
            }

            @Override
            public int getChildrenCount(int groupPosition) {
                return symbolListData.sheetSize(groupPosition);
            }

            @Override
            public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
                // Recycled views are assumed to be QuoteCellView, since this method is the only
                // one creating child views.
                QuoteCellView cell = (QuoteCellView)convertView;

                if ( cell == null ) {
                    cell = new QuoteCellView(SymbolListFragment.this.getActivity());
                }

                Symbol security = symbolListData.quoteAt(groupPosition, childPosition);
                SymbolGroup account = symbolListData.accountAt(groupPosition);

                if (security != null) {
                    cell.bindSecurity(security, account);
                }

                // React to selection events and mark rows selected.
                if ( editMode ) {
                    // SheetPosition takes the child index first and the group second, the same
                    // order the click listener uses, so equal positions match in the set.
                    cell.setChecked(selectionSet.getSelectedPositions().contains(new SheetPosition(childPosition, groupPosition)));
                } else {
                    cell.setChecked(false);
                }

                if (statusBarHelper != null) {
                    ChartRangeInfo feedResult = statusBarHelper.getFeedResult(security.getSymbolName());
                    // A missing feed result or a count of -1 or less removes the caption. A count
                    // of 3, for example, is shown as "3".
                    if (feedResult == null || feedResult.getCount() <= -1) {
                        cell.getPainter().setCaption(null);
                    } else {
                        cell.getPainter().setCaption(Integer.toString(feedResult.getCount()));
                    }
                }

                return cell;
            }

            @Override
            public long getGroupId(int groupPosition) {
                return groupPosition;
            }

            @Override
            public long getChildId(int groupPosition, int childPosition) {
                // For example, group 2, child 5 gives 2005. Ids stay distinct while each group has
                // fewer than 1000 children.
                return (groupPosition * 1000) + childPosition;
            }

            @Override
            public Object getChild(int groupPosition, int childPosition) {
                return symbolListData.quoteAt(groupPosition, childPosition);
            }
        };
    }

    @Override
    public void onPause() {
        super.onPause();
        // Undoes the two subscriptions made in onResume, using the listener instances stored in
        // fields.
        EventBus.getInstance().unsubscribe(symbolGroupsListener, "SymbolGroupsDocumentReloadedNotification", null);
        EventBus.getInstance().unsubscribe(purchaseListener, "IAPPurchased", null);
    }

    private Listener createGroupsReloadListener() {
        return new Listener() {

            @Override
            public void onEvent(Notification evt) {
                // The reload may arrive off the UI thread, so the model is changed and the list
                // rebuilt inside runOnUiThread. Clearing the selected account happens before
                // refreshAdapter rebuilds the sections.
                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        symbolListData.setSelectedAccount((SymbolGroup) null);
                        refreshAdapter();
                    }

                });
            }
        };
    }

    @Override
    public void onResume() {
        super.onResume();
        final MainActivity activity = (MainActivity)getActivity();
        // The pending master listener is told about this fragment, then replaced by NO_OP_LISTENER
        // so later resumes don't notify it again.
        activity.getMasterListener().onAttached(this);
        activity.setMasterListener(NO_OP_LISTENER);

        // A new sort controller is built and bound to the model before leaving edit mode. Each
        // resume therefore starts out of edit mode with no selection.
        setupSortButtons();
        setEditMode(false);

        activity.getStreamer();
        // The streamer gets the model as its symbol source and a tracker of the list and model.
        activity.getStreamer().setSymbolProvider(symbolListData);
        activity.getStreamer().setWatchlist(new IndexPathTracker(symbolListView, symbolListData));

        symbolGroupsListener = createGroupsReloadListener();
        // Both listeners are subscribed here and unsubscribed in onPause(), keeping each subscription
        // paired with this lifecycle.
        EventBus.getInstance().subscribe(symbolGroupsListener, "SymbolGroupsDocumentReloadedNotification", null);

        purchaseListener = createPurchaseListener();
        EventBus.getInstance().subscribe(purchaseListener, "IAPPurchased", null);
        Analytics.setScreenName("SymbolList");


    }

    /**
     * After a purchase, removes every ad surface this fragment may have created: the container's
     * children, the pro button, the shared holder if it is loaded, the banner and the upgrade
     * button. Each check skips a surface that was never created, since onCreateView creates at
     * most some of them.
     */
    private Listener createPurchaseListener() {
        return new Listener() {

            @Override
            public void onEvent(Notification evt) {
                AppContext.getInstance().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (rootView != null) {
                            LinearLayout adContainer = (LinearLayout)rootView.findViewById(R.id.symbollist_adContainer);
                            if (adContainer != null) {
                                adContainer.removeAllViews();
                            }
                        }
                        if (proButton != null) {
                            proButton.setVisibility(View.GONE);
                        }

                        FacebookAdHolder adViewContainer = getMainActivity().getSymbolDetailAdHelper();
                        if (adViewContainer.isLoaded()) {
                            adViewContainer.removeFromParent();
                        }
                        if (adMobView != null) {
                            adMobView.setVisibility(View.GONE);
                        }
                        if (stockSpyAdView != null) {
                            stockSpyAdView.setVisibility(View.GONE);
                        }
                    }

                });
            }

        };
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private OnChildClickListener createChildClickListener() {
        return new OnChildClickListener() {

            @Override
            public boolean onChildClick(
                    ExpandableListView arg0,
                    View arg1,
                    int groupPosition,
                    int childPosition,
                    long arg4) {
                // Outside edit mode a tap opens the details. In edit mode it toggles the row's
                // membership in the selection.
                if ( !editMode ) {
                    SymbolGroup group = (SymbolGroup) symbolListData.getAccounts().get(groupPosition);
                    getMainActivity().setDetailSymbolGroup(group);
                    // Kept to compare by reference with the tapped symbol: when they differ, the
                    // chart series are cleared before the new symbol is set.
                    Symbol oldSecurity = getMainActivity().getDetailSymbol();

                    Symbol security = symbolListData.quoteAt(groupPosition, childPosition);
                    SymbolSelection.getInstance().setSelection(security, group);

                    // A null security makes getSymbolName throw. The catch absorbs that, so the
                    // null check below is still reached.
                    try {
                        Analytics.trackEventWithLabel("Symbol List", "Open Details", security.getSymbolName());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if ( oldSecurity != security ) {
                        // The group and selection have already been updated by this point, but a
                        // null symbol leaves without opening details.
                        if (security == null){
                            return true;
                        }
                        getMainActivity().getDetailController().clearSeries();
                    }
                    getMainActivity().setDetailSymbol(security);
                    // The list state is saved before the replace, so returning from details
                    // restores position and expanded groups.
                    saveListState();

                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    SymbolDetailsFragment symbolWebDetailsFragment = new SymbolDetailsFragment();
                    transaction.replace(R.id.mainMasterFragment, symbolWebDetailsFragment);
                    transaction.addToBackStack("symbolList");
                    transaction.commit();

                } else {
                    SheetPosition position = new SheetPosition(childPosition, groupPosition);
                    if ( ! selectionSet.getSelectedPositions().contains(position)) {
                        selectionSet.getSelectedPositions().add(position);
                    } else {
                        selectionSet.getSelectedPositions().remove(position);
                    }
                    // The tapped cell is checked or unchecked directly, which avoids redrawing the
                    // whole list, and the buttons are then enabled to match the new selection
                    // size.
                    if ( arg1 instanceof Checkable ) {
                        ((Checkable)arg1).setChecked(selectionSet.getSelectedPositions().contains(position));
                    }
                    updateButtonStates();
                }
                // Returning true in both modes marks the click as handled.
                return true;
            }
        };
    }

    private OnClickListener createLookupListener() {
        return new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                SymbolLookupFragment symbolLookupFragment = new SymbolLookupFragment();
                // The lookup fragment gets the model's selected group, or the default group if
                // none is selected, as the list it works with.
                symbolLookupFragment.setWatchList(getDefaultGroup());

                saveListState();

                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                transaction.replace(R.id.mainMasterFragment, symbolLookupFragment);
                transaction.addToBackStack("symbolList");
                transaction.commit();
            }

        };
    }

    /**
     * Called once in onCreateView. The instance is kept in pricesListener for unsubscribing in
     * onDestroyView.
     */
    private Listener createPricesListener() {
        pricesListener = new Listener() {

            @Override
            public void onEvent(Notification evt) {
                refreshOrDefer();
            }

        };
        return pricesListener;
    }

    /**
     * Shares the fragment lock with the scroll listener, so a refresh is either run now or queued
     * before the listener copies the set, never lost in between. During a touch scroll or a fling
     * it is only queued.
     */
    protected void refreshOrDefer() {
        synchronized ( this ) {
            if ( scrollState == OnScrollListener.SCROLL_STATE_IDLE ) {
                refreshRunnable.run();
            } else {
                pendingRefreshes.add(refreshRunnable);
            }
        }
    }

    private OnClickListener createGroupsButtonListener() {
        return new OnClickListener() {

            @Override
            public void onClick(View v) {
                SymbolGroupsFragment groupsFragment = new SymbolGroupsFragment();

                saveListState();

                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                // Uses a fade transition, while the other navigation buttons use the open
                // transition.
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                transaction.replace(R.id.mainMasterFragment, groupsFragment);
                transaction.addToBackStack("symbolList");
                transaction.commit();
            }

        };
    }

    private OnClickListener createEditListener(final boolean editing) {
        return new OnClickListener() {

            @Override
            public void onClick(View v) {
                setEditMode(editing);
            }

        };
    }

    /**
     * Swaps the normal and status bars for the edit bars, clears the selection on both paths, and
     * lets rows take focus only while editing. Entering edit mode turns sorting off through the
     * controller, so setupSortButtons must have run first. notifyDataSetChanged at the end redraws
     * each cell, since getChildView draws check marks from editMode.
     */
    protected void setEditMode(boolean editMode) {
        this.editMode = editMode;
        View bar = rootView.findViewById(R.id.symbollist_bar);
        View statusBar = rootView.findViewById(R.id.symbollist_statusbar);
        View editBar = rootView.findViewById(R.id.symbollist_editbar);
        View editButtonsBar = rootView.findViewById(R.id.symbollist_editbuttons_bar);

        symbolListView.setItemsCanFocus(editMode);

        if ( editMode ) {
            Analytics.trackEventWithLabel("Symbol List", "Edit", "Start");
            updateButtonStates();
            selectionSet.clear();
            selectionSet.attach(this);

            //Disable sorting while editing
            sortController.setSortOrderAndRefresh(SortOrder.SortDirection.NoSort);
            rootView.findViewById(R.id.symbolList_sortBar).setVisibility(View.GONE);

            bar.setVisibility(View.GONE);
            statusBar.setVisibility(View.GONE);
            editBar.setVisibility(View.VISIBLE);
            editButtonsBar.setVisibility(View.VISIBLE);
        } else {
            selectionSet.clear();
            symbolListView.clearChoices();
            rootView.findViewById(R.id.symbolList_sortBar).setVisibility(View.VISIBLE);
            bar.setVisibility(View.VISIBLE);
            statusBar.setVisibility(View.VISIBLE);
            editBar.setVisibility(View.GONE);
            editButtonsBar.setVisibility(View.GONE);
        }

        listAdapter.notifyDataSetChanged();
    }

    /**
     * For example, one selected row enables all five buttons, two rows enable only move, delete
     * and copy, and no rows disable all of them.
     */
    public void updateButtonStates() {
        boolean hasSelection = !selectionSet.getSelectedPositions().isEmpty();
        boolean singleSelection = selectionSet.getSelectedPositions().size() == 1;

        rootView.findViewById(R.id.symbollist_moveUp).setEnabled(singleSelection);
        rootView.findViewById(R.id.symbollist_moveDown).setEnabled(singleSelection);

        rootView.findViewById(R.id.symbollist_move).setEnabled(hasSelection);
        rootView.findViewById(R.id.symbollist_delete).setEnabled(hasSelection);
        rootView.findViewById(R.id.symbollist_copy).setEnabled(hasSelection);
    }

    private void setupSortButtons() {
        Button leftButton = (Button)rootView.findViewById(R.id.symbolList_leftSort);
        Button rightButton = (Button)rootView.findViewById(R.id.symbolList_rightSort);

        // The controller is handed to the model as its sort settings before its saved state is
        // restored, so the restored order applies to the model.
        sortController = new SortButtonController(leftButton, rightButton, this);
        symbolListData.setSortSettings(sortController);
        sortController.restoreSortState();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        item.getMenuInfo();

        // Item id 1 is consumed; every other item is reported as not handled.
        switch (item.getItemId()) {
        case 1:
            return true;
        default:
            return false;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inf) {
        super.onCreateOptionsMenu(menu, inf);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void reload() {
        refreshAdapter();
    }

    public SymbolGroup getDefaultGroup() {
        return symbolListData.getAccountOrDefault();
    }

    /**
     * Rebuilds the model's sections and notifies the list's own adapter. Saved expanded flags are
     * applied once, when their count matches the group count. For example, [true, false, true]
     * with three groups expands groups 0 and 2, while the same array with four groups is ignored
     * and every group is expanded. The field is cleared before the loop, so later calls expand
     * every group. Exceptions from expandGroup are printed rather than passed on.
     */
    public void refreshAdapter() {
        symbolListData.rebuildSections();
        ExpandableListView listView = symbolListView;
        BaseExpandableListAdapter expandableListAdapter = (BaseExpandableListAdapter)listView.getExpandableListAdapter();
        expandableListAdapter.notifyDataSetChanged();

        //Restore expanded groups (if available)
        if (expandedGroups != null && expandedGroups.length == expandableListAdapter.getGroupCount()) {
            boolean[] expanded = expandedGroups;
            expandedGroups = null;
            try {
                for (int i = 0; i < expanded.length; i++) {
                    if (expanded[i] == true) {
                        listView.expandGroup(i);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            ListViewHelper.expandAllGroups(listView);
        }
    }

    public PositionTableModel getSymbolListData() {
        return symbolListData;
    }

    /**
     * Any symbol change rebuilds the whole list; the event's contents are not read.
     */
    public void onSymbolChanged(ChartRangeInfo tradeEvent) {
        refreshAdapter();
    }

    public void onDataCleared() {

    }
}
