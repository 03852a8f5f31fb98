/*
 * Holds a feed URL and an optional alias; a null URL raises an exception, and an empty alias is
 * stored as null.
 */
package com.fennevel.ssgen.commonobjc.utils.fdfeeds;

public class FeedSource {

	private String url;
	private String alias;
	
	public FeedSource(String url, String alias) {
		this.url = url;
		if (this.url == null)
			throw new RuntimeException("URL must not be nil or empty");
		if (alias != null && alias.length() == 0)
			this.alias = null;
		else
			this.alias = alias;
	}
	
}
