/*
 * Drives a launched app through a rotation on the details screen. A tap on the chart asks for
 * landscape. The test then simulates the configuration change, because Robolectric does not rotate
 * on its own. It then checks that the chart controller survives, that the news toggle writes its
 * setting, and that the first-run tips follow in order. Back requests portrait, and a second
 * simulated change brings the portrait details back.
 */
package com.fennevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fennevel.ssgen.commonobjc.cacharts.CAChartsCompositionView;
import com.fennevel.ssgen.commonobjc.domain.AppProperties;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** A phone turned to landscape on a symbol's details: the full chart, its news list, the first-run tips, Back. */
public class DetailsLandscapeTest extends DetailsTestSupport {

	@Test
	public void landscapeShowsTheFullChartWithNewsAndTipsAndBackReturnsToPortrait() {
		launch();
		openDetails("AAPL");
		waitForChart();
		click(R.id.symbolDetailsCustomIntradayChart);
		// The tap only requests landscape; nothing rotates until the qualifiers and configuration
		// change below.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());

		// Adds the land qualifier, then recreates the activity. activity must be read again
		// because the old instance is replaced.
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange();
		activity = controller.get();
		// a device keeps the requested orientation for the recreated activity; Robolectric's new instance does not
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		idle();
		CAChartsCompositionView view = activity.findViewById(R.id.detailChart);
		assertNotNull(view);
		// The recreated view must be wired to the same controller instance, which shows the chart
		// state survives recreation.
		assertSame(chart(), view.getChartController());
		// Waits again because the new view may trigger new loads, whose refreshes would clear any
		// selection.
		waitForChart();
		assertTrue(view.getCharts().size() >= 2);

		View news = activity.findViewById(R.id.symbolDeailsNewsList);
		// News starts hidden in landscape, and the toggle turns it on and stores that choice.
		assertEquals(View.GONE, news.getVisibility());
		click(R.id.toggleNewsListVisibleButton);
		assertEquals(View.VISIBLE, news.getVisibility());
		assertEquals("Hide News", text(R.id.toggleNewsListVisibleButton));
		assertTrue(AppProperties.getBoolean("LandscapePhoneSymbolDetailsHelper.newsVisible", false));

		View decor = activity.getWindow().getDecorView();
		TextView tip = find(decor, TextView.class, "Tip: Chart Settings");
		assertNotNull(tip);
		// The OK button is looked up under the tip's parent, so only the button that belongs to
		// this tip is clicked.
		find((View) tip.getParent(), Button.class, "OK").performClick();
		idle();
		// Closing the first tip should show the next one, and it also stores that the first tip
		// was shown.
		assertNotNull(find(decor, TextView.class, "News Charts"));
		assertTrue(AppProperties.getBoolean("LandscapePhoneSymbolDetailsHelper.shownChartSettingsTip2", false));

		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
		// Back asks for portrait; the test then performs the matching configuration change itself.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
		RuntimeEnvironment.setQualifiers("+port");
		controller.configurationChange();
		activity = controller.get();
		idle();
		// The company name view exists only in the portrait details layout.
		assertNotNull(activity.findViewById(R.id.symbolDetailsCompanyName));
	}
}
