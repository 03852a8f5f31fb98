package com.fennevel.ssgen.commonobjc.quotes;

import com.fennevel.ssgen.commonobjc.domain.Symbol;

import java.util.List;

/**
 *
 * This interface allows the retrieval of symbol lists to calculate the symbol price update
 * subscription list.
 */

public interface ItemProvider {

    /**
     * Watched symbols come first in the subscription list; recent symbols fill what is left.
     */
    public List<Symbol> getWatchedSymbols();
    public List<Symbol> getRecentSymbols();

}
