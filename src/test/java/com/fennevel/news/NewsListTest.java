/*
 * Checks the news tab of a symbol's details, fed only by the local server's default feed, and the
 * chart's news band. The first test waits for three day groups of one item each, newest first, and
 * pulls to refresh. It then taps the news band at the bar that holds the newest item and checks
 * that the News tab marks that row black. The second test adds a feed on the test's host and
 * pulls, then checks the host was never asked. The static helpers build fresh group and child
 * views from the adapter to read titles and marker colours.
 */
package com.fennevel.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.fennevel.AppTestState;
import com.fennevel.R;
import com.fennevel.ssgen.commonobjc.cacharts.CAChartsCompositionView;
import com.fennevel.ssgen.commonobjc.chart.ChartController;
import com.fennevel.ssgen.commonobjc.domain.Symbol;
import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;

import org.junit.Test;

/** The news tab of a symbol's details, and the chart's news bar. */
public class NewsListTest extends NewsTestBase {

	@Test
	public void aFreeUserGetsTheCallHomesFeedByDayNewestFirstAndTheNewsBarMarksTheTouchedDay() throws Exception {
		// The first symbol's default feed is the local server's, open to every user by the call home.
		openFirstSymbol();
		final PullToRefreshExpandableListView news = (PullToRefreshExpandableListView) activity.findViewById(R.id.symbolDeailsNewsList);
		final ExpandableListView list = news.getRefreshableView();
		final ExpandableListAdapter adapter = list.getExpandableListAdapter();
		// Three day groups, each header ending in "(1 item)".
		waitFor(() -> adapter.getGroupCount() == 3);
		for (int g = 0; g < 3; g++) {
			assertTrue(groupTitle(list, g), groupTitle(list, g).endsWith("(1 item)"));
		}
		assertEquals("^GSPC week in review", childTitle(list, 0, 0));
		assertEquals("^GSPC jumps 2.9% in a busy session", childTitle(list, 1, 0));
		assertEquals("^GSPC slides 3.0% in a busy session", childTitle(list, 2, 0));
		pull(news);
		// The refresh must end and leave the same three groups.
		waitFor(() -> !news.isRefreshing() && adapter.getGroupCount() == 3);

		// Touching the chart's news band at the bar that holds the newest item selects it; the
		// News tab then marks that item's row black and leaves the others in their feed's colour.
		final ChartController chart = activity.getDetailController();
		// chartSettled holds until the chart has loaded; idle then runs what it posted.
		waitFor(() -> AppTestState.chartSettled(chart));
		idle();
		CAChartsCompositionView view = activity.findViewById(R.id.detailChart);
		int x = 0;
		while (view.getPriceChart().indexAt(x) != chart.getChartIndex().getValueAt(1)) x++;
		// One pixel below the news chart frame's top edge, so the touch lands inside the band.
		float y = view.getNewsChart().getFrame().getOrigin().getY() + 1;
		// Only ACTION_DOWN is sent, so the selection must follow from the down event alone.
		view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, x, y, 0));
		((TabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTabByTag("news");
		idle();
		assertEquals(Color.BLACK, marker(list, 0, 0));
		assertNotEquals(Color.BLACK, marker(list, 1, 0));
	}

	static String groupTitle(ExpandableListView list, int group) {
		// The group view is itself the TextView; no child lookup is needed.
		return ((TextView) list.getExpandableListAdapter().getGroupView(group, true, null, list)).getText().toString();
	}

	@Test
	public void aFeedOutsideTheOpenOnesIsNotFetchedForAFreeUser() throws Exception {
		Symbol symbol = openFirstSymbol();
		PullToRefreshExpandableListView news = (PullToRefreshExpandableListView) activity.findViewById(R.id.symbolDeailsNewsList);
		// the user sees the list loaded before changing its feeds
		waitFor(() -> news.getRefreshableView().getExpandableListAdapter().getGroupCount() == 3);
		// The call home opens its own feeds to every user, not those of another host such as the test's.
		addFeed(symbol, "/news/recent.rss");
		pull(news);
		waitFor(() -> !news.isRefreshing());
		// requests holds only the test host's paths, so an empty list means recent.rss was never
		// fetched.
		assertTrue(requests.isEmpty());
	}

	static int marker(ExpandableListView list, int group, int child) {
		View row = list.getExpandableListAdapter().getChildView(group, child, false, null, list);
		// The marker's background must be a ColorDrawable; its colour is the feed colour, or black
		// when the item is selected.
		return ((ColorDrawable) row.findViewById(R.id.newsItemColorView).getBackground()).getColor();
	}

	static String childTitle(ExpandableListView list, int group, int child) {
		View row = list.getExpandableListAdapter().getChildView(group, child, false, null, list);
		return ((TextView) row.findViewById(R.id.newsItemDescription)).getText().toString();
	}
}
