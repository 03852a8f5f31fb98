/*
 * Converts colours between float components from 0 to 1, Android's ARGB int layout, and an RGBA
 * int layout with alpha in the low byte.
 */
package com.fennevel.ssgen.commonobjc.utils;

import android.graphics.Color;
import android.util.Log;

import com.fennevel.ssgen.NumberUtils;

public class ColorUtils {
    public static int toArgb(float r, float g, float b, float a) {
        // Each component is multiplied by 255 and truncated, so 0.5 becomes 127.
        return Color.argb((int) (a * 255), (int) (r * 255), (int) (g * 255), (int) (b * 255));
    }


    public static int toArgb(double r, double g, double b, double a) {
        return Color.argb((int) (a * 255), (int) (r * 255), (int) (g * 255), (int) (b * 255));
    }

    public static int argbToRgba(int under) {
        int r = Color.red(under);
        int g = Color.green(under);
        int b = Color.blue(under);
        int a = Color.alpha(under);
        if (a < 1) {
            Log.e("STD", "");
        }
        // Opaque red, 0xFFFF0000, becomes 0xFF0000FF. rgbaToArgb undoes this, masking each shifted
        // byte so the sign of the int does not matter.
        return ((r << 24) | (g << 16) | (b << 8) | (a));
    }

    public static int rgbaToArgb(Number under) {
        int in = NumberUtils.toInt(under);
        int r = (in >> 24) & 255;
        int g = (in >> 16) & 255;
        int b = (in >> 8) & 255;
        int a = (in) & 255;
        if (a < 1) {
            Log.e("STD", "");
        }
        return Color.argb(a, r, g, b);
    }
}
