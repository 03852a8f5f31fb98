/*
 * Exercises symbol lookup and symbol groups in the master pane by clicking through the screens and
 * then checking the SymbolGroupManager, SymbolRepository and SymbolSelection singletons those
 * screens change. Each test starts with launch(); search results and dialogs that appear later are
 * awaited with waitUntil, and idle() lets queued work finish after a click. One test tears the
 * activity down and clears the group manager's static instance to show group contents outlive a
 * restart; others cover the free-group limit, Enter in the lookup field and dialogs after
 * recreation.
 */
package com.fennevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.fennevel.ssgen.commonobjc.domain.ExchangeRegistry;
import com.fennevel.ssgen.commonobjc.domain.SymbolGroup;
import com.fennevel.ssgen.commonobjc.domain.SymbolGroupManager;
import com.fennevel.ssgen.commonobjc.domain.SymbolRepository;
import com.fennevel.ssgen.commonobjc.domain.SymbolSelection;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Symbol lookup and symbol groups. */
public class LookupAndGroupsTest extends ShellTestBase {

	/**
	 * Whichever fragment fills the master slot now; its type tells the lookup, the list and the
	 * details apart.
	 */
	private Fragment master() {
		return activity.getSupportFragmentManager().findFragmentById(R.id.mainMasterFragment);
	}

	/**
	 * A copy, so a list taken before a change keeps the old contents to compare against.
	 */
	private List<String> defaultSymbols() {
		return new ArrayList<String>(SymbolGroupManager.getInstance().getDefaultGroup().getSymbols());
	}

