/*
 * Exercises the links tab of a symbol's details. Group 0 holds the bookmarks, and in edit mode a
 * trailing "Add Link" row; group 1 holds the link templates, and in edit mode an "Add Link
 * Template" row. The first test adds a bookmark, imports eight templates, reorders one and deletes
 * another, then leaves edit mode and checks both the database and the rebuilt list. The second
 * test seeds eight templates straight into storage. It checks that a tap opens a VIEW intent with
 * the symbol filled in, and that row 6 is greyed and inert for a user without the upgrade. The
 * third test checks that the move and delete buttons turn off once the selected row is gone.
 */
package com.fennevel.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.fennevel.R;
import com.fennevel.ssgen.commonobjc.domain.FeedLink;
import com.fennevel.ssgen.commonobjc.domain.LinkTemplate;
import com.fennevel.ssgen.commonobjc.domain.Symbol;

import java.util.List;

import org.junit.Test;

/** The links page of a symbol and the link editor. */
public class LinksTest extends NewsTestBase {

	/**
	 * Switches the details TabHost to "links" and runs the looper so the tab's list is built
	 * before it is looked up.
	 */
	private ExpandableListView openLinks() {
		((TabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTabByTag("links");
		idle();
		return (ExpandableListView) activity.findViewById(R.id.symbolDetailsLinks);
	}

	/**
	 * Builds a fresh child view from the adapter instead of reading the list's own children, which
	 * need not exist while the list is not laid out; returns text1 trimmed.
	 */
	private static String row(ExpandableListView list, int group, int child) {
		View v = list.getExpandableListAdapter().getChildView(group, child, false, null, list);
		return ((TextView) v.findViewById(android.R.id.text1)).getText().toString().trim();
	}

	@Test
	public void addImportReorderDeleteAndDoneSaves() throws Exception {
		Symbol symbol = openFirstSymbol();
		final ExpandableListView list = openLinks();
		final ExpandableListAdapter adapter = list.getExpandableListAdapter();
		// Counted before edit mode, so in edit mode child index `bookmarks` is the "Add Link" row.
		final int bookmarks = adapter.getChildrenCount(0);
		// The link templates that the app server installs at the first start.
		final int t0 = LinkTemplate.loadAll().size();
		// The same button toggles edit mode; the second press further down leaves it and saves.
		activity.findViewById(R.id.symbolDetailsEditButton).performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.list_editbuttons_bar).getVisibility());

		// "Add Link": the editor's address is kept as a bookmark.
		FeedSettingsTest.click(list, 0, bookmarks);
		View editor = fragmentView("templateEditor");
		((EditText) editor.findViewById(R.id.addressField)).setText(base + "/page");
		((EditText) editor.findViewById(R.id.nameField)).setText("My page");
		editor.findViewById(R.id.save).performClick();
		// bookmarks + 2 means the new bookmark plus the "Add Link" row that edit mode shows.
		waitFor(() -> adapter.getChildrenCount(0) == bookmarks + 2);

		// "Add Link Template": a .linktemplates link followed in the browser imports its list.
		FeedSettingsTest.click(list, 1, t0);
		WebView browser = (WebView) fragmentView("templateEditor").findViewById(R.id.templateEditorBrowser);
		shadowOf(browser).getWebViewClient().onPageStarted(browser, base + "/t.linktemplates", null);
		// t0 + 9 means the eight templates from /t.linktemplates plus the "Add" row.
		waitFor(() -> adapter.getChildrenCount(1) == t0 + 9);

		// Move "Link 0" down one, then delete "Link 7".
		FeedSettingsTest.click(list, 1, t0);
		activity.findViewById(R.id.moveDown).performClick();
		FeedSettingsTest.click(list, 1, t0 + 1);
		FeedSettingsTest.click(list, 1, t0 + 7);
		activity.findViewById(R.id.delete).performClick();
		assertEquals(t0 + 8, adapter.getChildrenCount(1));

		// Leaving edit mode writes the bookmarks and templates; the looper is idled before the
		// database is read back.
		activity.findViewById(R.id.symbolDetailsEditButton).performClick();
		idle();
		List<FeedLink> links = FeedLink.findBySymbol(symbol);
		assertEquals("My page", links.get(links.size() - 1).getName());
		List<LinkTemplate> templates = LinkTemplate.loadAll();
		assertEquals(t0 + 7, templates.size());
		assertEquals("Link 1", templates.get(t0).getName());
		assertEquals("Link 0", templates.get(t0 + 1).getName());
		// Out of edit mode the templates show as links built for the symbol.
		assertEquals(t0 + 7, adapter.getChildrenCount(1));
		assertEquals("Link 1", row(list, 1, t0));
	}

	@Test
	public void openOneAndRowsPastTheFreeOnesAskForTheUpgrade() throws Exception {
		// Builds the same eight-template JSON the feed host serves, saved before openFirstSymbol
		// so the links tab sees them on its first build.
		StringBuilder json = new StringBuilder("[");
		for (int i = 0; i < 8; i++) {
			json.append(i == 0 ? "" : ",").append("{\"templateText\":\"").append(base).append("/page?s=<SYMBOL>&n=").append(i)
					.append("\",\"name\":\"Link ").append(i).append("\",\"activeExchanges\":[],\"exchangeTemplateReplacements\":{}}");
		}
		// Added after the templates that the app server installs at the first start.
		List<LinkTemplate> all = LinkTemplate.loadAll();
		final int t0 = all.size();
		all.addAll(LinkTemplate.parseList(json.append("]").toString()));
		LinkTemplate.saveAll(all);
		Symbol symbol = openFirstSymbol();
		ExpandableListView list = openLinks();
		assertEquals(t0 + 8, list.getExpandableListAdapter().getChildrenCount(1));

		FeedSettingsTest.click(list, 1, t0);
		// getNextStartedActivity gives the intent the tap started; <SYMBOL> in the template has
		// become the symbol's encoded display name.
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(base + "/page?s=" + symbol.getEncodedDisplayName() + "&n=0", open.getDataString());

		// A user who has not bought the upgrade sees row 7 greyed, and a tap opens nothing.
		View locked = list.getExpandableListAdapter().getChildView(1, 6, false, null, list);
		assertEquals(0xFFCCCCCC, ((ColorDrawable) locked.getBackground()).getColor());
		FeedSettingsTest.click(list, 1, 6);
		idle();
		Intent next = shadowOf(activity).getNextStartedActivity();
		// Another activity may start, but it must not be a VIEW of the link.
		assertTrue(next == null || !Intent.ACTION_VIEW.equals(next.getAction()));
	}

	@Test
	public void deletingTheSelectedRowTurnsOffMoveAndDelete() throws Exception {
		openFirstSymbol();
		ExpandableListView list = openLinks();
		activity.findViewById(R.id.symbolDetailsEditButton).performClick();
		// In edit mode (1, 0) selects the first template row, so deleting it leaves nothing
		// selected.
		FeedSettingsTest.click(list, 1, 0);
		activity.findViewById(R.id.delete).performClick();
		for (int id : new int[] { R.id.moveUp, R.id.moveDown, R.id.delete })
			assertFalse(activity.findViewById(id).isEnabled());
	}
}
