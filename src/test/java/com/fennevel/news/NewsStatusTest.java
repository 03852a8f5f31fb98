/*
 * Checks the status text under the watch list. After a first refresh it reads a baseline count
 * from the server's own feeds, which varies with the hour. It then records a test purchase, posts
 * the subscribe event and adds the test host's recent.rss feed. The second refresh shows the
 * loading text and hides the button at once; when the button returns, the count has grown by
 * recent.rss's two fresh items.
 */
package com.fennevel.news;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.fennevel.R;
import com.fennevel.billing.BillingHelper;
import com.fennevel.billing.Purchase;
import com.fennevel.ssgen.EventBus;
import com.fennevel.ssgen.commonobjc.domain.Symbol;

import org.junit.Test;

/** The recent news bar under the watch list. */
public class NewsStatusTest extends NewsTestBase {

	@Test
	public void refreshCountsEachSymbolsRecentItems() throws Exception {
		ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.symbolList_listView);
		Symbol symbol = (Symbol) list.getExpandableListAdapter().getChild(0, 0);
		final TextView status = (TextView) activity.findViewById(R.id.symbollist_status_text);
		final View refresh = activity.findViewById(R.id.symbollistRefreshFeedsButton);
		// The call home's feeds alone: their newest items come at a close, so their count depends on the hour.
		refresh.performClick();
		waitFor(() -> refresh.getVisibility() == View.VISIBLE);
		String text = status.getText().toString();
		// Takes the number before the first space, e.g. "5 articles <12 hours old" gives 5; "No
		// Recent News" counts as 0.
		int before = text.equals("No Recent News") ? 0 : Integer.parseInt(text.substring(0, text.indexOf(' ')));

		// A feed from the test's host, with items minutes old, is fetched only for a pro user: buy it.
		BillingHelper.setTestPurchase(new Purchase("sspro01"));
		// The posted event makes the app take in the test purchase set just above.
		EventBus.getInstance().post("BeginGooglePlaySubscribe", null);
		addFeed(symbol, "/news/recent.rss");
		refresh.performClick();
		// Checked right after the click, before the looper runs: the loading text shows and the
		// button is gone.
		assertEquals("Loading News Feeds...", status.getText().toString());
		assertEquals(View.GONE, refresh.getVisibility());

		// Two of the feed's three items are under 12 hours old.
		waitFor(() -> refresh.getVisibility() == View.VISIBLE);
		// recent.rss items are 1 minute, 2 minutes and 30 days old, so 2 are added to the
		// baseline.
		assertEquals((before + 2) + " articles <12 hours old", status.getText().toString());
		assertEquals(View.GONE, activity.findViewById(R.id.symbollist_progress).getVisibility());
	}
}
