/*
 * Declares a single no-argument onComplete method for implementers.
 */
package com.fennevel.ssgen.commonobjc.domain;

public interface Callback {
	public void onComplete();
}
