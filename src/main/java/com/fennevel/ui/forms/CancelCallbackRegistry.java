/*
 * Lets a form view register code to run when its dialog is cancelled.
 */
package com.fennevel.ui.forms;

public interface CancelCallbackRegistry  {
	public void addCancelCallback(Runnable cancelCallback);
}
