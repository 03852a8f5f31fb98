/*
 * One entry of a ParsedFeed, filled field by field by the Atom and RSS parsers while an entry or
 * item element is open, and appended to the feed's item list at its end tag.
 */
package com.fennevel.ssgen.commonobjc.utils.fdfeeds;

import java.util.Date;
import java.util.List;

public class FeedItem {

	private String id = null;
	private String title = null;
	private String content = null;
	/**
	 * For RSS this is set by a permalink guid or by link, whichever ends later.
	 */
	private String link = null;
	/**
	 * Comes from Atom published, or updated when published gave none, or from RSS pubDate; it is
	 * null when no pattern parsed the text.
	 */
	private Date date = null;
	/**
	 * Category objects may be shared with other items and with the feed's category list.
	 */
	private List<FeedCategory> categories = null;
	private FeedAuthor author = null;
	/**
	 * Only the RSS parser adds enclosures; Atom entries get an empty list.
	 */
	private List<Enclosure> enclosures = null;
	private FeedSource source = null; 
	
	public FeedItem() {		
		super();
	}

	/**
	 * @param id the id to set
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * @param author the author to set
	 */
	public void setAuthor(FeedAuthor author) {
		this.author = author;
	}

	/**
	 * @return the title
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * @param title the title to set
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * @param source the source to set
	 */
	public void setSource(FeedSource source) {
		this.source = source;
	}

	/**
	 * @param content the content to set
	 */
	public void setContent(String content) {
		this.content = content;
	}

	/**
	 * @return the link
	 */
	public String getLink() {
		return link;
	}

	/**
	 * @param link the link to set
	 */
	public void setLink(String link) {
		this.link = link;
	}

	/**
	 * @param categories the categories to set
	 */
	public void setCategories(List categories) {
		this.categories = categories;
	}

	/**
	 * @param enclosures the enclosures to set
	 */
	public void setEnclosures(List enclosures) {
		this.enclosures = enclosures;
	}

	/**
	 * @return the date
	 */
	public Date getDate() {
		return date;
	}

	/**
	 * @param date the date to set
	 */
	public void setDate(Date date) {
		this.date = date;
	}
	
	
	
	
}
