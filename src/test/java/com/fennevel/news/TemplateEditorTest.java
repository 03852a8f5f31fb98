/*
 * Exercises the feed address template editor, which opens from the last child of group 1 in the
 * feed settings list. The first test walks through the refusal of an address without tags, tag
 * insertion at the cursor, the exchanges list with its nested replacements form, and finally a
 * save that fetches the feed and adds a template row. The second test checks that inserting a tag
 * replaces a selection whose start lies after its end. Dialogs are found by their titles through
 * waitForDialog, and nested screens by fragment tag.
 */
package com.fennevel.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.fennevel.FeedEditorFragment;
import com.fennevel.R;
import com.fennevel.ssgen.commonobjc.domain.NameValue;
import com.fennevel.ssgen.commonobjc.domain.Symbol;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The template editor, its Insert, exchanges and replacements dialogs, and its checks. */
public class TemplateEditorTest extends NewsTestBase {

	@Test
	public void insertTagsEditExchangesAndReplacementsThenSaveChecksTheTemplate() throws Exception {
		Symbol symbol = openFirstSymbol();
		openFeedSettings();
		final ExpandableListView list = (ExpandableListView) fragmentView("feedSettings").findViewById(R.id.expandableListView);
		// Index of the "Add" row, which is the last child of group 1. It is taken before the save
		// so the new template row can be counted later.
		final int templates0 = list.getExpandableListAdapter().getChildrenCount(1) - 1;
		FeedSettingsTest.click(list, 1, templates0); // "Add Feed Address Template"
		idle();
		FeedEditorFragment editor = (FeedEditorFragment) activity.getSupportFragmentManager().findFragmentByTag("templateEditor");
		View view = editor.getView();
		EditText address = (EditText) view.findViewById(R.id.addressField);
		((EditText) view.findViewById(R.id.nameField)).setText("By symbol");
		assertEquals(View.VISIBLE, view.findViewById(R.id.insertButton).getVisibility());

		// A template without tags is refused.
		address.setText(base + "/news/recent.rss?s=");
		view.findViewById(R.id.save).performClick();
		assertTrue(shadowOf(waitForDialog("Oops...")).getMessage().toString().contains("does not contain any template tags"));

		// Moving the cursor to the end makes the inserted tag append. Item 0 of the Insert list is
		// <SYMBOL>.
		address.setSelection(address.length());
		view.findViewById(R.id.insertButton).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(base + "/news/recent.rss?s=<SYMBOL>", address.getText().toString());

		// Exchanges: make the symbol's exchange (US listings have no ticker suffix) active and give
		// it one replacement.
		view.findViewById(R.id.exchangesButton).performClick();
		View exchanges = fragmentView("templateExchanges");
		ListView exchangeList = (ListView) exchanges.findViewById(R.id.exchangesList);
		// Row 1 of the exchanges list must be the symbol's own exchange code.
		assertEquals(symbol.getExchangeCode(), exchangeList.getAdapter().getItem(1));
		// A tap turns the exchange on, and a long press on the same row opens its replacements
		// list.
		exchangeList.performItemClick(null, 1, 1);
		exchangeList.getOnItemLongClickListener().onItemLongClick(exchangeList, null, 1, 1);
		View replacements = fragmentView("templateReplacements");
		ListView replacementList = (ListView) replacements.findViewById(R.id.replacementsList);
		replacementList.performItemClick(null, 0, 0); // the "Add" row
		View form = fragmentView("templateReplacementForm");
		((EditText) form.findViewById(R.id.templateTagField)).setText("<MARKET>");
		((EditText) form.findViewById(R.id.replacementValueField)).setText("us");
		form.findViewById(R.id.done).performClick();
		// The "Add" row plus the one replacement just saved gives two rows.
		assertEquals(2, replacementList.getAdapter().getCount());
		replacements.findViewById(R.id.done).performClick();
		exchanges.findViewById(R.id.done).performClick();
		idle();
		// The symbol's exchange is the empty string, the no-suffix case. Both the active set and
		// the replacement map are keyed by it.
		assertTrue(editor.getExchangeSet().contains(""));
		// Unchecked cast: the map's values are taken to be NameValue lists in the order the pairs
		// were added.
		List<NameValue> values = (List<NameValue>) editor.getReplacementMap().get("");
		assertEquals("<MARKET>", values.get(0).getName());
		assertEquals("us", values.get(0).getValue());

		// With tags, Save fetches the feed the template gives for the symbol.
		view.findViewById(R.id.save).performClick();
		// The success message carries the entry count of the feed the test server returns and the
		// symbol whose name filled in the template.
		assertEquals("A feed with 3 entries was loaded using the template with symbol " + symbol.getSymbolName() + ".",
				shadowOf(waitForDialog("Success!")).getMessage().toString());
		// The row count is checked only after OK is pressed and the looper has run.
		waitForDialog("Success!").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// One added template raises the child count by one: for example, 3 children with the add
		// row at index 2 become 4, which is 2 + 2.
		assertEquals(templates0 + 2, list.getExpandableListAdapter().getChildrenCount(1));
	}

	@Test
	public void insertingATagReplacesASelectionMadeBackwards() throws Exception {
		openFirstSymbol();
		openFeedSettings();
		ExpandableListView list = (ExpandableListView) fragmentView("feedSettings").findViewById(R.id.expandableListView);
		FeedSettingsTest.click(list, 1, list.getExpandableListAdapter().getChildrenCount(1) - 1);
		idle();
		View view = fragmentView("templateEditor");
		EditText address = (EditText) view.findViewById(R.id.addressField);
		address.setText("abcdef");
		// setSelection(5, 2) makes a backward selection. Insertion must still replace characters 2
		// to 4, "cde", which turns "abcdef" into "ab<SYMBOL>f".
		address.setSelection(5, 2);
		view.findViewById(R.id.insertButton).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("ab<SYMBOL>f", address.getText().toString());
	}
}
