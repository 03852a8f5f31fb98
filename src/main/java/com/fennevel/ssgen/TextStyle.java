/*
 * Builds a text style from a typeface and an integer size in dp. The size is converted to pixels
 * before ChartFont gets it.
 */
package com.fennevel.ssgen;

import android.graphics.Typeface;

import com.fennevel.ssgen.cell.DpUtil;

/**
 * ChartFont under the name the cell and label code use.
 */
public class TextStyle extends ChartFont {

	protected TextStyle(Typeface typeface, float textSize) {
		super(typeface, textSize);
	}

	public static TextStyle create(Typeface typeface, int size) {
		// The protected constructor takes pixels, so this factory is the way to get a size from
		// dp.
		return new TextStyle(typeface, DpUtil.dpToPx(size));
	}
}
