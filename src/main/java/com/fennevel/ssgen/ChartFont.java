/*
 * Pairs a typeface with a pixel text size. create converts a dp size through DpUtil, and
 * getLineHeight measures line spacing through a Paint set to this font.
 */
package com.fennevel.ssgen;

import android.graphics.Paint;
import android.graphics.Typeface;

import com.fennevel.ssgen.cell.DpUtil;

/**
 * A typeface at a text size in pixels. TextStyle is the same type under another name.
 */
public class ChartFont {

	private final Typeface typeface;
	private final float textSize;

	protected ChartFont(Typeface typeface, float textSize) {
		this.typeface = typeface;
		this.textSize = textSize;
	}

	/**
	 * A font whose size is given in dp.
	 */
	public static ChartFont create(Typeface typeface, int size) {
		return new ChartFont(typeface, DpUtil.dpToPx(size));
	}

	public Typeface getTypeface() {
		return typeface;
	}

	public float getTextSize() {
		return textSize;
	}

	/**
	 * Distance from one baseline to the next, in pixels.
	 */
	public float getLineHeight() {
		// A fresh Paint, so the result depends only on this font and not on any Paint in use. One
		// is allocated per call.
		Paint p = new Paint();
		p.setTypeface(typeface);
		p.setTextSize(textSize);
		return p.getFontSpacing();
	}
}
