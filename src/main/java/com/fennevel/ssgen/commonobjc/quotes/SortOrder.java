/*
 * Holder whose only member is the three-value SortDirection enum.
 */
package com.fennevel.ssgen.commonobjc.quotes;

public class SortOrder {
    public static enum SortDirection {NoSort, Asc, Desc}
}
