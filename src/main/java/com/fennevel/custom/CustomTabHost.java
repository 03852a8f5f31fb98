/*
 * A TabHost whose onTouchModeChanged is overridden with an empty body, so a touch mode change runs
 * none of TabHost's handling.
 */
package com.fennevel.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TabHost;

public class CustomTabHost extends TabHost {

	public CustomTabHost( Context context, AttributeSet attrs ) {
		super( context, attrs );
	}

	public CustomTabHost( Context context ) {
		super( context );
	}

	@Override
	public void onTouchModeChanged( boolean isInTouchMode ) {
	}
}
