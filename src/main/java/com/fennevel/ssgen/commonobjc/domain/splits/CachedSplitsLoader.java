/*
 * Reports splits stored on the Symbol, as not exact, while they are not stale; it then returns
 * true even if none exist, which ends the loader chain.
 */
package com.fennevel.ssgen.commonobjc.domain.splits;

import com.fennevel.ssgen.commonobjc.domain.Symbol;

public class CachedSplitsLoader extends SplitsLoader {

	@Override
	public boolean load(Symbol symbol) {
		if (!symbol.isSplitsStale()) {
			if (symbol.getRawSplits() == null) {
				symbol.loadSplits();
			}
			if (symbol.getRawSplits() != null) {
				getCallback().onSplitsLoaded(symbol.getRawSplits(), false);
			}
			return true;
		}
		return false;
	}

	@Override
	public String getName() {
		return "CachedSplitsLoader";
	}
}
