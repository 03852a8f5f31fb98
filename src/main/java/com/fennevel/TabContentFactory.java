/*
 * Gives each tab of a TabHost a new, empty View with zero minimum width and height, so the tab's
 * content area takes no room of its own.
 */
package com.fennevel;

import android.content.Context;
import android.view.View;
import android.widget.TabHost;

/**
 * Content for a tab whose page is shown elsewhere (by a ViewPager or the host's own views): an
 * empty view of no size.
 */
public class TabContentFactory implements TabHost.TabContentFactory {
	private final Context context;

	public TabContentFactory(Context context) {
		this.context = context;
	}

	@Override
	public View createTabContent(String tag) {
		View view = new View(context);
		view.setMinimumWidth(0);
		view.setMinimumHeight(0);
		return view;
	}
}
