package com.fennevel.ssgen.commonobjc.cacharts;

/**
 * Implemented by items drawn in a color.
 */
public interface ColoredItem {

    /**
     The color used for representing this item.
     */
    public int getColor();
}
