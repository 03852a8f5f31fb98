/*
 * Mutable holder for one String key and one String value; the constructor assigns both through the
 * setters.
 */
package com.fennevel.ssgen.commonobjc.domain;

public class KeyValuePair {
	private String key;
	private String value;
	
	public KeyValuePair(String key, String value) {
		setKey(key);
		setValue(value);
	}
	
	public String getKey() {
		return key;
	}
	
	public void setKey(String key) {
		this.key = key;
	}
	
	public String getValue() {
		return value;
	}
	
	public void setValue(String value) {
		this.value = value;
	}
}
