/*
 * A LinearLayout whose setVisibility first asks a replaceable Filter. A VISIBLE request is dropped
 * when canShow returns false, and a GONE request is dropped when canHide returns false. INVISIBLE
 * requests always reach the superclass.
 */
package com.fennevel.custom;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class VisibilityFilterLinearLayout extends LinearLayout {

    /**
     * The default filter allows both changes, so the layout acts as a plain LinearLayout until
     * setFilter is called.
     */
    private Filter filter = new Filter() {
        @Override
        public boolean canShow() {
            return true;
        }

        @Override
        public boolean canHide() {
            return true;
        }
    };
    public interface Filter {
        boolean canShow();
        boolean canHide();
    }

    public VisibilityFilterLinearLayout(Context context) {
        super(context);
    }

    public VisibilityFilterLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @TargetApi(11)
    public VisibilityFilterLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(21)
    public VisibilityFilterLinearLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void setVisibility(int visibility) {
        boolean applyVisibility = true;
        if (visibility == View.VISIBLE && !filter.canShow()) {
            applyVisibility = false;
        } else if (visibility == View.GONE && !filter.canHide()) {
            applyVisibility = false;
        }
        if (applyVisibility) {
            super.setVisibility(visibility);
        }
    }

    public Filter getFilter() {
        return filter;
    }

    /**
     * With a null filter, any VISIBLE or GONE request throws a NullPointerException.
     */
    public void setFilter(Filter filter) {
        this.filter = filter;
    }
}
