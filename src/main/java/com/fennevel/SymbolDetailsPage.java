/*
 * Builds the portrait details screen for its host fragment: a price header tied to the activity's
 * detail controller, a tab host paired with a view pager through TabPagerAdapter, and five tab
 * pages. The links and trades pages are kept for the edit button and the trade bar. The host's
 * lifecycle drives it. createView builds everything and asks the activity to refresh the detail,
 * resume and pause attach and detach the header's price listener, and destroy undoes every
 * registration.
 */
package com.fennevel;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TabHost;

import com.fennevel.ads.AdDisplayHelper;
import com.fennevel.custom.CustomTabWidget;
import com.fennevel.ssgen.AppContext;
import com.fennevel.ssgen.Listener;
import com.fennevel.ssgen.commonobjc.cacharts.NoOpChartListener;
import com.fennevel.ssgen.commonobjc.domain.AppProperties;
import com.fennevel.ssgen.commonobjc.domain.ChartModel;
import com.fennevel.ssgen.commonobjc.domain.Symbol;
import com.fennevel.ssgen.commonobjc.domain.SymbolSelection;

/**
 * Portrait layout of symbol details: the header over tabs for the chart, news, stats, links and
 * trades, one pager page each.
 */
public class SymbolDetailsPage implements DetailsView {
	private SymbolDetailsFragment host;
	private MainActivity activity;
	private View rootView;
	private SymbolDetailsHeader header;
	private TabHost tabHost;
	private TabPagerAdapter pagerAdapter;
	private LinkEditorPanel linksPage;
	private SymbolTradesFragment tradesPage;
	private Button editButton;
	private View tradesBar;
	private Listener adSession;
	private NoOpChartListener chartListener;

	public SymbolDetailsPage(SymbolDetailsFragment host) {
		this.host = host;
	}

	@Override
	public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The host must already be in a MainActivity, since the detail controller and the ad
		// helper come from it.
		activity = host.getMainActivity();
		rootView = inflater.inflate(R.layout.symbol_details, container, false);

		header = new SymbolDetailsHeader(rootView, activity.getDetailController());
		chartListener = createChartListener();
		// Registered on the shared detail controller, so destroy must remove it again.
		activity.getDetailController().addListener(chartListener);

		editButton = (Button) rootView.findViewById(R.id.symbolDetailsEditButton);
		editButton.setOnClickListener(createEditListener());
		tradesBar = rootView.findViewById(R.id.symbolDetailsTradesBar);
		tabHost = (TabHost) rootView.findViewById(android.R.id.tabhost);
		// setup is required before adding tabs to a TabHost found by id.
		tabHost.setup();
		ViewPager pager = (ViewPager) rootView.findViewById(R.id.symbolDetailsPager);
		// Tabs and pages are added through the adapter, so the tab host and the pager stay in
		// step.
		pagerAdapter = new TabPagerAdapter(activity, tabHost, pager, createTabChangeListener());

		// Kept in fields because the edit button, tab changes and trade bar buttons call into
		// them.
		linksPage = new LinkEditorPanel(activity, host);
		tradesPage = new SymbolTradesFragment(activity, host, rootView);
		// Order matters: selectChartTab picks index 0, which is the chart tab added first.
		addTab("chart", "Chart", new ChartPage(activity, host));
		addTab("news", "News", new NewsSection(activity, activity.getDetailController(), host));
		addTab("stats", "Stats", new StatsSection(activity));
		addTab("links", "Links", linksPage);
		addTab("trades", "Trades", tradesPage);

