/*
 * Keeps one lazily created instance whose plain fields hold the detail symbol and its group, the
 * detail chart controller and a cached web viewer view across screen changes. Callers set and read
 * these fields directly, and no one is told when they change.
 */
package com.fennevel;

import android.view.View;

import com.fennevel.ssgen.commonobjc.chart.ChartController;
import com.fennevel.ssgen.commonobjc.domain.Symbol;
import com.fennevel.ssgen.commonobjc.domain.SymbolGroup;

/**
 * Process-wide state that outlives activities and fragments: the detail selection (symbol and the
 * group it is shown in), the detail chart controller, and the web viewer's reusable view and
 * helper.
 */
public class AppState {

	private static AppState instance;

	private SymbolGroup account;

	private Symbol symbol;

	private ChartController dataCache;

	private View view;

	/** The web viewer's reusable helper, kept while view caching is on. */
	public WebReaderHelper session;

	/**
	 * Synchronized, so two threads asking at the same moment still get one shared instance. The
	 * selection getters and setters below are not synchronized.
	 */
	public static synchronized AppState getInstance() {
		if (instance == null) {
			instance = new AppState();
		}
		return instance;
	}

	public SymbolGroup getAccount() {
		return account;
	}

	public void setAccount(SymbolGroup account) {
		this.account = account;
	}

	public Symbol getSymbol() {
		return symbol;
	}

	public void setSymbol(Symbol symbol) {
		this.symbol = symbol;
	}

	/** The detail chart controller, created on first use. */
	public synchronized ChartController getDataCache() {
		// The controller is created only here and is never replaced, so every caller gets the same
		// controller for the life of the instance.
		if (dataCache == null) {
			dataCache = new ChartController();
		}
		return dataCache;
	}

	public View getView() {
		return view;
	}

	public void setView(View view) {
		this.view = view;
	}
}
