/*
 * Name and optional email of an item author; a null or empty name leaves both fields null, and an
 * empty email is stored as null.
 */
package com.fennevel.ssgen.commonobjc.utils.fdfeeds;

public class FeedAuthor {

	private String email;
	private String name;
	
	public FeedAuthor(String name) {
		this(name, null);
	}
	
	public FeedAuthor(String name, String email) {
		super();
		
		if (name != null && name.length() != 0) {
			this.name = name;
			if (email != null && email.length() == 0) {
				this.email = null;
			} else {
				this.email = email;
			}
				
			
		}
	}

}
