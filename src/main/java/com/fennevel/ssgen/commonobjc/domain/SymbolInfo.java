/*
 * Pairs a display name with a symbol string and supplies a flag icon. The icon is found by passing
 * the symbol itself as the key to ExchangeIconCache.
 */
package com.fennevel.ssgen.commonobjc.domain;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.fennevel.ssgen.cell.DpUtil;

/**
 * Information about a security symbol, used in symbol lists.
 */
public class SymbolInfo {
	private String name;
	private String symbol;
	
	public static SymbolInfo create(String name,String symbol) {
		SymbolInfo ret=new SymbolInfo();
		ret.setSymbol(symbol);
		ret.setName(name);
		return ret;
	}
	
	/**
	 * True only when the symbol is exactly ^. It throws NullPointerException if no symbol was set.
	 */
	public boolean isIndex() {
		return symbol.equals("^");
	}
	

    /**
     * The symbol serves as the exchange key. A bitmap result gets bounds from its pixel size
     * passed through DpUtil.dpToPx; a 16x11 bitmap with a factor of 2 becomes 32x22. Null passes
     * through unchanged.
     */
    public Drawable getIcon() {
        Drawable ret = ExchangeIconCache.getInstance().loadDrawable(
                getSymbol());
        if (ret instanceof BitmapDrawable) {
            Bitmap bmp = ((BitmapDrawable) ret).getBitmap();
            int w = (int) DpUtil.dpToPx(bmp.getWidth());
            int h = (int) DpUtil.dpToPx(bmp.getHeight());
            ((BitmapDrawable) ret).setBounds(0, 0, w, h);

        }
        return ret;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSymbol() {
        return symbol;
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }
	
 
	
}
