/*
 * Builds the landscape symbol-details screen for a host SymbolDetailsFragment. createView inflates
 * the layout, wires a NewsListController and a DetailPeriodController to it, and adds a button
 * that shows or hides the news list. News visibility is stored in AppProperties, so the last
 * choice is restored on the next createView. On a first visit with no detail pane, a one-time
 * chart-settings tip is built and kept in tipShowcase, and a pop listener on the "symbolList"
 * back-stack entry hands it to its b method. destroy undoes the listener and chart set up by
 * createView.
 */
package com.fennevel;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.d.a.a.a.b_2;
import com.d.a.a.f;
import com.d.a.a.k;
import com.fennevel.ssgen.AppContext;
import com.fennevel.ssgen.commonobjc.domain.AppProperties;
import com.fennevel.util.Analytics;

public class LandscapeSymbolDetailsFragment implements DetailsView {
	/**
	 * Host fragment; supplies the activity and fragment manager, and is passed to
	 * NewsListController.
	 */
	private SymbolDetailsFragment host;
	private View rootView;
	private DetailPeriodController symbolDetailsController;
	private NewsListController newsController;
	/**
	 * Holds the most recent tip built in createView. The news-button tip replaces it, and the pop
	 * callback sets it to null after handling it.
	 */
	private k tipShowcase;

	public LandscapeSymbolDetailsFragment(SymbolDetailsFragment host) {
		this.host = host;
	}

	@Override
	public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.landscape_symbol_details, container, false);
		
		newsController = new NewsListController(host);
		newsController.setCustomLoading(true);
		newsController.bindView(rootView, savedInstanceState);
		
		symbolDetailsController = new DetailPeriodController(); 
		symbolDetailsController.setup(rootView, getHostActivity());
		
		Button viewNewsButton = (Button) rootView.findViewById(R.id.toggleNewsListVisibleButton);
		viewNewsButton.setOnClickListener(createNewsToggleListener(viewNewsButton));
		
		Analytics.setScreenName("LandscapeChart");
		
		// Must run after newsController is bound and the button exists, since setNewsVisible
		// touches both; news is hidden by default.
		setNewsVisible(AppProperties.getBoolean("LandscapePhoneSymbolDetailsHelper.newsVisible", false));
		
		if (!DetailPaneChecker.isDetailPaneShown(host.getActivity()) 
				&& AppProperties.getBoolean("LandscapePhoneSymbolDetailsHelper.useShowcase", true)
				&& !AppProperties.getBoolean("LandscapePhoneSymbolDetailsHelper.shownChartSettingsTip2", false)) 
		{
			// The flag is set before the tip is built, so the tip is offered at most once, even if
			// building it throws.
			AppProperties.setBoolean("LandscapePhoneSymbolDetailsHelper.shownChartSettingsTip2", true);
			try {
				// Any Throwable while building the tip is swallowed, so the screen still returns
				// its view.
				tipShowcase = new k.a_2(host.getActivity())
					.a(new b_2(rootView.findViewById(R.id.tabletDetailChartSettings)))
					.a(AppProperties.getString("LandscapePhoneSymbolDetailsHelper.chartSettingsTipTitle", "Tip: Chart Settings"))
					.b(AppProperties.getString("LandscapePhoneSymbolDetailsHelper.chartSettingsTipContent", "Tap the chart settings button to customize chart display including technical overlays & indicators."))
					.a(R.style.CustomShowcaseTheme2Next)
					.a(new f() {
						@Override
						public void c(k p1) {
							
						}
						@Override
						public void b(k p1) { }
						@Override
						public void a(k p1) {
							// Unless this property is false, the callback's a method builds a
							// second tip anchored to the news button. Its result overwrites
							// tipShowcase, so the pop listener reaches the latest tip.
							if (AppProperties.getBoolean("LandscapePhoneSymbolDetailsHelper.showNewsChartTipAfterSettings", true)) {
								try {
									tipShowcase = new k.a_2(host.getActivity())
										.a(new b_2(viewNewsButton))
										.a(AppProperties.getString("LandscapePhoneSymbolDetailsHelper.newsChartTipTitle", "News Charts"))
										.b(AppProperties.getString("LandscapePhoneSymbolDetailsHelper.newsChartTipContent", "Tap to show news alongside charts to see how news events effect price."))
										.a(R.style.CustomShowcaseTheme2)
										.b()
										.a();
								} catch (Throwable e) {
								}
							}
						}
						@Override public void a(MotionEvent motionEvent) { }
					}).b().a();
			} catch (Throwable e) {
			}
			FragmentPopListener.listenForPop(new FragmentPopListener.PopCallback() {
				@Override
				public void onPopped() {
					// Acts only when d returns true for the current tip; otherwise the reference
					// is kept.
					if (tipShowcase != null && tipShowcase.d()) {
						tipShowcase.b();
						tipShowcase = null;
					}
				}
			}, host.getFragmentManager(), "symbolList");
		}
		return rootView;
	}

	/**
	 * Returns the host fragment, which DetailPeriodController.setup takes as a support Fragment.
	 */
	private android.support.v4.app.Fragment getHostActivity() {
		return host;
	}

	private View.OnClickListener createNewsToggleListener(final Button viewNewsButton) {
		return new View.OnClickListener() {
			@Override public void onClick(View arg0) {
				// The current state is read from the list's visibility, not from the stored
				// property, so the button toggles against what is on screen.
				boolean visible = !isNewsVisible();
				setNewsVisible(visible);
			}
		};
	}

	/**
	 * Stores the choice, then sets the list visibility and the button label. The extra thread only
	 * posts to the UI thread, so the crosshair move and news-position update run in a later UI
	 * message rather than inside this call.
	 */
	private void setNewsVisible(boolean visible) {
		AppProperties.setBoolean("LandscapePhoneSymbolDetailsHelper.newsVisible", visible);
		newsController.getPullToRefreshList().setVisibility(visible ? View.VISIBLE : View.GONE);
		Button viewNewsButton = (Button) rootView.findViewById(R.id.toggleNewsListVisibleButton);
		viewNewsButton.setText(visible ? "Hide News" : "Show News");
		new Thread(new Runnable() {
			@Override public void run() {
				AppContext.getActivity().runOnUiThread(new Runnable() {
					@Override public void run() {
						MainActivity activity = ((MainActivity) AppContext.getActivity());
						activity.getDetailController().moveCrosshairNear(-1);
						newsController.updateCurrentPosition();
					}
				});
			}
		}).start();
	}

	private boolean isNewsVisible() {
		// Anything other than GONE, including INVISIBLE, counts as visible.
		return newsController.getPullToRefreshList().getVisibility() != View.GONE;
	}

	@Override public void resume() { }

	@Override public void pause() { }

	@Override
	public void destroy() {
		newsController.unregisterListener();
		symbolDetailsController.releaseChart();
	}
}
