/*
 * One category label, shared by FDRSS2Parser for each distinct label; a null or empty label leaves
 * the field null.
 */
package com.fennevel.ssgen.commonobjc.utils.fdfeeds;

public class FeedCategory {

	private String label;
	
	public FeedCategory(String label) {
		
		if (label == null || label.length() == 0) {
			new RuntimeException("Label must not be nil or empty");
		} else {
			this.label = label;
		}
	}
	
}
