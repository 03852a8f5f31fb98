/*
 * Combines two quote filters so that a symbol passes if either one accepts it; both start as
 * REJECT_ALL, so an unconfigured instance rejects every symbol.
 */
package com.fennevel.ssgen.commonobjc.quotes;

import com.fennevel.ssgen.commonobjc.domain.Symbol;

/**
 * Implements an OR for two filters.
 *
 */

public class OrFilter implements QuoteFilter {
	
	private QuoteFilter first;
	private QuoteFilter second;
	
	public OrFilter() {
		first = REJECT_ALL;
		second = REJECT_ALL;
	}
	
	@Override
	public boolean accepts(Symbol model) {
		// second is not consulted when first accepts.
		return first.accepts(model)
			|| second.accepts(model);
	}

	public void setFirst(QuoteFilter first) {
		this.first = first;
	}

	public void setSecond(QuoteFilter second) {
		this.second = second;
	}

	
}
