/*
 * Builds an expandable list in code, with no layout file. Its adapter reads the exchange registry
 * on every call instead of copying it, so rows show whatever the registry holds when they are
 * drawn. Group rows use the shared header view; child rows reuse or inflate a one-line platform
 * row with the exchange's icon on the left. A child tap stores the exchange's code as the last
 * selection and pops the back stack.
 */
package com.fennevel;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.fennevel.ssgen.commonobjc.domain.ExchangeRegistry;
import com.fennevel.ssgen.commonobjc.domain.SymbolInfo;
import com.fennevel.ssgen.commonobjc.domain.SymbolList;
import com.fennevel.ui.ListViewHelper;

/**
 * The lookup screen's exchange picker: the exchanges by region; a tap saves the choice in the
 * exchange registry and returns to the lookup.
 */
public class MasterListFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final ExpandableListView listView = new ExpandableListView(getActivity());
		listView.setBackgroundColor(0xFFFFFFFF);
		listView.setAdapter(new BaseExpandableListAdapter() {
			@Override
			public int getGroupCount() {
				// The number of regions comes straight from the registry each time the list asks.
				return ExchangeRegistry.getInstance().getExchangeGroups().size();
			}

			@Override
			public int getChildrenCount(int groupPosition) {
				// Each region's child count comes from its own symbol list, so an empty region
				// shows a header with no rows.
				return getGroup(groupPosition).getCount();
			}

			@Override
			public SymbolList getGroup(int groupPosition) {
				return ExchangeRegistry.getInstance().getExchangeGroup(groupPosition);
			}

			@Override
			public SymbolInfo getChild(int groupPosition, int childPosition) {
				return getGroup(groupPosition).getSymbol(childPosition);
			}

			@Override
			public long getGroupId(int groupPosition) {
				return groupPosition;
			}

			@Override
			public long getChildId(int groupPosition, int childPosition) {
				return childPosition;
			}

			@Override
			public boolean hasStableIds() {
				// Ids are plain positions, so they stay stable only while the registry keeps its
				// groups and exchanges in the same order.
				return true;
			}

			@Override
			public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
				TextView view = ListViewHelper.createHeaderView(groupPosition, false, convertView, parent);
				view.setText(getGroup(groupPosition).getName());
				return view;
			}

			@Override
			public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
				// A recycled convertView is used as is, so it must be a row from this same layout.
				// The text and icon are set again every time.
				View view = convertView != null ? convertView
						: LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
				SymbolInfo info = getChild(groupPosition, childPosition);
				TextView text = (TextView) view.findViewById(android.R.id.text1);
				text.setText(info.getName());
				// Passing null for the other three sides leaves only the left icon and clears any
				// icons a recycled row had.
				text.setCompoundDrawablesWithIntrinsicBounds(info.getIcon(), null, null, null);
				return view;
			}

			@Override
			public boolean isChildSelectable(int groupPosition, int childPosition) {
				return true;
			}
		});
		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				// Looked up again from the registry by position, not through the adapter, so it
				// matches the tapped row as long as the registry has not changed since drawing.
				SymbolInfo info = ExchangeRegistry.getInstance().getExchangeGroup(groupPosition).getSymbol(childPosition);
				ExchangeRegistry.getInstance().saveLastSelectedExchange(info.getSymbol());
				// Going back assumes this fragment was pushed onto the back stack over the lookup.
				getFragmentManager().popBackStack();
				return true;
			}
		});
		// Every region starts expanded, so all exchanges are visible without tapping a header.
		ListViewHelper.expandAllGroups(listView);
		return listView;
	}
}
