/*
 * Predicate on symbols; REJECT_ALL is a shared instance whose accepts returns false for every
 * symbol.
 */
package com.fennevel.ssgen.commonobjc.quotes;

import com.fennevel.ssgen.commonobjc.domain.Symbol;

public interface QuoteFilter {
    QuoteFilter REJECT_ALL = new QuoteFilter() {
        @Override
        public boolean accepts(Symbol symbol) {
            return false;
        }
    };
    boolean accepts(Symbol symbol);
}