		rootView.findViewById(R.id.symbolTradesGroupSelectionButton).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				tradesPage.showGroupPicker();
			}
		});
		rootView.findViewById(R.id.symbolTradesAddButton).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				tradesPage.addTrade();
			}
		});
		// Sets the edit button and trade bar for the starting tab before any tab change happens.
		updateTabBars();

		refreshAds();
		// Loads the selected symbol unless the controller already holds it.
		activity.refreshDetail();
		return rootView;
	}

	/**
	 * Volumes the quote lacks are taken from the price history once it has loaded. A page already
	 * showing, as a tablet's detail pane is, moves its header to the symbol the details are
	 * refreshed with; a page still being created gets it on resume.
	 */
	private NoOpChartListener createChartListener() {
		return new NoOpChartListener() {
			@Override public void onResume() {
				if (header.getSecurity() != null) header.updatePriceFromSnapshot();
			}

			@Override public void onQuoteRefreshed(Symbol quote, ChartModel chartModel) {
				if (host.isResumed()) {
					// The previous price listener is removed before the header refreshes for the
					// new quote.
					header.unregisterPricesListener();
					header.refresh();
				}
			}
		};
	}

	private void addTab(String tag, String label, TabPage page) {
		// Each tab shows a custom indicator view built for this tab host.
		TabHost.TabSpec spec = tabHost.newTabSpec(tag).setIndicator(CustomTabWidget.createTabIndicatorView(label, activity, tabHost));
		pagerAdapter.addTab(spec, page, null);
	}

	private TabHost.OnTabChangeListener createTabChangeListener() {
		return new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				// Leaving a tab ends its editing.
				if (linksPage.isAttached()) linksPage.onStop();
				if (tradesPage.isAttached()) tradesPage.hideEditorIfVisible();
				updateTabBars();
			}
		};
	}

	private void updateTabBars() {
		String tab = tabHost.getCurrentTabTag();
		// Only links, trades and news have an edit action; on chart and stats the button is
		// hidden. For example, switching to news shows it as Edit Feeds.
		boolean editable = "links".equals(tab) || "trades".equals(tab) || "news".equals(tab);
		editButton.setVisibility(editable ? View.VISIBLE : View.GONE);
		// Switching tabs resets the label to Edit, which matches because leaving a tab ends its
		// editing.
		editButton.setText("news".equals(tab) ? "Edit Feeds" : "Edit");
		// The trade bar, with the group picker and add buttons, shows only on the trades tab.
		tradesBar.setVisibility("trades".equals(tab) ? View.VISIBLE : View.GONE);
	}

	/**
	 * Edit switches the current tab's editing on; the same button, then Done, switches it off.
	 */
	private View.OnClickListener createEditListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean editing;
				if ("news".equals(tabHost.getCurrentTabTag())) {
					// the news list's "Edit Feeds" opens the symbol's feed settings
					new FeedSettingsFragment().show(host.getFragmentManager(), "feedSettings");
					return;
				} else if ("links".equals(tabHost.getCurrentTabTag())) {
					// Toggles links editing. The label then follows the page's actual state.
					if (linksPage.isEditing()) linksPage.onStop(); else linksPage.startEditing();
					editing = linksPage.isEditing();
				} else {
					// Reached only for trades, the one other tab that shows this button.
					if (tradesPage.isEditorVisible()) tradesPage.hideEditorIfVisible(); else tradesPage.showEditor();
					editing = tradesPage.isEditorVisible();
				}
				// For example, tapping Edit on the links tab starts editing and the label becomes
				// Done; a second tap stops it and shows Edit again.
				editButton.setText(editing ? "Done" : "Edit");
			}
		};
	}

	public void refreshAds() {
		// The listener from the previous call is removed before a new one is added, so repeated
		// calls don't stack listeners. On the first call adSession is still null.
		AdDisplayHelper.removeIapListener(adSession);
		AdDisplayHelper.showAdIfEligible("symbolDetails", rootView, R.id.adViewGetStockSpy,
				R.id.adContainer, R.id.fbAdViewContainer, activity.getSymbolDetailAdHelper());
		// Kept so that destroy and the next refresh can remove it.
		adSession = AdDisplayHelper.addIapListener("symbolDetails", rootView, R.id.adViewGetStockSpy,
				R.id.adContainer, R.id.fbAdViewContainer, activity.getSymbolDetailAdHelper());
	}

	public void selectChartTab() {
		tabHost.setCurrentTab(0);
	}

	/**
	 * Shows the address in the web viewer over the detail pane; Back returns to the details.
	 */
	public void openUrl(String url) {
		// Uses the app's current activity, which must be a FragmentActivity whose layout holds the
		// detail container.
		FragmentTransaction t = ((FragmentActivity) AppContext.getActivity()).getSupportFragmentManager().beginTransaction();
		t.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		PhoneWebviewerFragment viewer = new PhoneWebviewerFragment();
		viewer.setUrl(url);
		t.replace(R.id.mainDetailFragment, viewer);
		t.addToBackStack("PhoneWebviewer");
		t.commit();
	}

	public void loadHomepage() {
		// Opens the stored start page, or the default address when none is stored.
		openUrl(AppProperties.getString("browser.startpage", "http://www.google.com"));
	}

	@Override
	public void resume() {
		// A tablet's detail pane starts with no symbol selected: the header waits for one.
		if (SymbolSelection.getInstance().getSelectedSymbol() != null)
			header.refresh();
	}

	@Override
	public void pause() {
		header.unregisterPricesListener();
	}

	@Override
	public void destroy() {
		header.unregisterPricesListener();
		header.stopChart();
		// Removes the listener added in createView from the shared controller, which outlives this
		// page.
		activity.getDetailController().removeListener(chartListener);
		// Destroys the pages the pager created.
		pagerAdapter.destroyActivePages();
		AdDisplayHelper.removeIapListener(adSession);
	}

	/**
	 * The chart tab: the chart with its period and chart settings buttons.
	 */
	private static class ChartPage extends InflatedPage {
		/**
		 * Kept so the period controller can reach the host's MainActivity.
		 */
		private final SymbolDetailsFragment host;
		private DetailPeriodController periodController;

		ChartPage(MainActivity activity, SymbolDetailsFragment host) {
			super(activity, R.layout.symbol_chart);
			this.host = host;
		}

		@Override
		protected void onViewInflated(LayoutInflater inflater, View view) {
			// Each inflated view gets a fresh period controller, which binds that view to the
			// activity's detail controller.
			periodController = new DetailPeriodController();
			periodController.setup(view, host);
		}

		@Override
		protected void onRelease() {
			// Undoes the chart binding made in onViewInflated.
			periodController.releaseChart();
		}
	}
}
