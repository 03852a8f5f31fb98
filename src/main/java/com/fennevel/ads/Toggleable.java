/*
 * Lets a shared object, such as an ad display, be switched on and off.
 */
package com.fennevel.ads;

/**
 * Something that can be switched off for a while and on again, such as an ad display that
 * refreshes itself.
 */
public interface Toggleable {
	public void setEnabled(boolean enabled);
}
