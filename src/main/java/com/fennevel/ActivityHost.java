/*
 * Lets a component ask its owner to reload and to hand over its Activity.
 */
package com.fennevel;

import android.app.Activity;

public interface ActivityHost {
	
	public void reload();
	Activity getActivity();
	
}
