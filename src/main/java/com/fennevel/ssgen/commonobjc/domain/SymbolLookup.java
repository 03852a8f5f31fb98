/*
 * Runs ticker searches against up to two remote lookup services on background threads and hands
 * the matching Symbols to a listener on the UI thread. The constructor reads an ordered list of
 * handler names from "symbolLookupApiSel" and maps each known name to a query method;
 * runLookupApis tries them in that order until one reports success. search records the encoded
 * query as current, and deliverResults drops results for any other query, so a slower earlier
 * search cannot overwrite newer results. Both services' responses are read as a ResultSet map
 * holding a Result list.
 */
package com.fennevel.ssgen.commonobjc.domain;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.Html;
import android.util.Log;

import com.fennevel.ssgen.AppContext;
import com.fennevel.ssgen.HttpUtil;
import com.fennevel.ssgen.StringSanitizer;
import com.fennevel.ssgen.ValueCodec;

import org.apache.commons.lang3.StringUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SymbolLookup {

	/**
	 * Returns true once the response parsed as a map and its results were passed on, which stops
	 * the chain of handlers.
	 */
	private interface LookupApi {
		boolean query(SymbolLookup symbolLookup, String sq)
				throws PackageManager.NameNotFoundException, MalformedURLException;
	}

	/**
	 * Keyed by the names in the property; a configured name with no entry here is skipped.
	 */
	private HashMap<String, LookupApi> lookupHandlers;

	@SuppressWarnings("rawtypes")
	private List lookupApis;

	/**
	 * Must be set before search, because the UI-thread callbacks call it without a null check.
	 */
	private SymbolLookupListener listener;
	/**
	 * Holds the encoded query; search and deliverResults read or write it under this object's
	 * lock.
	 */
	private String currentQuery;

	public SymbolLookup() {
		this.lookupHandlers = new HashMap<String, LookupApi>();

		// By default the "queryYSymbolLookupApi" handler runs first and the other handler only if
		// it fails.
		this.setLookupApis(Arrays.asList(StringUtils
				.split(AppProperties
						.getString("symbolLookupApiSel",
								"queryYSymbolLookupApi,querySymbolLookupApi"),
						",")));

		this.lookupHandlers.put("querySymbolLookupApi", new LookupApi() {
			@Override
			public boolean query(final SymbolLookup symbolLookup, final String sq)
					throws PackageManager.NameNotFoundException, MalformedURLException {
				return (symbolLookup.querySymbolLookup(sq));
			}
		});
		this.lookupHandlers.put("queryYSymbolLookupApi", new LookupApi() {
			@Override
			public boolean query(final SymbolLookup symbolLookup, final String sq)
					throws MalformedURLException {
				return (symbolLookup.queryYahooLookup(sq));
			}
		});
	}

	/**
	 * A blank or whitespace-only query returns an empty list on the UI thread without any network
	 * call.
	 */
	public void search(final String query) {

		if (StringUtils.trim(query).length() == 0) {
			AppContext.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					SymbolLookup.this.listener
							.onResults(new ArrayList<Symbol>());
				}
			});
			return;
		} else {
			if (!query.equals(getCurrentQuery())) {

				final String encoded = StringSanitizer.encode(query, "UTF-8");

				synchronized (this) {
					this.setCurrentQuery(encoded);
				}

				// Each new query gets its own thread; earlier threads keep running and
				// deliverResults filters out what they return.
				new Thread(new Runnable() {
					public void run() {
						SymbolLookup.this.runLookupApis(encoded);
					}
				}).start();
			}
		}
	}

	/**
	 * An exception from a handler is logged and the next handler is tried, just as when a handler
	 * returns false.
	 */
	public void runLookupApis(String query) {
		boolean handled;
		handled = false;
		for (String api : this.getLookupApis()) {
			if (handled)
				break;
			try {
				LookupApi handler = this.lookupHandlers.get(api);
				if (handler != null) {
					handled = handler.query(this, query);
				}
			} catch (Exception ex) {
				Log.e("STD", "Couldn't query symbols", ex);
			}
		}
	}

	/**
	 * Returns false when disabled by "sslookup.enabled" or when the fetch returns null, letting
	 * the next handler run. The URL template, overridable by "sslookup.url", is filled with the
	 * query, country, a fixed app tag and the app's version name, so it needs four %s slots.
	 */
	public boolean querySymbolLookup(String query) throws PackageManager.NameNotFoundException,
			MalformedURLException {
		if (!AppProperties.getBoolean("sslookup.enabled", true)) {
			return false;
		}

		Locale.getDefault();
		Activity context = AppContext.getActivity();
		PackageInfo pinfo;
		pinfo = context.getPackageManager().getPackageInfo(
				context.getPackageName(), 0);

		String version = pinfo.versionName;

		String country = Locale.getDefault().getCountry();
		if (country == null)
			country = ""; // avoid passing null
		URL lurl = new URL(String.format(AppProperties.getString("sslookup.url",
				"http://lookup.example/ssSymbolLookup.php?q=%s&country=%s&app=%s&v=%s"),
				query, country, "ssandroid", version));

		String rcb = HttpUtil.fetch(lurl);
		String rc;
		if (rcb != null) {
			rc = new String(rcb);

			Object jsonobject = ValueCodec.parse(rc);
			// A response that is not a map returns false; a map without ResultSet or Result
			// throws, and runLookupApis catches it.
			if (jsonobject instanceof Map<?, ?>) {
				Map<?, ?> jsonDoc = (Map<?, ?>) jsonobject;
				ArrayList<Symbol> rc2 = new ArrayList<Symbol>(10);
				@SuppressWarnings("unchecked")
				java.util.List<Map<?, ?>> results = (java.util.List<Map<?, ?>>) ((Map<?, ?>) (jsonDoc
						.get("ResultSet"))).get("Result");
				for (int pos = 0, count = results.size(); pos < count; pos++) {
					Map<?, ?> result = results.get(pos);
					Symbol s = createSymbol((String) result.get("symbol"),
							(String) result.get("name"));
					rc2.add(s);
				}
				// True is returned even when deliverResults drops the list as stale.
				deliverResults(rc2, query);
				return true;
			}
		}
		return false;
	}

	/**
	 * Reuses the repository's instance for a known name; otherwise makes an unsaved Symbol with id
	 * -1 and the label stripped of HTML.
	 */
	public Symbol createSymbol(String symbolName, String label) {
		Symbol s = SymbolRepository.getInstance().getSymbolByName(symbolName);
		if (s == null) {
			s = new Symbol(-1, symbolName, Html.fromHtml(label).toString());
		}
		return s;
	}

	/**
	 * The comparison and the scheduling of the UI callback happen under the same lock that search
	 * uses to set the query.
	 */
	public void deliverResults(final ArrayList<Symbol> results, final String query) {
		synchronized (this) {
			if (this.getCurrentQuery().equals(query)) {
				AppContext.getActivity().runOnUiThread(new Runnable() {
					public void run() {
						SymbolLookup.this.listener.onResults(results);
					}
				});
			}
		}
	}

	/**
	 * The response is a callback call wrapping a JSON map; every occurrence of the prefix and
	 * suffix is removed to leave the map. Example: with prefix "P(" and suffix ");", "P({...});"
	 * becomes "{...}". An empty prefix or suffix property skips that step.
	 */
	public boolean queryYahooLookup(String query) throws MalformedURLException {

		if (!AppProperties.getBoolean("ylookup.enabled", true)) {
			return false;
		}

		// The template, overridable by "ylookup.url", has one %s slot for the encoded query.
		URL lurl = new URL(String.format(AppProperties
				.getString("ylookup.url",
						"http://d.yimg.com/aq/autoc?query=%s&region=US&lang=en-US&callback=YAHOO.util.ScriptNodeDataSource.callbacks"),
				query));

		String rcb = HttpUtil.fetch(lurl);
		String rc;

		rc = new String(rcb);

		// Convert the returned JSON text so that it will be parsable
		String cbpre = AppProperties.getString("ylookup.prefix",
				"YAHOO.util.ScriptNodeDataSource.callbacks(");

		if (cbpre.length() != 0) {
			rc = StringUtils.replace(rc, cbpre, "");
		}

		String cbpost = AppProperties.getString("ylookup.suffix", ");");
		if (cbpost.length() != 0) {
			rc = StringUtils.replace(rc, cbpost, "");
		}

		if (rc != null) {
			Object jsonobject = ValueCodec.parse(rc);
			if (jsonobject instanceof Map<?, ?>) {
				Map<?, ?> jsonDoc = (Map<?, ?>) jsonobject;
				ArrayList<Symbol> rc2 = new ArrayList<Symbol>(10);
				@SuppressWarnings("unchecked")
				java.util.List<Map<?, ?>> results = (java.util.List<Map<?, ?>>) ((Map<?, ?>) (jsonDoc
						.get("ResultSet"))).get("Result");
				for (int pos = 0, count = results.size(); pos < count; pos++) {
					Map<?, ?> result = results.get(pos);
					Symbol s = createSymbol((String) result.get("symbol"),
							(String) result.get("name"));
					rc2.add(s);
				}
				deliverResults(rc2, query);
				return true;
			}
		}
		return false;
	}

	public String getCurrentQuery() {
		return currentQuery;
	}

	public void setCurrentQuery(String currentQuery) {
		this.currentQuery = currentQuery;
	}

	public List<String> getLookupApis() {
		return lookupApis;
	}

	@SuppressWarnings("rawtypes")
	public void setLookupApis(List lookupApis) {
		this.lookupApis = lookupApis;
	}

	public void setListener(SymbolLookupListener listener) {
		this.listener = listener;
	}

}
