/*
 * A mutable holder for the metadata and entries of a parsed feed. parseFeed rejects null or empty
 * input. It then lets FeedParser.create choose a parser for the text and returns that parser's
 * metadata.
 */
package com.fennevel.ssgen.commonobjc.utils.fdfeeds;

import java.util.Date;
import java.util.List;

public class ParsedFeed  {

	private String title = null;
	private String description = null;
	private String link = null;
	private Date date = null;
	private FeedImage image = null;
	private List<FeedCategory> categories = null;
	private List<FeedItem> items = null;
	
	public ParsedFeed() {
		super();
	}
	
	public static ParsedFeed parseFeed(String data) {
		
		// Empty input throws an unchecked exception instead of returning null.
		if (data == null || data.length() == 0) {
			throw new RuntimeException("Data must not be nil or empty");
		}
		
		//detect content type
		FeedParser parser = FeedParser.create(data);
		// When FeedParser.create returns no parser for the data, the result is null and nothing is
		// thrown.
		return parser != null ? parser.getMetadata() : null;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public List<FeedItem> getItems() {
		return items;		
	}
	
	public void setItems(List<FeedItem> items) {
		this.items = items;
	}

	public FeedImage getImage() {
		return this.image;
	}

	public void setImage(FeedImage image) {
		this.image = image;
	}

	public void setCategories(List<FeedCategory> categories) {
		this.categories = categories;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	
}
