/*
 * Holds one feed item's media attachment, built by FDRSS2Parser from an enclosure element's url,
 * type and length attributes.
 */
package com.fennevel.ssgen.commonobjc.utils.fdfeeds;

public class Enclosure {

	private String url;
	private String mimeType;
	private int length;
	
	public Enclosure(String url, String mimeType, int length) {
		super();
		
		boolean error = false;
		
		if (url == null) {
			new RuntimeException("URL must not be nil or empty");
			error = true;
		}
		if (mimeType == null || mimeType.length() == 0) {
			new RuntimeException("Mime type must not be nil or empty");
			error = true;			
		}
		
		// A null URL or empty MIME type returns before any assignment, so url and mimeType stay
		// null and length stays 0.
		if (error == true) {
			return;
		}
		
		this.url = url;
		this.mimeType = mimeType;
		this.length = length;		
	}
	
}
