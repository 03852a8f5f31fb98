/*
 * Builds a form's view for a host fragment, with registries on which the view can add dismiss and
 * cancel callbacks.
 */
package com.fennevel.ui.forms;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public interface FormViewProvider {
	public View createView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState, Fragment hostFragment,DismissCallbackRegistry dismissCallbacks,CancelCallbackRegistry cancelCallbacks);

}
