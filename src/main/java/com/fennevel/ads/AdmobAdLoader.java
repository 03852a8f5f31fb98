/*
 * Wraps one Google Mobile Ads AdView for a single ad unit and serves both as the requester that
 * loads it and as the display that places it. requestAd installs a fresh listener that forwards
 * load, open and close events to the caller's AdListener. It then builds a request with test
 * devices and keywords taken from properties and sends it. Each instance subscribes pause and
 * resume listeners on the event bus at construction, so the AdView follows the app into the
 * background and back.
 */
package com.fennevel.ads;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.fennevel.ssgen.Listener;
import com.fennevel.ssgen.EventBus;
import com.fennevel.ssgen.Notification;
import com.fennevel.ssgen.ValueCodec;
import com.fennevel.ssgen.commonobjc.domain.AppProperties;
import com.fennevel.util.Analytics;

import java.util.List;

/**
 * Wrapper for requesting ads from admob.
 */
public class AdmobAdLoader implements AdDisplay, AdRequester {

	/**
	 * Read once when the class loads; when it is unset, no extra test device is added.
	 */
	private static final String testDeviceId = 
			AppProperties.getString("Ad.testDevice", null);
	private AdView adView;
	private String adUnitId;
	/**
	 * Set after loadAd and cleared on failure, on load, on leaving the app or on an exception; it
	 * only produces a log line.
	 */
	private boolean loading;
	
	private final Listener pauseListener;
	private final Listener resumeListener;

	public AdmobAdLoader(Context context, String adUnitId, AdSize adSize) {
		loading = false;
		this.adUnitId = adUnitId;
		adView = new AdView(context);
		adView.setAdSize(adSize);
		adView.setVisibility(View.VISIBLE);
		adView.setAdUnitId(adUnitId);

		pauseListener = new Listener() {
			@Override
			public void onEvent(Notification notification) {
				System.err.println("AdmobAdLoader adView.pause()");
				adView.pause();
			}
		};
		
		resumeListener = new Listener() {
			@Override
			public void onEvent(Notification notification) {
				System.err.println("AdmobAdLoader adView.resume()");
				adView.resume();
			}
		};
		
    EventBus.getInstance().subscribe(pauseListener, "ApplicationDidEnterBackgroundNotification", null);
		EventBus.getInstance().subscribe(resumeListener, "ApplicationWillEnterForegroundNotification", null);    
	}
	
	@Override
	public void requestAd(final AdListener listener) {
		try {
			// A request made while one is loading is still sent.
			if (loading) {
				System.err.println("Still loading!");				
			}
			// Each request replaces the AdView's listener, so only the latest caller's AdListener
			// gets events.
			adView.setAdListener(new com.google.android.gms.ads.AdListener() {
				@Override
				public void onAdFailedToLoad(int errorCode) {
					loading = false;
					listener.onAdFailed();
				}
				@Override
				public void onAdLoaded() {
					loading = false;
					if (Log.isLoggable("AdmobAdLoader", Log.INFO)) Log.i("AdmobAdLoader", "Filled Admob: " + adUnitId);
					// The loader passes itself as the filled ad, so the caller later calls showIn
					// on this same object.
					listener.onAdFilled(AdmobAdLoader.this);
				}
				@Override
				public void onAdOpened() {
					listener.onAdOpened();
					Analytics.trackEventWithLabel("Ads", "Ad Opened", Analytics.getScreenName());
				}
				@Override
				public void onAdClosed() {
					listener.onAdClosed();
					Analytics.trackEventWithLabel("Ads", "Ad Closed", Analytics.getScreenName());
				}
				@Override
				public void onAdLeftApplication() {
					loading = false;
					listener.onAdClosed();
					Analytics.trackEventWithLabel("Ads", "Left App", Analytics.getScreenName());
				}
			});
			AdRequest.Builder adRequest;
			adRequest = new AdRequest.Builder();
			if (testDeviceId != null) {
				adRequest.addTestDevice(testDeviceId);
			}
	 	  adRequest.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);
			 
			// Each entry of the decoded keywords list becomes one request keyword.
			boolean requestWithKeywords = 
 	 				AppProperties.getBoolean("AdmobAdLoader.requestWithKeywords", true);
 			if (requestWithKeywords) {
				String stringKeywords = 
						AppProperties.getString("AdmobAdLoader.keywordsList", 
 	 				"[\"stocks\",\"bonds\",\"portfolio\",\"etf\",\"invest\",\"trading\",\"shares\",\"dividend\",\"brokerage\",\"NASDAQ\"]");
			 
				List<String> keywords = (List<String>)ValueCodec.parse(stringKeywords);
				for (String k : keywords) {
					adRequest.addKeyword(k);
				}
 			}
			AdRequest request = adRequest.build();

			adView.loadAd(request);
			loading = true;
		} catch (Throwable e) {
			loading = false;
			listener.onAdFailed();
		}
	}
	
	@Override
	public void showIn(View container) {
		// container must be a ViewGroup; its children are cleared so the ad is its only child.
		ViewGroup adContainer = ((ViewGroup)container);
		adContainer.removeAllViews();
		adContainer.setVisibility(View.VISIBLE);
	
	    // An Android view may have only one parent, so the old container is cleared before the
	    // AdView is added here.
	    ViewParent parent = adView.getParent();
	    if (parent instanceof ViewGroup) {
	    	((ViewGroup) parent).removeAllViews();
	    }

		adContainer.addView(adView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}
	
	public String getAdUnitId() {
	    return adUnitId;
	}
}
