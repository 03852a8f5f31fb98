/*
 * Callbacks that RecentNewsSync invokes for each finished entry and when its run stops.
 */
package com.fennevel.ssgen.commonobjc.domain;

public interface SyncListener {
	public void onEntryReady(ChartRangeInfo info);
	public void onFinished();
}
