/*
 * Callback invoked with each Notification it receives from a channel.
 */
package com.fennevel.ssgen;

public interface Listener {

	public void onEvent(Notification data); 

}
