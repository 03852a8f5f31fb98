/*
 * Adds nothing to BaseChartLayer; its constructor only passes the Android context up to the
 * parent.
 */
package com.fennevel.ssgen.commonobjc.utils;

import android.content.Context;

import com.fennevel.ssgen.BaseChartLayer;

public class ContextHelper extends BaseChartLayer {
    public ContextHelper(Context context) {
        super(context);
    }
}
