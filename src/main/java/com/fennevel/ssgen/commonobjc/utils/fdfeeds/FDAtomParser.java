/*
 * Turns an Atom document into a ParsedFeed by driving a SAX parser whose callbacks forward to
 * onStartElement, onCharacters and onEndElement. Start tags move a small state machine (channel,
 * entry, source) and create the feed or entry being built. Character chunks pile up in textBuffer,
 * and end tags store the trimmed text on the feed or current entry according to state, then clear
 * the buffer. A link's data is captured from its attributes at the start tag and read at its end
 * tag. All progress lives in instance fields, so one instance handles one parse at a time.
 */
package com.fennevel.ssgen.commonobjc.utils.fdfeeds;

import android.util.Log;

import com.fennevel.ssgen.AttributeMap;
import com.fennevel.util.StringStreams;

import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parsing for the atom feed
 */
public class FDAtomParser extends FeedParser {

	
    private ArrayList<SimpleDateFormat> dateFormats;
    /**
     * Reusable formats whose pattern is swapped before every attempt in parseRfc822Date and
     * parseRfc3339Date; both use GMT+0, so patterns without a zone read the time as UTC.
     */
    private SimpleDateFormat rfc822Format;
    private SimpleDateFormat rfc3339Format;
	
	/**
	 * Tells parseDate which pattern family to try first; any value other than the RFC3339 hint
	 * tries RFC 822 first.
	 */
	private enum DateFormatHint {
        DateFormatHintNone,
        DateFormatHintRFC822,
        DateFormatHintRFC3339,
    };
	
	private String feedUrl;
	
	/**
	 * Text gathered since the last end tag; null until the first character chunk and reset after
	 * every end tag.
	 */
	private StringBuilder textBuffer;
	/**
	 * Created when a feed starts; its values become the feed's category list at the feed's end
	 * tag.
	 */
	private HashMap categoryMap;
	private ArrayList<FeedItem> items;
	private FeedItem currentItem;
	private ArrayList itemCategories;
	private ArrayList itemEnclosures;
	/**
	 * Attributes of the latest start tag when that tag was link, else null; read by
	 * getAlternateLink at the link's end tag.
	 */
	private Map<String, String> linkAttributes;
	
	private ParsedFeed currentFeed;
	private FeedImage currentImage;
	private SAXParser saxParser;
	
	
	/**
	 * Decides what an end tag updates: InChannel writes to the feed, InItem to the current entry,
	 * and InSource ignores everything until its source end tag.
	 */
	private enum AtomParseState {
		FDAtomInChannel,
		FDAtomInItem,
		FDAtomInChannelImage,
		FDAtomInSource,
		FDAtomInTextInput	
	}

	private AtomParseState parseState;
	
	public FDAtomParser(String feedUrl) {
		this.feedUrl = feedUrl;

        dateFormats = new ArrayList<SimpleDateFormat>(2);
        // The POSIX US English locale keeps month and weekday names English whatever the device
        // locale is.
        Locale locale = new Locale("en","US","POSIX");
        
        SimpleDateFormat dateFormat = new SimpleDateFormat("", locale);
        dateFormat.applyPattern("yyyy-MM-dd'T'HH:mm:ss'Z'");
        dateFormats.add(dateFormat);
        
        // Created with an empty pattern; the real pattern is applied before each parse attempt.
        rfc822Format = new SimpleDateFormat("", locale);
        rfc3339Format = new SimpleDateFormat("", locale);
        
        rfc822Format.setTimeZone(TimeZone.getTimeZone("GMT+0"));
		rfc3339Format.setTimeZone(TimeZone.getTimeZone("GMT+0"));
		
	}
	