	/**
	 * Submits typed text through the Go button rather than through a search result.
	 */
	private void typeAndGo(String text) {
		((EditText) activity.findViewById(R.id.symbolLookupField)).setText(text);
		click(R.id.symbolLookupGo);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void lookupSearchesAndAddsResultsAndTypedSymbols() {
		launch();
		waitForServerProps();
		final List<String> before = defaultSymbols();

		// Cancel and an empty field change nothing
		click(R.id.symbolLookupButton);
		assertTrue(master() instanceof SymbolLookupFragment);
		click(R.id.symbolLookupCancel);
		assertTrue(master() instanceof SymbolListFragment);
		click(R.id.symbolLookupButton);
		// Whitespace alone counts as empty: Go shows an alert titled "Missin Symbol" and the
		// default group is left as it was.
		typeAndGo("  ");
		assertEquals("Missin Symbol", org.robolectric.Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
		assertEquals(before, defaultSymbols());

		// typing searches; a result is added to the group and shown
		((EditText) activity.findViewById(R.id.symbolLookupField)).setText("Brix");
		final ListView results = (ListView) activity.findViewById(R.id.symbolLookupSymbols);
		// Results arrive asynchronously, so the test waits for a row before clicking the first
		// one.
		waitUntil("search results", () -> results.getAdapter().getCount() > 0);
		results.performItemClick(results, 0, 0);
		waitUntil("BRIX.L in the default group", () -> SymbolGroupManager.getInstance().getDefaultGroup().containsSymbol("BRIX.L"));
		// The picked symbol goes to the front of the default group, not the end.
		assertEquals("BRIX.L", defaultSymbols().get(0));
		waitUntil("the details", () -> master() instanceof SymbolDetailsFragment);

		// a typed unknown symbol takes the picked exchange's suffix and is asked about first
		activity.getSupportFragmentManager().popBackStackImmediate();
		// With "l" as the last exchange, the typed "zzq" becomes "ZZQ.L", upper-cased with the
		// suffix, the name asserted below.
		ExchangeRegistry.getInstance().saveLastSelectedExchange("l");
		click(R.id.symbolLookupButton);
		typeAndGo("zzq");
		waitUntil("the question", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& "Add Invalid Symbol".equals(org.robolectric.Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString()));
		// Until the question is answered the symbol is not in the repository.
		assertFalse(SymbolRepository.getInstance().containsSymbolName("ZZQ.L"));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("ZZQ.L", defaultSymbols().get(0));
		assertEquals("ZZQ.L", SymbolSelection.getInstance().getSelectedSymbol().getSymbolName());

		// its row, without a company name, is scrolled to and drawn
		activity.onBackPressed();
		idle();
		// The group position is the default group's index among all groups, and child 0 is where
		// the new symbol was put.
		list().setSelectedChild(SymbolGroupManager.getInstance().getGroups().indexOf(SymbolGroupManager.getInstance().getDefaultGroup()), 0, true);
		idle();
		View decor = activity.getWindow().getDecorView();
		// The bitmap has the decor's size; nothing is asserted, so the test needs only that
		// drawing throws nothing.
		decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	@Test
	public void groupsSwitchViewAllAddEditReorderAndDelete() {
		launch();
		click(R.id.symbolListGroupsButton);
		ListView groups = (ListView) activity.findViewById(R.id.symbolGroupsList);
		// Picking the first row narrows the list to that single group, "Markets".
		groups.performItemClick(groups, 0, 0);
		idle();
		assertEquals(1, list().getExpandableListAdapter().getGroupCount());
		assertEquals("Markets", ((SymbolGroup) list().getExpandableListAdapter().getGroup(0)).getName());

		click(R.id.symbolListGroupsButton);
		// View All brings both groups back.
		click(R.id.symbolGroupsViewAllGroups);
		assertEquals(2, list().getExpandableListAdapter().getGroupCount());

		// add a group through the details form
		click(R.id.symbolListGroupsButton);
		click(R.id.symbolGroupsAdd);
		GroupDetailsFragment details = (GroupDetailsFragment) activity.getSupportFragmentManager().findFragmentByTag("groupdetails");
		((EditText) details.getView().findViewById(R.id.groupDetails_name)).setText("Tech");
		details.getView().findViewById(R.id.groupDetailsSave).performClick();
		idle();
		// A new group is put at index 0 of the manager's list.
		assertEquals("Tech", SymbolGroupManager.getInstance().getGroups().get(0).getName());

		// rename an existing group and make it the default
		groups = (ListView) activity.findViewById(R.id.symbolGroupsList);
		// The long-click listener is called directly, with a null view, to open the details of the
		// group at position 1.
		groups.getOnItemLongClickListener().onItemLongClick(groups, null, 1, 1);
		idle();
		details = (GroupDetailsFragment) activity.getSupportFragmentManager().findFragmentByTag("groupdetails");
		((EditText) details.getView().findViewById(R.id.groupDetails_name)).setText("Indexes");
		((ToggleButton) details.getView().findViewById(R.id.groupDetails_defaultToggle)).setChecked(true);
		details.getView().findViewById(R.id.groupDetailsSave).performClick();
		idle();
		SymbolGroup renamed = SymbolGroupManager.getInstance().getDefaultGroup();
		assertEquals("Indexes", renamed.getName());

		// reorder, then delete a group that is not the default
		click(R.id.symbolGroupsEdit);
		groups = (ListView) activity.findViewById(R.id.symbolGroupsList);
		// In edit mode a click checks row 0 (Tech); Move Down puts it at index 1, and Delete
		// removes the checked group, leaving two.
		groups.performItemClick(groups, 0, 0);
		click(R.id.symbolGroupsMoveDown);
		assertEquals("Tech", SymbolGroupManager.getInstance().getGroups().get(1).getName());
		click(R.id.symbolGroupsDelete);
		assertEquals(2, SymbolGroupManager.getInstance().getGroups().size());
		for (SymbolGroup g : SymbolGroupManager.getInstance().getGroups()) {
			assertFalse("Tech".equals(g.getName()));
		}
	}

	@Test
	public void addingBeyondTheFreeLimitShowsTheUpsell() {
		// With a limit of 2 and two groups already there, Add is refused: no details form opens
		// and proSource records "addGroupClick".
		launch("SymbolGroups.maxNonProGroups", "2");
		click(R.id.symbolListGroupsButton);
		click(R.id.symbolGroupsAdd);
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("groupdetails"));
		assertEquals("addGroupClick", com.fennevel.ssgen.commonobjc.domain.AppProperties.getString("proSource", null));
		// The upsell counts as shown if a ProSalesDialogFragment2 is attached or the latest dialog
		// is showing.
		waitUntil("the upsell", () -> {
			for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
				if (f instanceof ProSalesDialogFragment2) {
					return true;
				}
			}
			return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
		});
		assertEquals(2, SymbolGroupManager.getInstance().getGroups().size());
		// The groups screen stays visible behind the upsell.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.symbolGroupsTitleBar).getVisibility());
	}

	@Test
	public void aLookedUpSymbolInNoGroupIsKeptAfterARestart() throws Exception {
		launch();
		waitForServerProps();
		// Index of the default group's section; its first row is deleted, and the check after it
		// shows GOOG is then in no group.
		int g = SymbolGroupManager.getInstance().getGroups().indexOf(SymbolGroupManager.getInstance().getDefaultGroup());
		click(R.id.symbollist_edit);
		tapRow(g, 0);
		click(R.id.symbollist_delete);
		assertFalse(SymbolGroupManager.getInstance().containsSymbolName("GOOG"));

		click(R.id.symbolLookupButton);
		((EditText) activity.findViewById(R.id.symbolLookupField)).setText("GOOG");
		final ListView results = (ListView) activity.findViewById(R.id.symbolLookupSymbols);
		waitUntil("search results", () -> results.getAdapter().getCount() > 0);
		results.performItemClick(results, 0, 0);
		// GOOG is back in the default group through a search result.
		idle();
		assertTrue(defaultSymbols().contains("GOOG"));

		// a restart loads the groups from the database again
		controller.pause().stop().destroy();
		setStatic("com.fennevel.ssgen.commonobjc.domain.SymbolGroupManager", "instance", null);
		launch();
		assertTrue(defaultSymbols().contains("GOOG"));
	}

	@Test
	public void enterInTheLookupFieldSubmits() {
		launch();
		// An empty last exchange adds no suffix, so "goog" should select plain "GOOG".
		ExchangeRegistry.getInstance().saveLastSelectedExchange("");
		click(R.id.symbolLookupButton);
		EditText field = (EditText) activity.findViewById(R.id.symbolLookupField);
		field.setText("goog");
		// Down and up of Enter are both sent; the field's key handling has to submit the way Go
		// does.
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		waitUntil("the details", () -> master() instanceof SymbolDetailsFragment);
		assertEquals("GOOG", SymbolSelection.getInstance().getSelectedSymbol().getSymbolName());
	}

	@Test
	public void theGroupDialogClosesWhenTheSystemRecreatesTheScreen() {
		launch();
		click(R.id.symbolListGroupsButton);
		click(R.id.symbolGroupsAdd);
		controller.recreate(); // a rotation: the dialog comes back without the group it edited
		// recreate makes a new activity, so the field is refreshed before its fragment manager is
		// read.
		activity = controller.get();
		idle();
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("groupdetails"));
	}

	@Test
	public void deletingAGroupLeavesNoRowCheckedAndTheButtonsOff() {
		launch();
		click(R.id.symbolListGroupsButton);
		click(R.id.symbolGroupsEdit);
		ListView groups = (ListView) activity.findViewById(R.id.symbolGroupsList);
		groups.performItemClick(groups, 0, 0); // "Markets"; the other group is the default
		click(R.id.symbolGroupsDelete);
		// After the delete no row is checked (-1), and delete and both move buttons are disabled,
		// since each acts on a checked row.
		assertEquals(-1, groups.getCheckedItemPosition());
		for (int id : new int[] { R.id.symbolGroupsDelete, R.id.symbolGroupsMoveUp, R.id.symbolGroupsMoveDown })
			assertFalse(activity.findViewById(id).isEnabled());
	}
}
