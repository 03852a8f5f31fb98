/*
 * Static helpers for list rows. They recycle a passed-in row view when its IconTextHolder tag
 * matches the wanted row kind and title, and otherwise inflate a fresh row with a new holder.
 * Accent highlighting and expanding every group are also provided.
 */
package com.fennevel.ui;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.apache.commons.lang3.StringUtils;

import com.fennevel.R;
import com.fennevel.IconTextHolder;

public class ListViewHelper {

	public static TextView createHeaderView(int gpos, boolean selected,
			View lview, ViewGroup vgroup) {
		TextView target = null;
		if (lview == null) {
			target = (TextView) LayoutInflater.from(vgroup.getContext())
					.inflate(R.layout.list_item_header, vgroup,
							false);
			IconTextHolder holder = new IconTextHolder();
			holder.textView = target;
			target.setTag(holder);
		} else {
			// A recycled view must carry an IconTextHolder tag, as set in the branch above.
			target = ((IconTextHolder) lview.getTag()).textView;
		}
		return target;
	}
	
	/**
	 * Shared by every caller; setHighlighted reads it through getAccentColor.
	 */
	static int accentColor = Color.parseColor("#33b5e5");

	public static void setHighlighted(View v, boolean on) {
		if (on) {
			v.setBackgroundColor(ListViewHelper.getAccentColor());
		} else {
			// Zero is a fully transparent colour, which clears the highlight.
			v.setBackgroundColor(0);
		}
	}

	public static IconTextHolder createItemView(View lview, ViewGroup vgroup,
			int view_id, String title) {
		IconTextHolder holder = null;
		View target = null;
		// Only a plain row (one with no secondary text view) and the same title is reused;
		// StringUtils.equals treats two null titles as equal. The caller must use holder.rowView
		// as the row, since it may differ from lview.
		if (lview == null || lview.getTag() == null
				|| ((IconTextHolder) lview.getTag()).secondaryTextView != null
				|| !StringUtils.equals(title,
						((IconTextHolder) lview.getTag()).title)) {
			target = LayoutInflater.from(vgroup.getContext()).inflate(view_id,
					vgroup, false);
			holder = new IconTextHolder();
			holder.textView = (TextView) target
					.findViewById(android.R.id.text1);
			holder.rowView = target;
			holder.title = title;
			target.setTag(holder);
			return holder;
		} else {
			return (IconTextHolder) lview.getTag();
		}
	}

	public static IconTextHolder createItemViewWithSubtitle(View lview,
			ViewGroup vgroup, int view_id, String title) {
		IconTextHolder holder = null;
		View target = null;
		// Mirrors createItemView: only rows that already have a subtitle view are reused, so plain
		// rows and subtitle rows never swap holders.
		if (lview == null || lview.getTag() == null
				|| ((IconTextHolder) lview.getTag()).secondaryTextView == null
				|| !StringUtils.equals(title,
						((IconTextHolder) lview.getTag()).title)) {
			target = LayoutInflater.from(vgroup.getContext()).inflate(view_id,
					vgroup, false);
			holder = new IconTextHolder();
			holder.textView = (TextView) target
					.findViewById(android.R.id.text1);
			holder.secondaryTextView = (TextView) target
					.findViewById(android.R.id.text2);
			holder.accessoryView = target
					.findViewById(R.id.colorMarker);
			holder.rowView = target;
			holder.title = title;
			target.setTag(holder);
			return holder;
		} else {
			return (IconTextHolder) lview.getTag();
		}
	}

	public static int getAccentColor() {
		return accentColor;
	}
	
	public static void expandAllGroups(ExpandableListView eview) {
		
		// Needs an adapter already set on the view; groups are expanded by index from 0 up to the
		// group count.
		int sections = eview.getExpandableListAdapter().getGroupCount();
		for (int i=0; i<sections;i++) {
			eview.expandGroup(i);
		}
		
	}
	
}
