/*
 * Covers the main screen against a fresh database. On a phone it checks the start state and
 * default watchlist; on a tablet, the list beside the detail pane. It also covers rows that get
 * quotes and open details, the sort button's three-step cycle and its saving across a restart,
 * edit-mode moves, copies and deletes, and the settings form's Done. The default group is found by
 * its flag rather than by position, so the tests hold whatever the group order is.
 */
package com.fennevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListAdapter;
import android.widget.TextView;

import com.fennevel.purchases.BillingProvider;
import com.fennevel.purchases.ProUpgradeManager;
import com.fennevel.ssgen.cell.QuoteCellView;
import com.fennevel.ssgen.commonobjc.domain.AppProperties;
import com.fennevel.ssgen.commonobjc.domain.Symbol;
import com.fennevel.ssgen.commonobjc.domain.SymbolGroup;
import com.fennevel.ssgen.commonobjc.domain.SymbolGroupManager;
import com.fennevel.ssgen.commonobjc.domain.SymbolSelection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Start, watchlist, sort bar, edit mode. */
public class MainScreenTest extends ShellTestBase {

	/**
	 * Scans the adapter's group rows for the one whose SymbolGroup is the default; fails if none
	 * is.
	 */
	private int defaultGroupIndex() {
		ExpandableListAdapter a = list().getExpandableListAdapter();
		for (int g = 0; g < a.getGroupCount(); g++) {
			if (((SymbolGroup) a.getGroup(g)).isDefaultGroup()) {
				return g;
			}
		}
		throw new AssertionError("no default group row");
	}

