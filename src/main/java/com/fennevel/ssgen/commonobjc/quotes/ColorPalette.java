/*
 * Supplies the app's shared opaque red and green as packed ARGB ints, each built with Color.argb
 * inside a lock on the class whenever its field is negative.
 */
package com.fennevel.ssgen.commonobjc.quotes;

import android.graphics.Color;

/**
 * Application-specific shared colors.
 *
 */
public class ColorPalette {

	private static int red = -1;
	private static int green = -1;
	
	/** return a shared opaque red instance */
	public static int getRed() {
		synchronized (ColorPalette.class) {
			if(red<0) {
				red = Color.argb(0xff,0xc8,0,0);
			}
		}
		return red;
	}
	
	public static int getGreen() {
		synchronized (ColorPalette.class) {
			if(green<0) {
				green = Color.argb(0xff, 0, 0x99, 0x19);
			}
		}
		return green;
	}
}
