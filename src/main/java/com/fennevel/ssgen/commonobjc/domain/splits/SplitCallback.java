/*
 * Receives a loaded split history and whether its source counts as exact.
 */
package com.fennevel.ssgen.commonobjc.domain.splits;

public interface SplitCallback {
	public void onSplitsLoaded(SplitHistory splits, boolean isExact);
}
