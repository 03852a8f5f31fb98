/*
 * Shows a list of symbol groups under a title and subtitle supplied by the caller, and lets the
 * user pick one. A tap passes the chosen SymbolGroup to the listener and then pops the back stack;
 * Cancel pops without calling the listener. The caller must set the title, subtitle and listener
 * before the view is created.
 */
package com.fennevel;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.fennevel.ssgen.commonobjc.domain.SymbolGroup;

/**
 * Fragment for picking a symbol group from a list
 */
public class SymbolGroupsLookupFragment extends Fragment {
	private ListView listView;
	private String title;
	private String subtitle;
	private SymbolGroupSelectionListener listener;
	private View rootView;
	
	/**
	 * Receives the chosen group together with the fragment that produced it.
	 */
	public interface SymbolGroupSelectionListener {
		public abstract void onSymbolGroupSelected(SymbolGroupsLookupFragment symbolLookupFragment, SymbolGroup symbol);	
	}

	public View onCreateView(LayoutInflater aInflater, ViewGroup aContainer, Bundle aSavedInstanceState) {
		rootView = aInflater.inflate(R.layout.symbol_groups_lookup, aContainer, false);
		// set title to match symbol
		TextView titleView = (TextView)rootView.findViewById(R.id.symbolGroupsTitle);
		titleView.setText(title);
		TextView subtitleView = (TextView)rootView.findViewById(R.id.symbolGroupsTitleDetail);
		subtitleView.setText(subtitle);

		listView = (ListView)rootView.findViewById(R.id.symbolGroupsList);
		BaseAdapter adapter = createAdapter(aInflater);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(createItemClickListener());
		((Button)rootView.findViewById(R.id.symbolGroupsCancel)).setOnClickListener(createCancelListener());
		return rootView;
	}

	private AdapterView.OnItemClickListener createItemClickListener() {
		return new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> aAdapterView, View aView, int aI, long aL) {
				// The item comes from the list's own adapter at the tapped position. The listener
				// is called without a null check, so it must be set before any tap.
				SymbolGroup result = (SymbolGroup)listView.getAdapter().getItem(aI);
				listener.onSymbolGroupSelected(SymbolGroupsLookupFragment.this, result);
				SymbolGroupsLookupFragment.this.getFragmentManager().popBackStack();
			}
		};
	}


	private Button.OnClickListener createCancelListener() {
		return new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				SymbolGroupsLookupFragment.this.getFragmentManager().popBackStack();
			}
		};
	}
	
	/**
	 * Protected so subclasses can supply another adapter; this one always reports non-edit mode.
	 */
	protected BaseAdapter createAdapter(LayoutInflater aInflater) {
		SymbolGroupsAdapter adapter = new SymbolGroupsAdapter(aInflater, new SymbolGroupsAdapter.EditModeProvider() {
			@Override
			public boolean isEditMode() {
				return false;
			}
		});
		return adapter;
	}

	/**
	 * The title and subtitle are read only in onCreateView, so setting them later doesn't change a
	 * view that is already shown.
	 */
	public void setTitle2(String aTitle) {
		title = aTitle;
	}

	public void setSubtitle(String aSubtitle) {
		subtitle = aSubtitle;
	}
	public void setListener(SymbolGroupSelectionListener aListener) {
		listener = aListener;
	}
}
