/*
 * Walks the feed settings fragment and the template editor it opens, on the live app and feed host
 * that NewsTestBase starts. The first test stores one feed and opens the settings. It shows that a
 * 404 address is refused and /news/recent.rss is taken, imports a template list through the editor
 * browser's page-start hook, then deletes a feed and presses Done. Finally it reloads from the
 * database to check what was written. Group 0 of the list holds the symbol's feeds plus a trailing
 * "Add" row, and group 1 holds the feed templates plus "Add". The second test checks the message
 * shown when an address answers 200 with no body.
 */
package com.fennevel.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.fennevel.R;
import com.fennevel.ssgen.commonobjc.domain.Feed;
import com.fennevel.ssgen.commonobjc.domain.FeedTemplate;
import com.fennevel.ssgen.commonobjc.domain.Symbol;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The feed settings of a symbol and the feed editor. */
public class FeedSettingsTest extends NewsTestBase {

	/**
	 * Turns a (group, child) pair into a flat list position via its packed position;
	 * performItemClick then runs the list's click listeners as a tap would, with no row view.
	 * LinksTest uses it too.
	 */
	static void click(ExpandableListView list, int group, int child) {
		list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 0);
	}

	@Test
	public void listAddRefuseBadAddressImportDeleteAndDoneSaves() throws Exception {
		Symbol symbol = openFirstSymbol();
		addFeed(symbol, "/news/empty.rss");
		openFeedSettings();
		View settings = fragmentView("feedSettings");
		assertEquals(symbol.getSymbolName() + " Feeds", ((TextView) settings.findViewById(R.id.title)).getText().toString());
		final ExpandableListView list = (ExpandableListView) settings.findViewById(R.id.expandableListView);
		assertEquals(2, list.getExpandableListAdapter().getChildrenCount(0)); // the stored feed + "Add"
		// The templates that the app server installs at the first start, then "Add".
		final int templates0 = FeedTemplate.loadAll2().size();
		assertEquals(templates0 + 1, list.getExpandableListAdapter().getChildrenCount(1));

		// Add a feed by address: an address that gives no feed is refused, a real feed is taken.
		click(list, 0, 1);
		View editor = fragmentView("templateEditor");
		EditText address = (EditText) editor.findViewById(R.id.addressField);
		((EditText) editor.findViewById(R.id.nameField)).setText("Recent");
		address.setText(base + "/news/missing.rss");
		editor.findViewById(R.id.save).performClick();
		// missing.rss falls through answer() to null, so the host returns 404 and the feed count
		// stays at 2.
		waitForDialog("Feed Load Failed");
		assertEquals(2, list.getExpandableListAdapter().getChildrenCount(0));

		address.setText(base + "/news/recent.rss");
		editor.findViewById(R.id.save).performClick();
		assertEquals("A feed with 3 entries was loaded.",
				shadowOf(waitForDialog("Success!")).getMessage().toString());
		waitForDialog("Success!").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// The new row appears only after the Success dialog's positive button is pressed and the
		// looper has run.
		assertEquals(3, list.getExpandableListAdapter().getChildrenCount(0));

		// A .feedtemplates link followed in the editor's browser imports its templates.
		click(list, 1, templates0);
		WebView browser = (WebView) fragmentView("templateEditor").findViewById(R.id.templateEditorBrowser);
		// Calls the editor's WebViewClient directly, as if the browser had begun loading the
		// .feedtemplates address.
		shadowOf(browser).getWebViewClient().onPageStarted(browser, base + "/t.feedtemplates", null);
		// The templates are fetched on another thread; the list takes them in only on the main thread.
		for (int i = 0; i < 40 && list.getExpandableListAdapter().getChildrenCount(1) == templates0 + 1; i++) Thread.sleep(50);
		// The sleep loop above (up to 40 × 50 ms) never runs the main looper, so the request has
		// been made while the count must still be unchanged; waitFor then idles the looper and the
		// imported template shows up.
		assertTrue(requests.contains("/t.feedtemplates"));
		assertEquals(templates0 + 1, list.getExpandableListAdapter().getChildrenCount(1));
		waitFor(() -> list.getExpandableListAdapter().getChildrenCount(1) == templates0 + 2);

		// Delete the stored feed, then Done writes everything.
		click(list, 0, 0);
		settings.findViewById(R.id.delete).performClick();
		assertEquals(2, list.getExpandableListAdapter().getChildrenCount(0));
		settings.findViewById(R.id.done).performClick();
		idle();

		List<Feed> stored = new ArrayList<Feed>();
		// loadFeedsForSymbol yields untyped objects, hence the casts; feeds that come from a
		// template are excluded.
		for (Object feed : Feed.loadFeedsForSymbol(symbol)) {
			if (!((Feed) feed).hasTemplate()) stored.add((Feed) feed); // leaves out the templates' feeds
		}
		assertEquals(1, stored.size());
		assertEquals(base + "/news/recent.rss", stored.get(0).getUrl());
		assertEquals("Recent", stored.get(0).getName());
		List<FeedTemplate> templates = FeedTemplate.loadAll2();
		assertEquals(templates0 + 1, templates.size());
		// The imported template is appended after the existing ones, at index templates0.
		assertEquals("Imported feed", templates.get(templates0).getName());
		assertNotNull(templates.get(templates0).buildUrl(symbol));
		// Done also removes the settings fragment.
		assertTrue(activity.getSupportFragmentManager().findFragmentByTag("feedSettings") == null);
	}

	@Test
	public void savingAnAddressThatAnswersAnEmptyPageShowsLoadFailed() throws Exception {
		openFirstSymbol();
		openFeedSettings();
		// No feed was stored in this test, so row (0, 0) is the "Add" row.
		click((ExpandableListView) fragmentView("feedSettings").findViewById(R.id.expandableListView), 0, 0);
		View editor = fragmentView("templateEditor");
		((EditText) editor.findViewById(R.id.nameField)).setText("Blank");
		((EditText) editor.findViewById(R.id.addressField)).setText(base + "/news/blank.rss");
		// blank.rss answers 200 with content length -1, so the response carries no body at all.
		editor.findViewById(R.id.save).performClick();
		assertEquals("Please check your feed address and try again.",
				shadowOf(waitForDialog("Feed Load Failed")).getMessage().toString());
	}
}
