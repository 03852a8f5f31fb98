/*
 * A LinearLayout that reports and changes its checked state by forwarding each Checkable call to a
 * delegate given through setCheckable; with no delegate, setChecked and toggle do nothing and
 * isChecked returns false.
 */
package com.fennevel.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.LinearLayout;

public class CheckableLinearLayout extends LinearLayout implements Checkable {

	private Checkable checkable;
	
    public CheckableLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CheckableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckableLinearLayout(Context context) {
        super(context);
    }

	@Override
	public void setChecked(boolean checked) {
		if ( checkable != null )
			checkable.setChecked(checked);
	}

	@Override
	public boolean isChecked() {
		return checkable != null ? checkable.isChecked() : false;
	}

	@Override
	public void toggle() {
		if ( checkable != null )
			checkable.toggle();
	}

	public Checkable getCheckable() {
		return checkable;
	}

	/**
	 * The layout keeps no checked state of its own, so swapping the delegate changes what
	 * isChecked reports.
	 */
	public void setCheckable(Checkable checkable) {
		this.checkable = checkable;
	}
}
