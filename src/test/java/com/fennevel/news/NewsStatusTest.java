package com.fennevel.news;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.fennevel.R;
import com.fennevel.ssgen.commonobjc.domain.Symbol;

import org.junit.Test;

/** Job 2: the recent news bar under the watch list. */
public class NewsStatusTest extends NewsTestBase {

	@Test
	public void refreshCountsEachSymbolsRecentItems() throws Exception {
		ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.symbolList_listView);
		Symbol symbol = (Symbol) list.getExpandableListAdapter().getChild(0, 0);
		addFeed(symbol, "/news/recent.rss");
		final TextView status = (TextView) activity.findViewById(R.id.symbollist_status_text);
		final View refresh = activity.findViewById(R.id.symbollistRefreshFeedsButton);

		refresh.performClick();
		assertEquals("Loading News Feeds...", status.getText().toString());
		assertEquals(View.GONE, refresh.getVisibility());

		// Two of the feed's three items are under 12 hours old; the other symbols have no feeds.
		waitFor(() -> refresh.getVisibility() == View.VISIBLE);
		assertEquals("2 articles <12 hours old", status.getText().toString());
		assertEquals(View.GONE, activity.findViewById(R.id.symbollist_progress).getVisibility());
	}
}
