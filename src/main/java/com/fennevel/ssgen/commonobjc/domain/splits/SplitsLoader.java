/*
 * Base type and runner for the split loaders. Subclasses override load to report splits through
 * the shared callback and return true on success, and getName to give the key used for ordering.
 * runLoaders works on a new thread: it hands each loader the callback, tries them in the order
 * named by the splitsLoadersOrder property, stops at the first success, and otherwise sends an
 * empty, non-exact history.
 */
package com.fennevel.ssgen.commonobjc.domain.splits;

import com.fennevel.ssgen.ValueCodec;
import com.fennevel.ssgen.commonobjc.domain.AppProperties;
import com.fennevel.ssgen.commonobjc.domain.Symbol;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class SplitsLoader {

	private SplitCallback callback;

	private ArrayList splits;

	public SplitsLoader() {
		setSplits(new ArrayList());
	}

	public boolean load(Symbol s) {
		return false;
	}

	public String getName() {
		return null;
	}

	/**
	 * The order of this list does not matter; the property decides the run order.
	 */
	public static void loadSplits(Symbol symbol, final SplitCallback callback) {
		List<SplitsLoader> asList = Arrays.asList(
				new YahooFinanceSplitsLoader(),
				new GoogleFinanceSplitsLoader(),
				new CachedSplitsLoader());
		runLoaders(symbol, callback, asList);
	}

	public static void loadFromCache(Symbol symbol, final SplitCallback callback) {
		List<SplitsLoader> asList = Arrays.asList(new CachedSplitsLoader());
		runLoaders(symbol, callback, asList);
	}

	public static void runLoaders(final Symbol symbol, final SplitCallback callback, final List<SplitsLoader> loaders) {
		new Thread(new Runnable() {
			public void run() {
				boolean hasLoaded = false;

				    // Index symbols skip every loader and so always get the empty history.
				    if (!symbol.isIndex()) {
						SplitsLoader splitsLoader = null;
						for (SplitsLoader loader : loaders) {
							loader.setCallback(callback);
						}
						HashMap loaderMap = new HashMap();
						for (int j = 0; j < loaders.size(); j++) {
							splitsLoader = (SplitsLoader)loaders.get(j);
							loaderMap.put(splitsLoader.getName(), splitsLoader);
						}
						// Names in the order that have no loader in the list are skipped, so
						// loadFromCache runs only the cached loader.
						List<String> splitsLoadersOrder = (List<String>)ValueCodec.parse(
							AppProperties.getString(
								"splitsLoadersOrder",
								"[\"CachedSplitsLoader\",\"YahooFinanceSplitsLoader\",\"GoogleFinanceSplitsLoader\"]"));
						for (String loaderName : splitsLoadersOrder ) {
							splitsLoader = (SplitsLoader)loaderMap.get(loaderName);
							if (splitsLoader != null) {
								hasLoaded = splitsLoader.load(symbol);
								if (hasLoaded) {
									break;
								}
							}
						}

					}
				
				if (!hasLoaded) {
					SplitHistory sh = new SplitHistory();
					sh.setSplits(new ArrayList());
					// The callback runs on this background thread, not the caller's.
					callback.onSplitsLoaded(sh, false);
				}
			}
		}).start();
	}


	public void setSplits(ArrayList splits) {
		this.splits = splits;
	}

	public SplitCallback getCallback() {
		return callback;
	}

	public void setCallback(SplitCallback callback) {
		this.callback = callback;
	}
}
