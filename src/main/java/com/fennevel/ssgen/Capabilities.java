/*
 * Holds one shared instance, created at class load, whose support query always answers false.
 */
package com.fennevel.ssgen;

public class Capabilities {

	private static Capabilities instance = new Capabilities();
	
	public boolean isSupported() {
		return false;
	}
	
	public static Capabilities getInstance() {
		return instance;
	}
	
}
