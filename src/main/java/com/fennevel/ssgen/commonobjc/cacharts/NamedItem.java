package com.fennevel.ssgen.commonobjc.cacharts;

/**
 * Implemented by items shown by name.
 */
public interface NamedItem {

    /**
     A short label used to display the item.
     */
    public String getTitle();
}
