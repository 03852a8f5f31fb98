/*
 * Converts between dp and pixels using the display density, read once at class load from the
 * current activity's metrics; 1 dp equals density pixels.
 */
package com.fennevel.ssgen.cell;

import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.fennevel.ssgen.AppContext;

public class DpUtil {

    private static final DisplayMetrics displayMetrics = AppContext.getActivity().getResources().getDisplayMetrics();
    private static float density = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics);

    public static float pxToDp(float px) {
        return px / density;
    }

    public static float dpToPx(float dp){
        return dp * density;
    }

}
