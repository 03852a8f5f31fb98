/*
 * Source of the symbol names refreshStreams resolves, and of a symbol per SheetPosition.
 */
package com.fennevel.ssgen.commonobjc.quotes;

import com.fennevel.ssgen.SheetPosition;
import com.fennevel.ssgen.commonobjc.domain.Symbol;

import java.util.List;

public interface ItemLookup {
    List<String> getSymbolNames();
    Symbol findSymbol(SheetPosition sp);
}
