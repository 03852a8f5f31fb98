/*
 * Keeps a set of selected list positions and, when an edit runs, turns them into (symbol, group)
 * pairs through the fragment's table model. Delete removes the pairs at once. Copy and move first
 * open a group picker over the master pane and apply the change once a group is chosen. Every
 * finished edit clears the selection, tells the group manager that groups changed, and refreshes
 * the fragment if its view still exists. The edit methods attach the fragment themselves before
 * using it.
 */
package com.fennevel;

import android.support.v4.app.FragmentTransaction;

import com.fennevel.ssgen.SheetPosition;
import com.fennevel.ssgen.commonobjc.domain.Symbol;
import com.fennevel.ssgen.commonobjc.domain.SymbolGroup;
import com.fennevel.ssgen.commonobjc.domain.SymbolGroupManager;
import com.fennevel.ssgen.commonobjc.quotes.PositionTableModel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The rows selected in the symbol list's edit mode, as (index, sheet) positions, and the edits
 * made on them: delete, copy or move to another group picked from the group list.
 */
public class SheetSelection {

	/**
	 * A set, so selecting a position twice keeps one entry. SheetPosition must be comparable for
	 * the sort in collectSelected.
	 */
	private final Set<SheetPosition> selectedPositions = new HashSet<SheetPosition>();

	private SymbolListFragment fragment;

	public Set<SheetPosition> getSelectedPositions() {
		return selectedPositions;
	}

	public void clear() {
		selectedPositions.clear();
	}

	public void attach(SymbolListFragment fragment) {
		this.fragment = fragment;
	}

	/** Removes every selected symbol from the group it is listed in. */
	public void deleteSelected(SymbolListFragment fragment) {
		attach(fragment);
		removeSelectedFromGroups(collectSelected());
		finish();
	}

	/** Asks for a group, then adds the selected symbols to it. */
	public void copySelected(SymbolListFragment fragment) {
		attach(fragment);
		pickGroup("Copy To", false);
	}

	/** Asks for a group, then moves the selected symbols into it. */
	public void startMove(Object fragment) {
		attach((SymbolListFragment) fragment);
		pickGroup("Move To", true);
	}

	/** The selected symbols with the group each is listed in, in sheet then row order. */
	private List<Object[]> collectSelected() {
		PositionTableModel model = fragment.getSymbolListData();
		List<SheetPosition> positions = new ArrayList<SheetPosition>(selectedPositions);
		// Sorting fixes the order of removals and additions, so copied symbols reach the target in
		// sheet then row order.
		java.util.Collections.sort(positions);
		List<Object[]> result = new ArrayList<Object[]>();
		for (SheetPosition position : positions) {
			Symbol symbol = model.quoteAt(position.getSheet(), position.getIndex());
			// Positions with no symbol behind them are skipped.
			if (symbol != null) {
				result.add(new Object[] { symbol, model.accountAt(position.getSheet()) });
			}
		}
		return result;
	}

	private void removeSelectedFromGroups(List<Object[]> selected) {
		// A linked set, so each touched group is saved once, after all its removals, in the order
		// it was first touched.
		Set<SymbolGroup> changed = new LinkedHashSet<SymbolGroup>();
		for (Object[] item : selected) {
			SymbolGroup group = (SymbolGroup) item[1];
			group.removeSymbol(((Symbol) item[0]).getSymbolName());
			changed.add(group);
		}
		for (SymbolGroup group : changed) {
			group.save();
		}
	}

	private void pickGroup(String title, final boolean move) {
		// The symbols are fixed when the picker opens. A change to the selection while the picker
		// shows doesn't alter what is copied or moved.
		final List<Object[]> selected = collectSelected();
		// With nothing selected, no picker opens and the selection is left as it is.
		if (selected.isEmpty()) {
			return;
		}
		SymbolGroupsLookupFragment picker = new SymbolGroupsLookupFragment();
		picker.setTitle2(title);
		// For example, 1 selected reads 1 symbol and 3 selected read 3 symbols.
		picker.setSubtitle(String.format("%d symbol%s", selected.size(), selected.size() == 1 ? "" : "s"));
		picker.setListener(new SymbolGroupsLookupFragment.SymbolGroupSelectionListener() {
			@Override
			public void onSymbolGroupSelected(SymbolGroupsLookupFragment lookup, SymbolGroup target) {
				if (move) {
					List<Object[]> moving = new ArrayList<Object[]>();
					for (Object[] item : selected) {
						// Symbols already listed in the target are not removed, so moving them
						// into their own group leaves them in place.
						if (item[1] != target) {
							moving.add(item);
						}
					}
					removeSelectedFromGroups(moving);
				}
				for (Object[] item : selected) {
					Symbol symbol = (Symbol) item[0];
					// Skips symbols the target already holds, so a copy adds no second entry.
					if (!target.containsSymbol(symbol.getSymbolName())) {
						target.addHolding(symbol);
					}
				}
				// The target is saved even when nothing new was added.
				target.save();
				finish();
			}
		});
		FragmentTransaction transaction = fragment.getFragmentManager().beginTransaction();
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		// The picker replaces the master pane and goes on the back stack, so Back returns to the
		// list unchanged.
		transaction.replace(R.id.mainMasterFragment, picker);
		transaction.addToBackStack("symbolList");
		transaction.commit();
	}

	private void finish() {
		clear();
		SymbolGroupManager.getInstance().notifyGroupsChanged();
		// The list may have been destroyed while the picker was showing. In that case only the
		// selection and the groups are updated.
		if (fragment.getView() != null) {
			fragment.refreshAdapter();
			fragment.updateButtonStates();
		}
	}
}
