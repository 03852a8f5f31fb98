package com.fennevel.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.fennevel.R;
import com.fennevel.ssgen.commonobjc.domain.Symbol;
import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;

import org.junit.Test;

/** Job 1: the news tab of a symbol's details. */
public class NewsListTest extends NewsTestBase {

	@Test
	public void feedsAreDownloadedAndShownByDayNewestFirstAfterPullToRefresh() throws Exception {
		Symbol symbol = openFirstSymbol();
		PullToRefreshExpandableListView news = (PullToRefreshExpandableListView) activity.findViewById(R.id.symbolDeailsNewsList);
		final ExpandableListView list = news.getRefreshableView();
		final ExpandableListAdapter adapter = list.getExpandableListAdapter();
		assertEquals("No Feeds - Use \"Edit Feeds\"", groupTitle(list, 0));

		addFeed(symbol, "/news/recent.rss");
		pull(news);
		waitFor(() -> adapter.getGroupCount() == 2 && adapter.getChildrenCount(1) == 1);

		assertTrue(groupTitle(list, 0), groupTitle(list, 0).startsWith("Today: "));
		assertTrue(groupTitle(list, 0).endsWith("(2 items)"));
		assertTrue(groupTitle(list, 1).endsWith("(1 item)"));
		assertEquals(TITLES[0], childTitle(list, 0, 0));
		assertEquals(TITLES[1], childTitle(list, 0, 1));
		assertEquals(TITLES[2], childTitle(list, 1, 0));
		assertFalse(news.isRefreshing());
	}

	static String groupTitle(ExpandableListView list, int group) {
		return ((TextView) list.getExpandableListAdapter().getGroupView(group, true, null, list)).getText().toString();
	}

	static String childTitle(ExpandableListView list, int group, int child) {
		View row = list.getExpandableListAdapter().getChildView(group, child, false, null, list);
		return ((TextView) row.findViewById(R.id.newsItemDescription)).getText().toString();
	}
}
