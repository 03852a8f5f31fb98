/*
 * Decides, per channel, whether a screen gets an ad, a fallback ad or a pro-upgrade button, and
 * clears them all after an in-app purchase. showAdIfEligible is the entry point. It checks trade
 * sampling and per-channel properties and rolls a random number against the channel's chance. It
 * then tries the fbHolder ad, uses the provider's named ad if that fails, and shows the upgrade
 * button when no ad is picked. Failures move from the holder ad to the fallback ad, and the
 * fallback's runnable leads to the button. addIapListener returns a listener that callers pass to
 * removeIapListener later.
 */
package com.fennevel.ads;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.fennevel.DetailPaneChecker;
import com.fennevel.FacebookAdHolder;
import com.fennevel.MainActivity;
import com.fennevel.ssgen.AppContext;
import com.fennevel.ssgen.CollectionUtils;
import com.fennevel.ssgen.EventBus;
import com.fennevel.ssgen.Listener;
import com.fennevel.ssgen.Notification;
import com.fennevel.ssgen.commonobjc.domain.AppProperties;
import com.fennevel.ssgen.commonobjc.quotes.TradeSampler;

public class AdDisplayHelper {

	public static void showAdIfEligible(final String channel, final View view, 
			    final int buttonViewId, int viewHolderId, int fbViewId, FacebookAdHolder fbHolder) {
		// Ads are skipped when TradeSampler reports trading allowed or the channel's showAds
		// property is false; an unset property counts as true.
		boolean showAds = !TradeSampler.getInstance().isTradeAllowed() &&
				          AppProperties.getBoolean(channel + ".showAds", true);
		if (!showAds) {
			return;
		}
		// Math.random returns a value from 0 inclusive to 1 exclusive.
		double numForAd = Math.random(); // 0 - 1
		boolean isTablet = ((MainActivity) AppContext.getCurrentActivity()).isTablet();
		boolean noTabletAds = isTablet && 
				AppProperties.getBoolean(channel + ".noTabletAds", true);
		// On tablets noTabletAds defaults to true and forces the chance to 0; otherwise the
		// chanceOfShowingAd string (default "0.5") is parsed, and a malformed value throws
		// NumberFormatException out of this method.
		double chanceOfAd = noTabletAds ? 0 : 
			Double.parseDouble(AppProperties.getString(channel + ".chanceOfShowingAd", "0.5"));

		// Ads are only tried on API level 9 (GINGERBREAD) or later.
		boolean supportsAds = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD;
		// With chance 0.5, a roll of 0.3 shows an ad and 0.7 shows the upgrade button.
		boolean show = numForAd <= chanceOfAd;

		// The holder is emptied first, so an earlier ad does not remain whichever branch runs
		// below.
		ViewGroup adContainer = (ViewGroup)view.findViewById(viewHolderId);
		if (adContainer != null) {
			adContainer.removeAllViews();
		}

		// buttonViewId must resolve to a Button; it stays hidden unless showProUpgradeButton runs.
		Button btn = (Button)view.findViewById(buttonViewId);
		btn.setVisibility(View.GONE);

		if (supportsAds && show) {
			if (fbHolder != null && FacebookAdHolder.shouldShow()) {
				// Only a synchronous exception lands in the catch, which resets the fail count and
				// shows the fallback; load errors arrive later through onError.
				try {
					showAdWithCallback(view, fbViewId, viewHolderId, fbHolder, 
												channel, buttonViewId);
				} catch (Exception e) {
					FacebookAdHolder.resetFailCount();
					showFallbackAd(view, viewHolderId, channel, buttonViewId);
				}
			} else {
				showFallbackAd(view, viewHolderId, channel, buttonViewId);
			}
		} else {
			showProUpgradeButton(view, channel, buttonViewId);
		}
	}

	/**
	 * Places the reusable holder in the fbViewId container, which must be a RelativeLayout, and
	 * keeps that container hidden until an ad is available, either at once or after onAdLoaded.
	 */
	private static void showAdWithCallback(final View view, int fbViewId, final int viewHolderId, 
					    FacebookAdHolder fbHolder, final String channel, final int buttonViewId) {
			final RelativeLayout fbContainerView = 
				(RelativeLayout)view.findViewById(fbViewId);
		  com.external.ads.AdEventListener adListener = new com.external.ads.AdEventListener() {
	  		@Override
	  		public void onError(com.external.ads.AdUnit arg0, com.external.ads.AdError arg1) {
	  			// A load error is reported to the holder, its container is hidden, and the
	  			// provider's fallback ad takes the holder view.
	  			FacebookAdHolder.onLoadFailed();
	  			fbContainerView.setVisibility(View.GONE);
	  			showFallbackAd(view, viewHolderId, channel, buttonViewId);
	  		}
	  		
				@Override
				public void onAdClicked(com.external.ads.AdUnit arg0) {
				}
				
				@Override
				public void onAdLoaded(com.external.ads.AdUnit arg0) {
					// On load, the fallback holder view is hidden so that only this container
					// shows.
					hideView(view, viewHolderId);
					fbContainerView.setVisibility(View.VISIBLE);
				}
			};
			// needsReload is read before the holder is moved and given the new listener.
			boolean needsReload = fbHolder.needsReload();
			
			fbHolder.removeFromParent();
			fbHolder.addTo(fbContainerView);
			// The listener is set before load() so the result reaches this screen's callbacks.
			fbHolder.setAdListener2(adListener);
			
			if (needsReload) {
				fbHolder.load();
			} else {
				hideView(view, viewHolderId);
				fbContainerView.setVisibility(View.VISIBLE);
			}
  }

