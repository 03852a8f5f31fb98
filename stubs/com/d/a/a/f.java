// Stand-in for the tips-overlay library's event listener (a ShowcaseView-style library, not served here;
// the app uses only the shortened name com.d.a.a.f): a(k) when a tip starts to hide, b(k) when it has
// gone, c(k) when it is shown, a(MotionEvent) when it blocks a touch.
package com.d.a.a;

import android.view.MotionEvent;

public interface f {
	void a(k showcase);

	void b(k showcase);

	void c(k showcase);

	void a(MotionEvent motionEvent);
}
