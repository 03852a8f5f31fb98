// Stand-in for the tips-overlay library's view target (a ShowcaseView-style library, not served here;
// the app uses only the shortened name com.d.a.a.a.b_2): the view a tip points at.
package com.d.a.a.a;

import android.view.View;

public class b_2 {
	private final View view;

	public b_2(View view) {
		this.view = view;
	}

	/** The target view (may be null when the caller's look-up found none). */
	public View getView() {
		return view;
	}
}