	/**
	 * A missing id is ignored rather than failing.
	 */
	public static void hideView(View view, int viewHolderId) {
		View v = view.findViewById(viewHolderId);
		if (v != null) {
			v.setVisibility(View.GONE);
		}
	}
	
	/**
	 * The holder must be a LinearLayout; the provider runs the runnable passed here to put up the
	 * upgrade button.
	 */
	private static void showFallbackAd(final View view, final int viewHolderId, final String channel, final int buttonViewId) {
	    final LinearLayout adContainer = (LinearLayout)view.findViewById(viewHolderId);
	    final AdProvider adProvider = AdProviderFactory.getAdProvider();
	    final AdDisplay ad = adProvider.createNamedAd(channel, new Runnable() {
		    public void run() {
						showProUpgradeButton(view, channel, buttonViewId);
		    }
	    });
	    
	    ad.showIn(adContainer);
	}

  public static Button showProUpgradeButton(View view, String channel, int buttonViewId) {
		// The provider is reset only when the detail pane is not shown.
		if (!DetailPaneChecker.isDetailPaneShown(AppContext.getCurrentActivity())) {
			AdProvider adProvider = AdProviderFactory.getAdProvider(); 
			adProvider.reset();
		}

		Button btn = (Button)view.findViewById(buttonViewId);
		// Colours come from properties, with built-in ARGB defaults.
		btn.setBackgroundColor(AppProperties.getInt("showProUpgradeButton.backgroundColor", 0xff4989f1));
		btn.setTextColor(AppProperties.getInt("showProUpgradeButton.textColor", 0xffffffff));

		btn.setVisibility(View.VISIBLE);
		btn.setText(AppProperties.getString(channel + ".getStockSpyAdText", "\u25B6 Unlock StockSpy Pro"));
		// The click source is the channel plus ".proAdButton"; for example, channel "quotes" gives
		// "quotes.proAdButton".
		btn.setOnClickListener(createProClickListener(channel + ".proAdButton"));
		
		return btn;
	}
	
	private static View.OnClickListener createProClickListener(final String proAdButton) {
		return new View.OnClickListener() {
		  public void onClick(View v) {
		  	// The payload carries the hudMessage text and the source tag.
		  	EventBus.getInstance().post("ShowProIapPanel", null, 
		  			CollectionUtils.reverseMapOf("Upgrade to Pro!", "hudMessage", proAdButton, "source"));
		  }
		};
	}

	public static Listener addIapListener(final String channel, final View view, final int buttonViewId, final int viewHolderId, 
			                                  final int fbViewId, FacebookAdHolder fbHolder) {
		// On IAPPurchased, empties the ad holder and the fbViewId container and hides the button.
		Listener listener = new Listener() {
			@Override
			public void onEvent(Notification notification) {
				// View changes are posted to the UI thread because Android views may only be
				// changed there.
				AppContext.getCurrentActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (view != null) {
							// An exception, such as a cast failure when viewHolderId is not a
							// LinearLayout, is printed and swallowed inside the UI runnable.
							try {
								LinearLayout lv = (LinearLayout)view.findViewById(viewHolderId);
								if (lv != null) {
									lv.removeAllViews();
								}
								ViewGroup container = (ViewGroup)view.findViewById(fbViewId);
								if (container != null) {
									container.removeAllViews();
								}
								View btn = view.findViewById(buttonViewId);
								if (btn != null) {
									btn.setVisibility(View.GONE);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				});
			}
		};
		EventBus.getInstance().subscribe(listener, "IAPPurchased", null);
		return listener;
	}

	public static void removeIapListener(Listener listener) {
		// A null listener is ignored, so callers may pass one that was never created.
		if (listener != null) {
			EventBus.getInstance().unsubscribe(listener, "IAPPurchased", null);
		}
	}
}
