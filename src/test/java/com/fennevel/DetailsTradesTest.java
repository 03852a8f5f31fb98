/*
 * Drives the trades tab of the symbol details screen through the shared launch, tab, click and
 * idle helpers. The first test saves a trade only after both missing-field warnings, then checks
 * the stored values, the sample counter and the summary fields, and deletes the trade in edit
 * mode. The second starts with the sample counter already at 15 and checks that the add button
 * posts exactly one upsell notification instead of opening the entry form. It then switches the
 * tab's symbol group through the group list. Each step idles the main looper before asserting, so
 * the work the app posted has run.
 */
package com.fennevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.fennevel.ssgen.EventBus;
import com.fennevel.ssgen.Listener;
import com.fennevel.ssgen.Notification;
import com.fennevel.ssgen.commonobjc.domain.Symbol;
import com.fennevel.ssgen.commonobjc.domain.SymbolGroup;
import com.fennevel.ssgen.commonobjc.domain.trade.Trade;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The trades tab: entering, listing and deleting trades, their totals, the free-user limit and the group. */
public class DetailsTradesTest extends DetailsTestSupport {

	@Test
	public void tradesAreEnteredListedTotalledAndDeleted() {
		// The sample trade counter starts at 0, so the one successful save below must raise it to
		// "1".
		launch("IAP.sampleTradeCount", "0");
		final Symbol symbol = openDetails("TSLA");
		// waitUntil idles the looper and polls every 20 ms for up to 45 s until the symbol has a
		// price above 0.
		waitUntil("quote", () -> symbol.getPrice() > 0);
		// Tab 4 holds the symbolTrades list that is read below.
		selectTab(4);
		final ExpandableListView list = activity.findViewById(R.id.symbolTrades);
		// Group 0 of the trades list holds the trades, and it starts empty.
		assertEquals(0, list.getExpandableListAdapter().getChildrenCount(0));

		click(R.id.symbolTradesAddButton);
		TradeEntryFragment entry = (TradeEntryFragment) activity.getSupportFragmentManager().findFragmentByTag("tradeEntryFragment");
		assertNotNull(entry);
		((EditText) entry.getView().findViewById(R.id.tradeEntry_price)).setText("100");
		// Only the price is filled in, so saving is refused with the quantity warning and the list
		// stays empty.
		entry.getView().findViewById(R.id.tradeEntrySave).performClick();
		idle();
		assertEquals("Please enter a quantity before saving.",
				shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(0, list.getExpandableListAdapter().getChildrenCount(0));

		((EditText) entry.getView().findViewById(R.id.tradeEntry_quantity)).setText("10");
		((EditText) entry.getView().findViewById(R.id.tradeEntry_price)).setText("");
		// The quantity is now set and the price cleared, so the same save shows the other warning.
		entry.getView().findViewById(R.id.tradeEntrySave).performClick();
		idle();
		assertEquals("Please enter a price before saving.",
				shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		((EditText) entry.getView().findViewById(R.id.tradeEntry_price)).setText("100");
		((EditText) entry.getView().findViewById(R.id.tradeEntry_commission)).setText("5");
		// The date picker is set to today from a fresh Calendar, and the form is then complete.
		Calendar today = Calendar.getInstance();
		((DatePicker) entry.getView().findViewById(R.id.tradeEntry_date))
				.updateDate(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
		entry.getView().findViewById(R.id.tradeEntrySave).performClick();
		idle();
		// A valid save removes the entry fragment, which is looked up by the tag it was found
		// under.
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("tradeEntryFragment"));
		assertEquals(1, list.getExpandableListAdapter().getChildrenCount(0));
		Trade trade = (Trade) list.getExpandableListAdapter().getChild(0, 0);
		// Trade fields are held as strings and come back exactly as they were typed.
		assertEquals("10", trade.getQuantity());
		assertEquals("100", trade.getPrice());
		assertEquals("5", trade.getCommission());
		// The save raised the counter from "0" to "1".
		assertEquals("1", com.fennevel.ssgen.commonobjc.domain.AppProperties.getString("IAP.sampleTradeCount", null));
		// Ten units bought give a position text beginning "L 10@"; the text itself is the
		// assertion message, so a failure shows it.
		assertTrue(text(R.id.symbolDetailsTradesPosition), text(R.id.symbolDetailsTradesPosition).startsWith("L 10@"));
		// The other summary fields are only required to be non-empty.
		for (int id : new int[] { R.id.symbolDetailsTradesCost, R.id.symbolDetailsTradesMarketValue, R.id.symbolDetailsTradesRealized,
				R.id.symbolDetailsTradesUnrealized, R.id.symbolDetailsTradesReturn })
			assertTrue(text(id).length() > 0);

		click(R.id.symbolDetailsEditButton);
		// The packed position (group 0, child 0) is turned into a flat list position, so the click
		// selects the one trade.
		list.performItemClick(list, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0)), 0);
		click(R.id.delete);
		assertEquals(0, list.getExpandableListAdapter().getChildrenCount(0));
		// With no trade left, delete is disabled and the position shows "-".
		assertFalse(activity.findViewById(R.id.delete).isEnabled());
		assertEquals("-", text(R.id.symbolDetailsTradesPosition));
	}

	@Test
	public void aFreeUserPastTheSamplesGetsTheUpsellAndTheGroupCanBeSwitched() {
		// The counter is already at 15, so the add button must refuse instead of opening the form.
		launch("IAP.sampleTradeCount", "15", "useTextProDialog", "true");
		openDetails("GOOG");
		selectTab(4);
		final List<Notification> panels = new ArrayList<Notification>();
		Listener listener = new Listener() {
			public void onEvent(Notification n) {
				panels.add(n);
			}
		};
		// The listener is subscribed only around the click, so panels records just the
		// notifications that the click posts.
		EventBus.getInstance().subscribe(listener, "ShowProIapPanel", null);
		click(R.id.symbolTradesAddButton);
		EventBus.getInstance().unsubscribe(listener, "ShowProIapPanel", null);
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("tradeEntryFragment"));
		assertEquals(1, panels.size());
		// The notification's data is a map, and its "source" entry names what raised the panel.
		assertEquals("tradeLimitReached", ((java.util.Map) panels.get(0).getData()).get("source"));
		// The upsell dialog appears later, so the test waits for a dialog that contains a
		// subscribe button.
		waitUntil("upsell", () -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null
				&& org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.subscribe_button) != null);

		click(R.id.symbolTradesGroupSelectionButton);
		final ListView groups = activity.findViewById(R.id.symbolGroupsList);
		assertNotNull(groups);
		// The first group is kept so it can be compared with the activity's detail group after the
		// tap.
		SymbolGroup group = (SymbolGroup) groups.getAdapter().getItem(0);
		groups.performItemClick(groups, 0, 0);
		idle();
		assertEquals(group, activity.getDetailSymbolGroup());
		// The button label follows the selection, so it is polled until it shows the group's name.
		waitUntil("group button", () -> text(R.id.symbolTradesGroupSelectionButton).equals(group.getName()));
	}

	/**
	 * Narrows Shadows.shadowOf to an AlertDialog shadow, whose getMessage the first test reads.
	 */
	private static org.robolectric.shadows.ShadowAlertDialog shadowOf(AlertDialog dialog) {
		return org.robolectric.Shadows.shadowOf(dialog);
	}
}
