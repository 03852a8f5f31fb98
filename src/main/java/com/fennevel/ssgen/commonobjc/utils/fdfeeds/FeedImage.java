/*
 * Channel image filled by FDRSS2Parser from an RSS image element's title, url and link children;
 * fields stay null until a setter runs.
 */
package com.fennevel.ssgen.commonobjc.utils.fdfeeds;

public class FeedImage {

	private String url = null;
	private String link = null;
	private String title = null;
	
	public FeedImage() {
		super();
	}

	/**
	 * @param title the title to set
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * @param link the link to set
	 */
	public void setLink(String link) {
		this.link = link;
	}

	/**
	 * @return the url
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * @param url the url to set
	 */
	public void setUrl(String url) {
		this.url = url;
	}
	
	
}
