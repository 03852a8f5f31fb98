/*
 * Contract for detail content that the fragment builds into a view and then pauses, resumes and
 * destroys.
 */
package com.fennevel;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public interface DetailsView {
	View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

	void destroy();

	void resume();

	void pause();
}
