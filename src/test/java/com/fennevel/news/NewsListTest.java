package com.fennevel.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.fennevel.R;
import com.fennevel.ssgen.commonobjc.chart.ChartController;
import com.fennevel.ssgen.commonobjc.domain.Feed;
import com.fennevel.ssgen.commonobjc.domain.Symbol;
import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;

import org.junit.Test;

/** Job 1: the news tab of a symbol's details, and the chart's news bar. */
public class NewsListTest extends NewsTestBase {

	@Test
	public void feedsAreDownloadedAndShownByDayNewestFirstAfterPullToRefresh() throws Exception {
		Symbol symbol = openFirstSymbol();
		PullToRefreshExpandableListView news = (PullToRefreshExpandableListView) activity.findViewById(R.id.symbolDeailsNewsList);
		final ExpandableListView list = news.getRefreshableView();
		final ExpandableListAdapter adapter = list.getExpandableListAdapter();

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

		// Pulling again reloads; the stored items are there before the chart's bars arrive, so
		// the chart indexes them. Its news bar: the newest bar (index 0) holds today's two items,
		// which the list marks black; another bar leaves every row in its feed's colour.
		final ChartController chart = activity.getDetailController();
		pull(news);
		waitFor(() -> chart.getDataModel() != null && chart.getDataModel().getDataSource() != null && !news.isRefreshing());
		assertEquals(3, chart.getSettings().getItemCount());
		chart.setAttribute(1, chart);
		idle();
		assertEquals(FEED_COLOR, marker(list, 0, 0));
		chart.setAttribute(0, chart);
		idle();
		assertEquals(Color.BLACK, marker(list, 0, 0));
		assertEquals(Color.BLACK, marker(list, 0, 1));
		assertEquals(FEED_COLOR, marker(list, 1, 0));
	}

	static String groupTitle(ExpandableListView list, int group) {
		return ((TextView) list.getExpandableListAdapter().getGroupView(group, true, null, list)).getText().toString();
	}

	@Test
	public void aFeedOutsideTheOpenOnesIsNotFetchedForAFreeUser() throws Exception {
		Symbol symbol = openFirstSymbol();
		PullToRefreshExpandableListView news = (PullToRefreshExpandableListView) activity.findViewById(R.id.symbolDeailsNewsList);
		// The same host under another name is not on the list of feeds open to every user.
		Feed feed = new Feed(-1, base.replace("127.0.0.1", "localhost") + "/news/recent.rss", FEED_COLOR);
		feed.saveToDatabase(symbol);
		symbol.clearQuotes();
		pull(news);
		waitFor(() -> !news.isRefreshing());
		assertEquals("No items", groupTitle(news.getRefreshableView(), 0));
		assertTrue(requests.isEmpty());
	}

	static int marker(ExpandableListView list, int group, int child) {
		View row = list.getExpandableListAdapter().getChildView(group, child, false, null, list);
		return ((ColorDrawable) row.findViewById(R.id.newsItemColorView).getBackground()).getColor();
	}

	static String childTitle(ExpandableListView list, int group, int child) {
		View row = list.getExpandableListAdapter().getChildView(group, child, false, null, list);
		return ((TextView) row.findViewById(R.id.newsItemDescription)).getText().toString();
	}
}