	@Override
	public ParsedFeed getMetadata() {
		
		try {
			// Each call builds a fresh SAX parser. The handler passes qName as the element name
			// and null as the namespace, so a prefixed name such as atom:link does not match the
			// plain names checked below.
			this.saxParser = SAXParserFactory.newInstance().newSAXParser();
			InputStream is = StringStreams.toInputStream(feedUrl);
			saxParser.parse(is, new DefaultHandler() {
			    public void startElement(String uri, String localName, String qName, final Attributes attributes) 
			    {
			    	FDAtomParser.this.onStartElement(FDAtomParser.this.saxParser, qName, null, qName, new AttributeMap(attributes));
			    } 
			    public void endElement(String uri, String localName, String qName)
			    {
			    	FDAtomParser.this.onEndElement(FDAtomParser.this.saxParser, qName, null, qName);
			    }
			    public void characters(final char[] ch, final int start, final int length) 
			    {
			    	// SAX may split one element's text into several chunks; each slice ch[start,
			    	// start+length) is appended to textBuffer.
			    	FDAtomParser.this.onCharacters(FDAtomParser.this.saxParser, new String(ch).substring(start, start + length));
			    } 
			    public void error(SAXParseException e) {
			    	FDAtomParser.this.onError(FDAtomParser.this.saxParser, e);
			    }
			});
			org.apache.commons.io.IOUtils.closeQuietly(is);
		} catch (Exception e) {
			// A failure mid-document is only logged; whatever feed was built up to that point is
			// still returned below.
			Log.e("STD", "Couldn't parse", e);
		}
		// Handing back the feed and clearing the field means a later call starts from null; the
		// result is null if no feed start tag was seen.
		ParsedFeed result = this.currentFeed;
		currentFeed = null;
		return result;
	}
	
	public void onStartElement(SAXParser parser, String elementName,
			String namespaceUri, String qualifiedName,
			Map attributes) {
		
		// Only link carries its data in attributes. Any other start tag clears the copy, so a
		// link's attributes last only until its own end tag or the next start tag.
		if (elementName.equals("link"))
			this.linkAttributes = copyMap(attributes);
		else
			this.linkAttributes = null;;
		
		// A feed start tag resets all feed-level state, so a second feed element in one document
		// replaces the first feed object.
		if (elementName.equals("feed")) {
			this.parseState = AtomParseState.FDAtomInChannel;
			this.currentFeed = new ParsedFeed();
			this.categoryMap = new HashMap();
			this.items = new ArrayList();
		}
		
		if (parseState == AtomParseState.FDAtomInChannel) {
			// A new entry is only started from channel state, each with fresh category and
			// enclosure lists.
			if (elementName.equals("entry")) {
				this.parseState = AtomParseState.FDAtomInItem;
				this.currentItem = new FeedItem();
				this.itemCategories = new ArrayList();
				this.itemEnclosures = new ArrayList(); 				
			} 
		} else if (parseState == AtomParseState.FDAtomInChannelImage) {
			// pass
		} else if (parseState == AtomParseState.FDAtomInItem) {
			// Entering source state keeps the source's own title, id and link from overwriting the
			// entry's.
			if (elementName.equals("source"))
				this.parseState = AtomParseState.FDAtomInSource;
		} 
		
	}
	
	public void onCharacters(SAXParser parser, String text) {
		
		if (this.textBuffer == null)
			this.textBuffer = new StringBuilder(50);
		
		this.textBuffer.append(text);
	}
	
