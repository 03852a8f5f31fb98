/*
 * Callbacks a feed download reports to: the loaded items, or the exception that stopped it.
 */
package com.fennevel.ssgen.commonobjc.domain;

import java.util.ArrayList;

public interface FeedLoadListener {
	public void onFeedLoaded(Feed feed, ArrayList items);
	public void onFeedError(Exception ex, Feed feed);		
}
