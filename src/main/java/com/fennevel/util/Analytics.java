package com.fennevel.util;

import android.os.Build;

import com.google.android.gms.a.f;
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
    if (isAnalyticsEnabled()) {
      try {
        StockSpyApp application = (StockSpyApp) AppContext.getActivity().getApplication();
        f tracker = application.getTracker();

        com.google.android.gms.a.d.a_2 builder = new com.google.android.gms.a.d.a_2(type, name);
        if (label != null) {
          builder.c(label);
        }
        tracker.a(builder.a());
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
        currentScreen = screenName;

        StockSpyApp application = (StockSpyApp) AppContext.getActivity().getApplication();
        f tracker = application.getTracker();
        tracker.a(screenName);
        tracker.a(new com.google.android.gms.a.d.c_2().a());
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
