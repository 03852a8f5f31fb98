/*
 * Decides which parser class fits a feed by scanning start tags with SAX and stopping at the first
 * element that settles the question. checkElement records the answer in detected and
 * detectedClass, then throws FeedDetectedSignal, which aborts the parse and is caught in detect.
 * The rss, channel and feed elements map to FDRSS2Parser or FDAtomParser. Two AppProperties flags
 * control whether any rss root counts as RSS 2 and whether an unrecognised element falls back to
 * RSS 2.
 */
package com.fennevel.ssgen.commonobjc.utils.fdfeeds;

import android.util.Log;

import com.fennevel.ssgen.AttributeMap;
import com.fennevel.ssgen.commonobjc.domain.AppProperties;
import com.fennevel.util.StringStreams;

import java.io.InputStream;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class FeedTypeDetector {

	/**
	 * Thrown only to end the SAX parse early once the type is known.
	 */
	private static class FeedDetectedSignal extends SAXException {
		// Intentionally empty
	}
	
	/**
	 * Static, so the anonymous handler in detect can hand it to checkElement.
	 */
	private static SAXParser parser;
	
	private boolean detected;
	private Class detectedClass;
	
	public boolean isDetected() { return this.detected; }
	public Class getDetectedClass() { return this.detectedClass; }
	
	public static Class detect(String feedUrl) {
		Class result = null;
		
		final FeedTypeDetector detector = new FeedTypeDetector();
		try {
			parser = SAXParserFactory.newInstance().newSAXParser();
			InputStream is = StringStreams.toInputStream(feedUrl);
			parser.parse(is, new DefaultHandler() {
			    public void startElement(String uri, String localName, String qName, final Attributes attributes) throws SAXException
			    {
			    	detector.checkElement(parser, qName, null, qName, new AttributeMap(attributes));
			    } 
			});
			org.apache.commons.io.IOUtils.closeQuietly(is);
		} catch (FeedDetectedSignal e) {
			Log.v("STD", "Detected feed type!");
		} catch (Exception e) {
			Log.e("STD", "Couldn't parse", e);
			return result;
		}
		
		if (detector.isDetected()) {
			result = ((FeedTypeDetector)detector).getDetectedClass();
		}
		
		return result;
	}

	public void checkElement(SAXParser parser, String elementName,
            String namespaceUri, String qualifiedName,
            Map attributes) throws SAXException { 

		if (elementName.equals("rss")) {
			String version = (String) attributes.get("version");
			// With the default of true, every rss root selects FDRSS2Parser. Only with the flag
			// set to false must the version attribute be "2.0"; any other version falls through to
			// the fallback check below.
			if (AppProperties.getBoolean("FDContentDetector.firstIsRSS.assumeRSS2", true) || version.equals("2.0")) {
				this.detected = true;
				this.detectedClass = FDRSS2Parser.class;
				throw new FeedDetectedSignal();
			}
		} else if (elementName.equals("channel")) {
			this.detected = true;
			this.detectedClass = FDRSS2Parser.class;
			throw new FeedDetectedSignal();
		} else if (elementName.equals("feed")) {
			this.detected = true;
			this.detectedClass = FDAtomParser.class;
			throw new FeedDetectedSignal();
		} 
		
		// Runs for every element that matched nothing, the root included, so with this flag true
		// the first unmatched element picks FDRSS2Parser. With it false the scan continues, and a
		// document with no match finishes parsing with detected false, so detect returns null.
		if (AppProperties.getBoolean("FDContentDetector.assumeRSS2OnDetectFail", false)) {
			this.detected = true;
			this.detectedClass = FDRSS2Parser.class;
			throw new FeedDetectedSignal();
		}		
	}
		
}
