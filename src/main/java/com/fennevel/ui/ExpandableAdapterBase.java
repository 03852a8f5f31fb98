/*
 * Packs a group id and a child id into one long id for expandable lists.
 */
package com.fennevel.ui;

import android.widget.BaseExpandableListAdapter;

public abstract class ExpandableAdapterBase extends BaseExpandableListAdapter {


	@Override
	public long getCombinedChildId(long groupId, long childId) {
		long target = childId;
		long repGroupId = groupId;
		// The group id is masked to 31 bits and placed from bit 32 up, and bits 60–62 are always
		// set; group 2 with child 5 gives 0x7000000200000005.
		target = 0x7000000000000000L | ((repGroupId & 0x7FFFFFFFL) << 32) | target & 0xFFFFFFFF; 
		return target;
	}
	
}
