/*
 * Reports a drawable's size in pixels. It prefers the dimensions of the backing bitmap and
 * otherwise falls back to the intrinsic size, which Android reports as -1 when there is none.
 */
package com.fennevel.ssgen;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Size;

public class DrawableSizes {
	
	public static Size sizeOf(Drawable drawable)  {
	    if (drawable instanceof BitmapDrawable && ((BitmapDrawable)drawable).getBitmap() != null) {
	        Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
	        return new Size(bitmap.getWidth(), bitmap.getHeight());
	    } else {
		    return new Size(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());		    
	    }
	}
	
}