	@Test
	public void startRegistersHandlerAndShowsWatchlistOnPhone() {
		launch();
		// At start the app has made a ProUpgradeManager the billing provider's handler.
		assertTrue(BillingProvider.getInstance().getHandler() instanceof ProUpgradeManager);
		assertFalse(activity.isTablet());
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.mainMasterFragment) instanceof SymbolListFragment);
		// The fresh database's default group holds these six symbols in this order.
		assertEquals(Arrays.asList("GOOG", "AAPL", "FB", "CVX", "BAC", "TSLA"), rows(defaultGroupIndex()));
		// The header is built straight from the adapter with no view to reuse, and its label marks
		// the default group.
		View header = list().getExpandableListAdapter().getGroupView(defaultGroupIndex(), true, null, list());
		assertEquals("Default Group (Default)", ((android.widget.TextView) header.findViewById(R.id.symbolGroupNameLabel)).getText().toString());
	}

	@Test
	@Config(qualifiers = "w1024dp-h768dp-land")
	public void tabletShowsListAndDetailPane() {
		launch();
		assertTrue(activity.isTablet());
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.mainMasterFragment) instanceof SymbolListFragment);
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.mainDetailFragment) instanceof SymbolDetailsFragment);
	}

	@Test
	@Config(qualifiers = "w1024dp-h768dp-land")
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void tabletDetailPaneShowsTappedSymbolAndDrawsAfterBack() {
		launch();
		waitForServerProps();
		final Symbol goog = (Symbol) list().getExpandableListAdapter().getChild(defaultGroupIndex(), 0);
		waitUntil("a price for GOOG", () -> goog.getPrice() > 0);
		tapRow(defaultGroupIndex(), 0);
		// A non-null chart index is the sign that the detail pane has loaded the tapped symbol.
		waitUntil("the chart", () -> activity.getDetailController().getChartIndex() != null);
		View pane = activity.findViewById(R.id.mainDetailFragment);
		assertTrue(((TextView) pane.findViewById(R.id.symbolDetailsCompanyName)).getText().toString().startsWith("GOOG: "));
		assertNotEquals("", ((TextView) pane.findViewById(R.id.symbolDetailsPricej)).getText().toString());

		// After back, the whole window is drawn into a bitmap under native graphics; the test
		// passes if nothing throws.
		activity.onBackPressed();
		idle();
		View window = activity.getWindow().getDecorView();
		window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	@Test
	public void rowsShowQuotesRefreshAndOpenDetails() {
		launch();
		final int g = defaultGroupIndex();
		final Symbol goog = (Symbol) list().getExpandableListAdapter().getChild(g, 0);
		waitUntil("a price for GOOG", () -> goog.getPrice() > 0);
		list().expandGroup(g);
		// The first QuoteCellView in the expanded list; its painter is already bound to a
		// security.
		QuoteCellView cell = find(list(), QuoteCellView.class, null);
		assertTrue(cell.getPainter().getSecurity() != null);

		tapRow(g, 0);
		// On a phone, tapping a row replaces the master pane with the details.
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.mainMasterFragment) instanceof SymbolDetailsFragment);
		assertEquals("GOOG", SymbolSelection.getInstance().getSelectedSymbol().getSymbolName());
	}

	@Test
	public void sortButtonsOrderRowsAndAreKept() throws Exception {
		launch();
		int g = defaultGroupIndex();
		// The left sort button cycles from the stored order to descending, back to stored, then to
		// ascending; for example, GOOG, AAPL, FB goes to GOOG, FB, AAPL, then GOOG, AAPL, FB, then
		// AAPL, FB, GOOG.
		List<String> stored = rows(g);
		List<String> ascending = new ArrayList<String>(stored);
		Collections.sort(ascending);
		List<String> descending = new ArrayList<String>(ascending);
		Collections.reverse(descending);

		click(R.id.symbolList_leftSort);
		assertEquals(descending, rows(g));
		click(R.id.symbolList_leftSort);
		assertEquals(stored, rows(g));
		click(R.id.symbolList_leftSort);
		assertEquals(ascending, rows(g));

		// The sort is written to these preferences later, hence the wait: direction "A" and button
		// "L" after the third click.
		final SharedPreferences prefs = activity.getSharedPreferences("SYMBOL_LIST_SORT_PREFS", 0);
		waitUntil("the sort to be saved", () -> "A".equals(prefs.getString("SortDirection", "")));
		assertEquals("L", prefs.getString("SortButton", ""));
		// After a restart, the list comes back sorted ascending.
		controller.pause().stop().destroy();
		launch();
		assertEquals(ascending, rows(defaultGroupIndex()));
	}

	@Test
	public void editModeReordersMovesCopiesAndDeletes() {
		launch();
		int g = defaultGroupIndex();
		SymbolGroup group = (SymbolGroup) list().getExpandableListAdapter().getGroup(g);
		click(R.id.symbollist_edit);
		// Edit mode shows the edit bar, hides the sort bar, and keeps delete off until a row is
		// selected.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.symbollist_editbuttons_bar).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.symbolList_sortBar).getVisibility());
		assertFalse(activity.findViewById(R.id.symbollist_delete).isEnabled());

		tapRow(g, 0);
		assertTrue(activity.findViewById(R.id.symbollist_delete).isEnabled());
		// Moving GOOG down swaps it with AAPL both in the rows and in the group's stored list.
		click(R.id.symbollist_moveDown);
		assertEquals(Arrays.asList("AAPL", "GOOG", "FB", "CVX", "BAC", "TSLA"), rows(g));
		assertEquals("GOOG", group.getSymbols().get(1));

		// copy the selected GOOG into the other group through the group picker
		SymbolGroup markets = SymbolGroupManager.getInstance().getGroups().get(0);
		// Copy opens the group picker; its row 0 is the group held in markets, and GOOG ends up in
		// both groups.
		assertFalse(markets.containsSymbol("GOOG"));
		click(R.id.symbollist_copy);
		android.widget.ListView groups = (android.widget.ListView) activity.findViewById(R.id.symbolGroupsList);
		groups.performItemClick(groups, 0, 0);
		idle();
		assertTrue(markets.containsSymbol("GOOG"));
		assertTrue(group.containsSymbol("GOOG"));
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.mainMasterFragment) instanceof SymbolListFragment);

		// move FB into the other group: it leaves this one
		click(R.id.symbollist_edit);
		// Row 2 is FB after the earlier swap; a move takes it out of this group and into the
		// picked one.
		tapRow(defaultGroupIndex(), 2);
		click(R.id.symbollist_move);
		groups = (android.widget.ListView) activity.findViewById(R.id.symbolGroupsList);
		groups.performItemClick(groups, 0, 0);
		idle();
		assertTrue(markets.containsSymbol("FB"));
		assertFalse(group.containsSymbol("FB"));

		// Row 0 is now AAPL; delete removes it from the group and from the top row.
		click(R.id.symbollist_edit);
		tapRow(defaultGroupIndex(), 0);
		click(R.id.symbollist_delete);
		assertFalse(group.containsSymbol("AAPL"));
		assertNotEquals("AAPL", rows(defaultGroupIndex()).get(0));
	}

	@Test
	public void settingsDoneReturnsToTheListAndKeepsTheToggle() {
		launch();
		// The back stack depth is recorded so that Done is shown to return to the list without
		// leaving an extra entry.
		int entries = activity.getSupportFragmentManager().getBackStackEntryCount();
		click(R.id.symbollistSettingsButton);
		// The checkbox is found by the start of its label anywhere in the window.
		find(activity.getWindow().getDecorView(), CheckBox.class, "Open Articles in Browser").performClick();
		click(R.id.dynamicFormButton);
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.mainMasterFragment) instanceof SymbolListFragment);
		assertEquals(entries, activity.getSupportFragmentManager().getBackStackEntryCount());
		assertTrue(AppProperties.getBoolean("PhoneWebviewer.openArticlesInExternalBrowser", false));
	}
}
