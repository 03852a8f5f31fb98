/*
 * Sends events and screen views to the Google Analytics tracker held by the application, and
 * remembers the last screen name. Each call first checks isAnalyticsEnabled and then reaches the
 * tracker through the current activity's application. Any error along the way is printed and
 * swallowed, so tracking never breaks the caller.
 */
package com.fennevel.util;

import android.os.Build;

import com.google.android.gms.analytics.Tracker;
import com.fennevel.StockSpyApp;
import com.fennevel.ssgen.AppContext;
import com.fennevel.ssgen.commonobjc.domain.AppProperties;

/**
 * Wraps up support for Google Analytics.
 */
public class Analytics {

  /**
   * The last screen name sent to the tracker.
   */
  private static String currentScreen = "unknown";

  /**
   * Enable or disable analytics collection.
   */
  private static final boolean analyticsEnabled = AppProperties.getBoolean("recordGoogleAnalytics",
          true);

  public static void trackEvent(String type, String name) {
    trackEventWithLabel(type, name, null);
  }

  public static void trackEventWithLabel(String type, String name, String label) {
    // The enabled flag is read once at class load, so a later change to recordGoogleAnalytics has
    // no effect until the class is loaded again.
    if (isAnalyticsEnabled()) {
      try {
        StockSpyApp application = (StockSpyApp) AppContext.getActivity().getApplication();
        Tracker tracker = application.getTracker();

        // A null label sends an unlabelled event; trackEvent relies on this.
        com.google.android.gms.analytics.HitBuilders.EventBuilder builder = new com.google.android.gms.analytics.HitBuilders.EventBuilder(type, name);
        if (label != null) {
          builder.setLabel(label);
        }
        tracker.send(builder.build());
      } catch (Throwable t) {
        // noinspection CallToPrintStackTrace
        t.printStackTrace();
      }
    }
  }

  public static boolean isAnalyticsEnabled() {
    return analyticsEnabled && Build.VERSION.SDK_INT >= 9;
  }

  public static void setScreenName(String screenName) {
    if (isAnalyticsEnabled()) {
      try {
        // Set before sending, so the name is kept even if the tracker call fails; with analytics
        // disabled it stays unknown.
        currentScreen = screenName;

        StockSpyApp application = (StockSpyApp) AppContext.getActivity().getApplication();
        Tracker tracker = application.getTracker();
        tracker.setScreenName(screenName);
        // The screen name set on the tracker applies to hits sent after it, so it has to come
        // before this send.
        tracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
      } catch (Throwable t) {
        // noinspection CallToPrintStackTrace
        t.printStackTrace();
      }
    }
  }

  public static String getScreenName() {
    return currentScreen;
  }

}
