/*
 * Turns an RSS 2.0 document into a ParsedFeed with the same SAX-callback scheme as the Atom
 * parser. Start tags pick a state (channel, image, item, textInput) and capture attributes that
 * later end tags need. Character chunks build up textBuffer, and end tags store the trimmed text
 * on the feed, its image or the current item. Categories are shared across the whole channel
 * through categoryMap, and dates go through parseRfc822Date, which tries three patterns in order
 * under a static lock.
 */
package com.fennevel.ssgen.commonobjc.utils.fdfeeds;

import android.util.Log;

import com.fennevel.ssgen.AttributeMap;
import com.fennevel.ssgen.NumberUtils;
import com.fennevel.util.StringStreams;

import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class FDRSS2Parser extends FeedParser {

	/**
	 * Tried in list order; the first format that parses wins.
	 */
	private ArrayList<SimpleDateFormat> dateFormats;
	/**
	 * Created on the first date parse; parseRfc822Date holds it while using the formats.
	 */
	private static Object parseLock = null; 
	
	/**
	 * Attributes of the latest start tag when it was guid, enclosure or source; null otherwise and
	 * cleared at every end tag.
	 */
	private Map currentAttributes;
	private StringBuilder textBuffer;
	/**
	 * Maps each label to its category for the whole channel, so two items tagged "News" get the
	 * same FeedCategory object and the channel list holds it once.
	 */
	private HashMap<String, FeedCategory> categoryMap;
	private ArrayList<FeedItem> items;
	private FeedItem currentItem;
	private ArrayList<Enclosure> enclosures;
	private ArrayList<FeedCategory> itemCategories;
	
	private ParsedFeed currentFeed;
	private FeedImage currentImage;
	private SAXParser saxParser;
	private String feedUrl;

	// RSS parsing specific variables
	private RssParseState parseState;
	
	/**
	 * The image and textInput states stop those elements' title and link children from overwriting
	 * the channel's own fields.
	 */
	private enum RssParseState {
		FDRSS2InChannel,
		FDRSS2InChannelImage,
		FDRSS2InTextInput,
		FDRSS2InItem
	}
	
	public FDRSS2Parser(String feedUrl) {
		super();
		
		this.feedUrl = feedUrl;
		
		this.dateFormats = new ArrayList<SimpleDateFormat>(2);
        // The POSIX US English locale keeps month and weekday names English whatever the device
        // locale is.
        Locale locale = new Locale("en","US","POSIX");

		// Single pattern letters such as H:m:s accept one- or two-digit fields, e.g. "Thu, 2 Feb
		// 2012 9:05:00 GMT".
		this.dateFormats.add(new SimpleDateFormat("EEE, d MMM yyyy H:m:s z", locale));
		this.dateFormats.add(new SimpleDateFormat("EEE, d MMM yyyy H:m z", locale));
		
		// Lenient long form, e.g. "Thursday, February 02, 2012 3:58 PM"
		SimpleDateFormat longFormat = new SimpleDateFormat("EEEE, MMMM dd, yyyy h:m aaa",locale);
		// This pattern has no zone field, so the time is read in the default time zone.
		longFormat.setLenient(true);
		this.dateFormats.add(longFormat);
	}
	
	@Override
	public ParsedFeed getMetadata() {

		
		try {
			// Same flow as the Atom parser: a failure is only logged, and the partly built feed is
			// returned, or null if no channel ever started.
			this.saxParser = SAXParserFactory.newInstance().newSAXParser();
			InputStream is = StringStreams.toInputStream(feedUrl);
			this.saxParser.parse(is, new DefaultHandler() {
			    public void startElement(String uri, String localName, String qName, final Attributes attributes) 
			    {
			    	FDRSS2Parser.this.onStartElement(FDRSS2Parser.this.saxParser, qName, null, qName, new AttributeMap(attributes));
			    } 
			    public void endElement(String uri, String localName, String qName)
			    {
			    	FDRSS2Parser.this.onEndElement(FDRSS2Parser.this.saxParser, qName, null, qName);
			    }
			    public void characters(final char[] ch, final int start, final int length) 
			    {
			    	FDRSS2Parser.this.onCharacters(FDRSS2Parser.this.saxParser, new String(ch).substring(start, start + length));
			    } 
			    public void error(SAXParseException e) {
			    	FDRSS2Parser.this.onError(FDRSS2Parser.this.saxParser, e);
			    }
			});
			org.apache.commons.io.IOUtils.closeQuietly(is);
		} catch (Exception e) {
			Log.e("STD", "Couldn't parse", e);
		}

		ParsedFeed result = this.currentFeed;
		this.currentFeed = null;
		return result;
	}
	
	
	public void onStartElement(SAXParser parser, String elementName,
            String namespaceUri, String qualifiedName,
            Map attributes) {

		//check for RSS
		if (elementName.equals("channel")) {
			// A channel start tag resets all per-feed state. Elements before it, such as the rss
			// root, see a null state and onEndElement ignores them.
			this.parseState = RssParseState.FDRSS2InChannel;
			this.currentFeed = new ParsedFeed();
			this.categoryMap = new HashMap<String, FeedCategory>();
			this.items = new ArrayList<FeedItem>();
		}
		
		// These three elements carry data in attributes that onEndElement reads at their end tag.
		// Any other start tag clears the copy, so a child element would wipe it first.
		if (elementName.equals("guid") || elementName.equals("enclosure") || elementName.equals("source"))
			this.currentAttributes = copyMap(attributes);
		else
			this.currentAttributes = null;
		
		if (this.parseState == RssParseState.FDRSS2InChannel) {
			/*
			 *  we're in the <channel>
			 *  look for image, item, textInput
			 */
			if (elementName.equals("image")) {
				// The image's own title, url and link children are routed to currentImage until
				// the image end tag.
				this.parseState = RssParseState.FDRSS2InChannelImage;
				this.currentImage = new FeedImage();
			} else if (elementName.equals("item")) {
				// Each item starts with fresh category and enclosure lists that are attached to it
				// at its end tag.
				this.parseState = RssParseState.FDRSS2InItem;
				this.currentItem = new FeedItem();
				this.itemCategories = new ArrayList<FeedCategory>();
				this.enclosures = new ArrayList<Enclosure>();
			} else if (elementName.equals("textInput")) {
				this.parseState = RssParseState.FDRSS2InTextInput;
			}
		} else if (this.parseState == RssParseState.FDRSS2InChannelImage) {
			// pass
		} else if (this.parseState == RssParseState.FDRSS2InItem) {
			//pass
		} else if (this.parseState == RssParseState.FDRSS2InTextInput) {
			//pass
		}
		
	}
	
	public void onCharacters(SAXParser parser, String text) {
		if (this.textBuffer == null) {
			this.textBuffer = new StringBuilder(50);
		}

		this.textBuffer.append(text);
	}
	
	 public void onEndElement(SAXParser parser, String elementName, String namespaceUri, String qName) {
		// Once we hit the end of an element, we'll grab the contents of the buffer now	 
		 
		 String trimmedString = org.apache.commons.lang3.StringUtils.trim(this.textBuffer == null ? "" : this.textBuffer.toString());
		 
		 if (this.parseState == RssParseState.FDRSS2InChannel) {
			 
			 if (elementName.equals("channel")) {
				 // The channel's category list holds each distinct label once, in the map's
				 // iteration order.
				 ArrayList<FeedCategory> list = new ArrayList<FeedCategory>(this.categoryMap.values());
				 this.currentFeed.setCategories(list);
				 this.currentFeed.setItems(items);
				 this.categoryMap = null;
				 this.items = null;
			 } else if (elementName.equals("title")) {
				 this.currentFeed.setTitle(trimmedString);
			 } else if (elementName.equals("description")) {
				 this.currentFeed.setDescription(trimmedString);
			 } else if (elementName.equals("link")) {
				 // The text is already trimmed, so trimToNull here only turns an empty link into
				 // null.
				 this.currentFeed.setLink(org.apache.commons.lang3.StringUtils.trimToNull(trimmedString));
			 } else if (elementName.equals("pubDate")) {
				 // pubDate becomes null when none of the three formats matches.
				 Date date = this.parseRfc822Date(trimmedString);
				 this.currentFeed.setDate(date);
			 }
		 } else if (this.parseState == RssParseState.FDRSS2InChannelImage) {
			 if (elementName.equals("image")) {
				 this.parseState = RssParseState.FDRSS2InChannel;
				 this.currentFeed.setImage(this.currentImage);
				 this.currentImage = null;
			 } else if (elementName.equals("title")) {
				 this.currentImage.setTitle(trimmedString);
			 } else if (elementName.equals("url")) {
				 this.currentImage.setUrl(org.apache.commons.lang3.StringUtils.trimToNull(trimmedString));
			 } else if (elementName.equals("link")) {
				 this.currentImage.setLink(org.apache.commons.lang3.StringUtils.trimToNull(trimmedString));
			 }
		 } else if (this.parseState == RssParseState.FDRSS2InItem) {
			 if (elementName.equals("item")) {
				 this.parseState = RssParseState.FDRSS2InChannel;
				 this.currentItem.setCategories(this.itemCategories);
				 this.currentItem.setEnclosures(this.enclosures);
				 this.items.add(this.currentItem);
				 this.itemCategories = null;
				 this.enclosures = null;
				 this.currentItem = null;
			 } else if (elementName.equals("guid")) {
				 // isPermaLink defaults to true. Boolean.parseBoolean accepts only "true" in any
				 // case, so "false" or any other value keeps the guid out of the link. The id is
				 // set either way, and since guid and link both set the link, whichever ends later
				 // wins.
				 boolean isPermaLink = true;
				 Object o = this.currentAttributes.get("isPermaLink");
				 if (o != null) {
					 isPermaLink = Boolean.parseBoolean(o.toString());
				 }
				 if (isPermaLink) {
					 this.currentItem.setLink(org.apache.commons.lang3.StringUtils.trimToNull(trimmedString));
				 }
				 this.currentItem.setId(trimmedString);
			 } else if (elementName.equals("title")) {
				 this.currentItem.setTitle(trimmedString);
			 } else if (elementName.equals("description")) {
				 this.currentItem.setContent(trimmedString);
			 } else if (elementName.equals("link")) {
				 // An empty link element is skipped so it does not erase a link already taken from
				 // a permalink guid.
				 if (trimmedString.length() > 0) {
					 this.currentItem.setLink(org.apache.commons.lang3.StringUtils.trimToNull(trimmedString));
				 }
			 } else if (elementName.equals("pubDate")) {
				 this.currentItem.setDate(this.parseRfc822Date(trimmedString));
			 } else if (elementName.equals("category")) {
				 FeedCategory category;
				 // Reusing the category from the map means one shared FeedCategory object per
				 // distinct label across all items.
				 category = this.categoryMap.get(trimmedString);
				 if (category == null) {
					 category = new FeedCategory(trimmedString);
					 this.categoryMap.put(trimmedString, category);
				 }
				 this.itemCategories.add(category);
			 } else if (elementName.equals("author")) {
				 // Only values without a space become an author: "staff" is kept, while "news
				 // desk" is skipped.
				 if (trimmedString.indexOf(" ") == -1) {
					 FeedAuthor author = new FeedAuthor(trimmedString);
					 this.currentItem.setAuthor(author);
				 }
			 } else if (elementName.equals("source")) {
				 // Built from the url attribute, trimmed with blank turned to null, and the
				 // element text.
				 FeedSource source = new FeedSource(org.apache.commons.lang3.StringUtils.trimToNull((String)this.currentAttributes.get("url")), trimmedString);
				 this.currentItem.setSource(source);
			 } else if (elementName.equals("enclosure")) {
				 // A blank url becomes null here, and Enclosure then leaves all of its fields
				 // unset when the url is null or the type is empty.
				 Enclosure enclosure = new Enclosure(
						org.apache.commons.lang3.StringUtils.trimToNull((String) this.currentAttributes.get("url")), 
						(String) this.currentAttributes.get("type"), 
						NumberUtils.toInt((String) this.currentAttributes.get("length"))
						);
				 this.enclosures.add(enclosure);
			 }
		 } else if (this.parseState == RssParseState.FDRSS2InTextInput) {
			 // Only the closing textInput tag matters; its children are ignored.
			 if (elementName.equals("textInput")) {
				 this.parseState = RssParseState.FDRSS2InChannel;
			 }
		 }
		
		// Clearing here limits textBuffer and currentAttributes to a single element.
		this.textBuffer = null;
		this.currentAttributes = null;
	 }
	 
	 /**
	  * For example, "Tue, 10 Jun 2003 09:41 GMT" fails the first format because it has no seconds
	  * and is read by the second. When nothing matches, a warning is logged and null is returned.
	  */
	 public Date parseRfc822Date(String date) {
		Date parsed = null;
		 if (parseLock == null) {
			 parseLock = new Object();
		 }
		 
		 // SimpleDateFormat keeps parse state inside each instance, so the loop over the formats
		 // runs under the lock.
		 synchronized (parseLock) {
				for (int index = 0; index < this.dateFormats.size(); index++) {
					try {
						// A failed parse leaves parsed null, so the loop moves on to the next
						// format.
						parsed = this.dateFormats.get(index).parse(date);
					} catch (ParseException e) {
					}
				 
					 if (parsed != null) {
						 // Successfully parsed the date
						 return parsed;
					 }
				}
		 
				 // Could not parse the date
				 Log.w("STD", String.format("Couldn't parse %s", date));
		 }
		return null;
	 }
	
	/**
	 * Recoverable SAX errors are only logged, so parsing continues past them.
	 */
	public void onError(SAXParser parser, SAXParseException parseError) {
		String str = "Error occured parsing xml";
		 Log.e("STD", str, parseError);
	}
	 
}
