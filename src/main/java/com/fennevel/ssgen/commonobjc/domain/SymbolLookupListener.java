/*
 * Receives lookup results from SymbolLookup on the UI thread, including an empty list for a blank
 * query.
 */
package com.fennevel.ssgen.commonobjc.domain;

import java.util.ArrayList;

public interface SymbolLookupListener {
	public abstract void onResults(ArrayList<Symbol> results);
}
