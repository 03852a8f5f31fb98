/*
 * Copies SAX attributes into a HashMap, sized up front, with name fallback for parsers that leave
 * qualified names empty.
 */
package com.fennevel.ssgen;

import java.util.HashMap;

import org.xml.sax.Attributes;

/**
 * A copy of a SAX element's attributes as a map of name to value. The qualified name is the key,
 * or the local name where a parser reports no qualified name.
 */
public class AttributeMap extends HashMap<String, String> {

	private static final long serialVersionUID = 1L;

	public AttributeMap(Attributes attributes) {
		// For n attributes the capacity is 2n+1. With 3, that is 7, which HashMap rounds up to 8
		// with a threshold of 6, so all entries fit without a resize.
		super(attributes.getLength() * 2 + 1);
		for (int i = 0; i < attributes.getLength(); i++) {
			String name = attributes.getQName(i);
			if (name == null || name.length() == 0) {
				name = attributes.getLocalName(i);
			}
			// When two attributes end up with the same key, the later one wins.
			put(name, attributes.getValue(i));
		}
	}

}