	public void onEndElement(SAXParser parser, String elementName, String namespaceUri, String qName) {		
		
		String trimmedString;
		// With no character data since the last end tag the value is empty, never null. Text is
		// not cleared on start tags, so whitespace before a child joins the child's text: at
		// </title> in "<entry>\n  <title>Hi</title>" the buffer holds "\n  Hi", which trims to
		// "Hi".
		if (this.textBuffer == null) {
			trimmedString = "";
		} else {
			trimmedString = org.apache.commons.lang3.StringUtils.trim(textBuffer.toString());
		}
		
		if (parseState == AtomParseState.FDAtomInChannel) {
			if (elementName.equals("feed")) {
				// The category list is a new list built from the map's values, while the items
				// list is handed over as is; both fields are then dropped.
				ArrayList list = new ArrayList(this.categoryMap.values());
				
				this.currentFeed.setCategories(list);
				this.currentFeed.setItems(items);
				
				this.categoryMap = null;
				this.items = null;				
			} else if (elementName.equals("title")) {
				// Only titles outside entries reach here, because inside an entry the state is
				// InItem.
				this.currentFeed.setTitle(trimmedString);
			} else if (elementName.equals("description")) {
				this.currentFeed.setDescription(trimmedString);
			} else if (elementName.equals("link")) {
				// Look for rel type alternate
				String link = getAlternateLink(this.linkAttributes);
				// With several alternate links, each one overwrites the last, so the last
				// alternate link wins.
				if (link != null) {
					this.currentFeed.setLink(link);
				}
			} else if (elementName.equals("updated")) {
				// Atom's feed-level timestamp comes from updated, tried as RFC 3339 first.
				this.currentFeed.setDate(this.parseDate(trimmedString , DateFormatHint.DateFormatHintRFC3339));
			}
			
		} else if (parseState == AtomParseState.FDAtomInChannelImage) {
			if (elementName.equals("image")) {
				parseState = AtomParseState.FDAtomInChannel;
				this.currentFeed.setImage(this.currentImage);
				this.currentImage = null;
			} else if (elementName.equals("title")) {
				this.currentImage.setTitle(trimmedString);
			} else if (elementName.equals("link")) {
				this.currentImage.setLink(org.apache.commons.lang3.StringUtils.trimToNull((String) this.linkAttributes.get("link")));
			}
		
		} else if (parseState == AtomParseState.FDAtomInItem) {
			// Closing an entry attaches its category and enclosure lists, appends it to items and
			// returns to channel state.
			if (elementName.equals("entry")) {
				this.parseState = AtomParseState.FDAtomInChannel;
				this.currentItem.setCategories(this.itemCategories);
				this.currentItem.setEnclosures(this.itemEnclosures);
				
				this.items.add(currentItem);
				this.itemCategories = null;
				this.itemEnclosures = null;
				this.currentItem = null;
			} else if (elementName.equals("id")) {
				this.currentItem.setId(trimmedString);
			} else if (elementName.equals("title")) {
				this.currentItem.setTitle(trimmedString);
			} else if (elementName.equals("content")) {
				this.currentItem.setContent(trimmedString);
			} else if (elementName.equals("link")) {
				// Look for rel type alternate
				String link = getAlternateLink(this.linkAttributes);
				if (link != null)
					this.currentItem.setLink(link);
				
			} else if (elementName.equals("published")) {
				// published always overwrites the date, while updated fills it only when it is
				// still null, so published wins in either order; if published fails to parse and
				// leaves null, a later updated is used.
				this.currentItem.setDate(this.parseDate(trimmedString, DateFormatHint.DateFormatHintRFC3339));
			} else if (elementName.equals("updated")) {
				// make sure published was not set 
				if (this.currentItem.getDate() == null) 
					this.currentItem.setDate(this.parseDate(trimmedString, DateFormatHint.DateFormatHintRFC3339));
			}
			 
		} else if (parseState == AtomParseState.FDAtomInTextInput) {
			if (elementName.equals("textInput")) {
				parseState = AtomParseState.FDAtomInChannel;
			}
		} else if (parseState == AtomParseState.FDAtomInSource) {
			// Only the closing source tag matters here; everything inside a source is skipped.
			if (elementName.equals("source")) {
				parseState = AtomParseState.FDAtomInItem;
			}
		}

		
		// Clearing here is what limits textBuffer and linkAttributes to a single element.
		this.textBuffer = null;
		this.linkAttributes = null;
	}
	
	/**
	 * Recoverable SAX errors are only logged, so parsing goes on after them.
	 */
	public void onError(SAXParser parser, Exception parseError) {
		String str = "Error occured while parsing atom feed";
		Log.e("STD",  str, parseError);
	}
	
	/**
	 * A missing rel counts as alternate. For rel absent or "alternate" the href is returned
	 * trimmed, with a blank href giving null; any other rel, such as "self", gives null.
	 */
	public String getAlternateLink(Map linkAttributes) {

		String rel = (String)this.linkAttributes.get("rel");
		
		if (rel == null || rel.equals("alternate")) {
			return org.apache.commons.lang3.StringUtils.trimToNull((String) this.linkAttributes.get("href"));
		} else {
			
			return null;
		}
		
	}
	
	/**
	 * Tries the hinted family first and falls back to the other, returning null when neither
	 * matches. For example, "Tue, 10 Jun 2003 09:41:01 GMT" with the RFC3339 hint fails all three
	 * RFC 3339 patterns and is then read by an RFC 822 pattern.
	 */
	public Date parseDate(String date, DateFormatHint formatHint) {
		
		Date d = null;
		
		try {
			// The parse helpers never throw; this keeps the handler below valid
			if (false) {
				throw new ParseException(date, 0);
			}
			if (formatHint != DateFormatHint.DateFormatHintRFC3339) {
				d = this.parseRfc822Date(date);
				if (d == null) 
					d =  this.parseRfc3339Date(date);				
			} else {
				d = this.parseRfc3339Date(date);
				if (d == null)
					d = this.parseRfc822Date(date);
			}
		} catch (ParseException e) {
			Log.e("STD", "Couldn't parse date", e);
		}
		
		return d;
	}
	
