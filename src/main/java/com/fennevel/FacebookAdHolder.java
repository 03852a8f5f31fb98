/*
 * Wraps one banner AdView that is created lazily, and records when it last began loading, so
 * callers can ask whether it is missing or too old and needs a reload. getAdView builds the view
 * on first use, and every other instance method goes through it, so attaching, detaching,
 * listening and loading all act on the same view. A static failure counter, shared by all holders,
 * is compared with a limit read from AppProperties to decide whether ads are shown at all.
 */
package com.fennevel;

import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.external.ads.AdEventListener;
import com.fennevel.ssgen.commonobjc.domain.AppProperties;

import java.util.Date;

public class FacebookAdHolder {
    private com.external.ads.AdView adView;
    private String adUnitId;
    private Context context;
    /**
     * Age limit in milliseconds (32 s) that isStale measures against.
     */
    private static int maxAgeMillis = 32000;
    /**
     * Static so that failures from every holder add to the one count that shouldShow checks.
     */
    private static int failCount = 0;
    private Date loadedAt;

    public FacebookAdHolder(String adUnitId, Context context) {
        this.adUnitId = adUnitId;
        this.context = context;
    }

    public boolean needsReload() {
        return !isLoaded() || isStale();
    }

    /**
     * True when load has never been called, or was called more than maxAgeMillis ago: with
     * loadedAt at t=0 s and now at t=33 s, the cutoff is t=1 s and loadedAt is before it, so the
     * ad is stale.
     */
    public boolean isStale() {
        boolean antique = loadedAt == null;
        if (!antique) {
            antique = loadedAt.before(new Date(System.currentTimeMillis() - maxAgeMillis));
            if (antique) {
                Log.e("STD", "Facebook AD older than 32 seconds.");
            }
        }
        return antique;
    }

    /**
     * Only checks that the view object exists, not that an ad arrived; calling getAdView is enough
     * to make this true.
     */
    public boolean isLoaded() {
        return adView != null;
    }

    public com.external.ads.AdView getAdView() {
        if (!isLoaded()) {
            adView = new com.external.ads.AdView(context, adUnitId, com.external.ads.AdSize.BANNER_HEIGHT_50);
        }
        return adView;
    }

    public void removeFromParent() {
        ViewGroup parent = (ViewGroup)getAdView().getParent();
        if (parent != null) {
            parent.removeView(getAdView());
        }
    }

    /**
     * The timestamp is taken when the request starts, not when the ad arrives, so isStale counts
     * the age from here.
     */
    public void load() {
        loadedAt = new Date();
        com.external.ads.AdView adView = getAdView();
        adView.loadAd();
    }

    public void addTo(RelativeLayout relativeLayout) {
        relativeLayout.addView(getAdView());
    }

    public void setAdListener2(AdEventListener adListener) {
        getAdView().setAdListener(adListener);
    }

    /**
     * After enough calls to reach the limit, shouldShow returns false for every holder.
     */
    public static void onLoadFailed() {
        Log.e("STD", "Facebook ad load failed!");
        failCount++;
    }

    /**
     * Both the flag and the limit are read again on each call; with the default limit of 3, counts
     * 0, 1 and 2 pass and ads stop after the third failure.
     */
    public static boolean shouldShow() {
        boolean showAds = AppProperties.getBoolean("showFacebookAds", false);
        return showAds && failCount < getMaxLoadFails();
    }

    /**
     * Integer.parseInt throws NumberFormatException if the property holds a non-numeric value.
     */
    private static int getMaxLoadFails() {
        return Integer.parseInt(AppProperties.getString("facebookAds.loadFailMax", "3"));
    }

    // Sets the fail count to the limit, so no more ads are shown
    public static void resetFailCount() {
        failCount = getMaxLoadFails();
    }
}
