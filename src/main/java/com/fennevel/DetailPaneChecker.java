/*
 * Detects the two-pane layout by looking for the detail container among the activity's views. A
 * non-activity context always answers false.
 */
package com.fennevel;

import android.app.Activity;
import android.content.Context;

/**
 * Tells from the current layout whether the detail pane is shown: only the tablet layout
 * (layout-large/main.xml) holds the mainDetailFragment container.
 */
public class DetailPaneChecker {

	public static boolean isDetailPaneShown(Context context) {
		if (!(context instanceof Activity)) {
			return false;
		}
		return ((Activity)context).findViewById(R.id.mainDetailFragment) != null;
	}

}
