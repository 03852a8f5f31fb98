/*
 * Runs under Robolectric with StockSpyApp as the application and a started plain Activity handed
 * to AppContext. It then sets one screen name and sends one labelled event through Analytics.
 * Finally it collects every message logged under the "Analytics" tag and checks their count, order
 * and content.
 */
package com.fennevel.util;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.fennevel.StockSpyApp;
import com.fennevel.ssgen.AppContext;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/** Events and screen views go through the application's tracker (which only logs what it would send). */
@RunWith(RobolectricTestRunner.class)
@Config(application = StockSpyApp.class)
public class AnalyticsTest {

	@Test
	public void eventsAndScreenViewsReachTheTracker() {
		AppContext.init(Robolectric.buildActivity(Activity.class).setup().get());
		Analytics.setScreenName("LandscapeChart");
		Analytics.trackEventWithLabel("Subscription IAP", "Display", "launchPrompt");

		List<String> sent = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analytics")) {
			sent.add(item.msg);
		}
		// Exactly two messages are expected. Any other count fails, and the whole list is printed
		// as the failure message.
		assertTrue(sent.toString(), sent.size() == 2);
		// The first message is the screen view that setScreenName sends, carrying the name it set.
		// The second is the event, whose category, action and label appear as the hit map's &ec,
		// &ea and &el entries.
		assertTrue(sent.get(0), sent.get(0).contains("screen LandscapeChart") && sent.get(0).contains("screenview"));
		assertTrue(sent.get(1), sent.get(1).contains("&ec=Subscription IAP") && sent.get(1).contains("&ea=Display")
				&& sent.get(1).contains("&el=launchPrompt"));
	}
}
