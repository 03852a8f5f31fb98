/*
 * Wraps a parsed value for chained lookups that do not throw. A child is found by key when the
 * value is a Map, and an item by index when it is a List. Any type mismatch or out-of-range index
 * yields a Missing node, whose own lookups also yield Missing. A chain such as child("a").item(2)
 * therefore always returns a node, and its value is null when the path does not exist.
 */
package com.fennevel.ssgen;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class Node {

	/**
	 * Placeholder node whose value is null.
	 */
	private static class Missing extends Node {
		public Missing() {
			super(null);
		}
		
		@Override
		public Node child(String name) {
			return new Missing();
		}
		
		@Override
		public Node item(int i) {
			return new Missing();
		}
	}
	
	public static final char [] PATH_CHARS = {'[', '.'};

	private Object value;
	
	public Node(Object object) {
		super();
		value = object;
	}
	
	public Node child(String name) {
		if (value instanceof Map) {
			Object child = ((Map)value).get(name);
			return new Node(child);
		}
		return new Missing();
	}
	
	public Node item(int i) {
		if (value instanceof List) {
			List o = (List)value;
			// The range check keeps lookups in bounds: with three elements, item(3) and item(-1)
			// both give Missing.
			if (o.size() > i && i > -1) {
				Object child = o.get(i);
				return new Node(child);
			}
		}
		return new Missing();
	}
	
	public Object getValue() {
		return value;
	}

	public List asList() {
		return (value instanceof List) ? ((List) value) : Collections.<Object>emptyList();
	}
	
	
	
}