	/**
	 * Uppercases the input, then tries seven patterns from most to least specific and returns the
	 * first success; zoneless patterns read the time as GMT. For example, "10 Jun 2003 09:41"
	 * fails the six earlier patterns and is read by "d MMM yyyy HH:mm" as 09:41 GMT.
	 */
	public Date parseRfc822Date(String date) {
		
		Date result = null;
		String toParse = new String(date);
		String dateString = toParse.toUpperCase();
		
		if (result == null) {		
			// Each attempt re-applies a pattern to the one shared rfc822Format, so the order of
			// these blocks is the order of preference.
			rfc822Format.applyPattern("EEE, d MMM yy HH:mm:ss zzz");
			result = this.tryParse(rfc822Format, dateString);			
		}
		
		if (result == null) {
			rfc822Format.applyPattern("EEE, d MMM yyyy HH:mm:ss zzz");
			result = this.tryParse(rfc822Format, dateString);
		}
		
		if (result == null) {
			rfc822Format.applyPattern("EEE, d MMM yyyy HH:mm zzz");
			result = this.tryParse(rfc822Format, dateString);
		}
		
		if (result == null) {
			rfc822Format.applyPattern("d MMM yyyy HH:mm:ss zzz");
			result = this.tryParse(rfc822Format, dateString);			
		}
		
		if (result == null) {		
			rfc822Format.applyPattern("d MMM yyyy HH:mm zzz");
			result = this.tryParse(rfc822Format, dateString);			
		}
		
		if (result == null) {		
			rfc822Format.applyPattern("d MMM yyyy HH:mm:ss");
			result = this.tryParse(rfc822Format, dateString);			
		}
		
		if (result == null) {		
			rfc822Format.applyPattern("d MMM yyyy HH:mm");
			result = this.tryParse(rfc822Format, dateString);
		}
		
		// Reached only when all seven patterns failed; the method then returns null.
		if (result == null) {		
			Log.i("StdLog", String.format("MWFeedParser: Could not parse RFC822 date: \"%s\" Possibly invalid format.", date));
		}
		
		return result;
	}
	
	/**
	 * Normalises the text so offsets fit the Z pattern letter: Z becomes -0000, and for strings
	 * longer than 20 characters every colon is removed. For example, "2003-12-13T18:30:02Z"
	 * becomes "2003-12-13T18:30:02-0000" (24 characters), then "2003-12-13T183002-0000", which the
	 * first pattern reads as 18:30:02 UTC.
	 */
	public Date parseRfc3339Date(String date) {
		
		Date result = null;
		String toParse = new String(date);
		
		String dateString = org.apache.commons.lang3.StringUtils.replace(toParse.toUpperCase(), "Z", "-0000");
		
		// Remove colons, including the one in the timezone offset
		if (dateString.length() > 20) {
			dateString = org.apache.commons.lang3.StringUtils.replace(dateString, ":", "");
		}

		if (result == null) {
			this.rfc3339Format.applyPattern("yyyy'-'MM'-'dd'T'HHmmssZZZ");
			result = this.tryParse(this.rfc3339Format, dateString);			
		}
		
		if (result == null) {	
			// Fractional seconds, as in "2003-12-13T183002.25+0100", fail the first pattern at the
			// dot and are tried here.
			this.rfc3339Format.applyPattern("yyyy'-'MM'-'dd'T'HHmmss.SSSZZZ");
			result = this.tryParse(this.rfc3339Format, dateString);			
		}
		
		if (result == null) {
			// This pattern has no zone, so the time is read in the GMT+0 set in the constructor.
			this.rfc3339Format.applyPattern("yyyy'-'MM'-'dd'T'HHmmss");
			result = this.tryParse(this.rfc3339Format, dateString);
		}
		
		if (result == null) {		
			Log.i("StdLog", String.format("MWFeedParser: Could not parse RFC3339 date: \"%s\" Possibly invalid format.", date));
		}
		
		return result;
	}
	
	/**
	 * Any parse failure becomes null, which callers use as the signal to try the next pattern.
	 * DateFormat.parse ignores text left after a match, so an earlier pattern in a chain can
	 * accept a longer string.
	 */
	private Date tryParse(SimpleDateFormat format, String dateString) {
		Date result = null;
		try {
			result = format.parse(dateString); 
		} catch (Exception e) {}
		return result;
	}
		
}
