/*
 * Lets a form view register code to run when its dialog is dismissed.
 */
package com.fennevel.ui.forms;

public interface DismissCallbackRegistry {

	void addDismissCallback(Runnable runnable);

}
