/*
 * Holds the in-memory Symbols both as an ordered list and as a name-keyed map kept in step, loaded
 * from the database on the first getInstance call. Adds save the symbol through saveNew before
 * inserting it; removals call delete2 before dropping it from both structures. whenLoaded collects
 * callbacks until loadFromDatabase calls markLoaded, and runs them immediately once loading is
 * done.
 */
package com.fennevel.ssgen.commonobjc.domain;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SymbolRepository {

	private ArrayList<Symbol> symbols;
	private HashMap<String, Symbol> symbolsByName;
	private boolean loaded = false;
	private Runnable loadedCallback;

	public SymbolRepository() {
		setSymbols(new ArrayList<Symbol>(10));
		setSymbolsByName(new HashMap<String, Symbol>(10));
	}

	/**
	 * An out-of-range position throws IndexOutOfBoundsException.
	 */
	public Symbol getSymbol(int pos) {
		return this.getSymbolList().get(pos);
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public List<Symbol> getSymbols() {
		return symbols;
	}

	public void removeSymbol(Symbol s) {
		int pos = indexOfSymbol(s);
		if (pos != -1) {
			removeSymbolAt(pos);
		}
	}

	/**
	 * Uses Symbol.equals; -1 when absent.
	 */
	public int indexOfSymbol(Symbol s) {
		return getSymbolList().indexOf(s);
	}

	public void removeSymbolAt(int pos) {
		Symbol s = getSymbolList().get(pos);
		s.delete2();
		synchronized (this) {
			getSymbolList().remove(pos);
			getSymbolsByName().remove(s.getSymbolName());
		}
	}

	public int getSymbolCount() {
		return getSymbolList().size();
	}

	/**
	 * Returns 0 after saving the symbol and putting it at the front, or -1 without saving when the
	 * name is already held.
	 */
	public int addSymbolFirst(Symbol s) {
		int rc = 0;
		if (symbolsByName.get(s.getSymbolName()) == null) {
			s.saveNew();
			synchronized (this) {
				getSymbolList().add(0, s);
				getSymbolsByName().put(s.getSymbolName(), s);
			}
		} else {
			rc = -1;
		}
		return rc;
	}

	/**
	 * No duplicate check: a repeated name adds a second list entry while the map keeps only the
	 * newest.
	 */
	public void addSymbol(Symbol s) {
		s.saveNew();
		synchronized (this) {
			getSymbolList().add(s);
			getSymbolsByName().put(s.getSymbolName(), s);
		}
	}

	public boolean containsSymbolName(String name) {
		return (this.getSymbolsByName().get(name) != null);
	}

	public boolean containsSymbol(Symbol s) {
		return (this.getSymbolsByName().get(s.getSymbolName()) != null);
	}

	public Symbol getSymbolByName(String name) {
		Symbol s = this.getSymbolsByName().get(name);
		return s;
	}

	/**
	 * Symbols are put into both structures while the database lock is held; markLoaded is called
	 * after that lock is released.
	 */
	public void loadFromDatabase() {
		this.clearSymbols();
		synchronized (StyleProvider.getDbLock()) {
			java.util.List<Symbol> allSymbols = Symbol.loadAll();
			for (Symbol s : allSymbols) {
				this.getSymbolsByName().put(s.getSymbolName(), s);
				this.getSymbolList().add(s);
			}
		}
		this.markLoaded();
	}
	
	/**
	 * The callback runs while this object's lock is held.
	 */
	protected synchronized void markLoaded() {
		this.loaded = true;
		if (this.loadedCallback != null) {
			this.loadedCallback.run();
		}
	}

	public void clearSymbols() {
		synchronized (this) {
			getSymbolList().clear();
			getSymbolsByName().clear();
		}
	}

	private static SymbolRepository instance;

	/**
	 * The first call builds the repository and loads it from the database while holding the class
	 * lock.
	 */
	public static SymbolRepository getInstance() {
		synchronized (SymbolRepository.class) {
			if (instance == null) {
				instance = new SymbolRepository();
				instance.loadFromDatabase();
			}
		}
		return instance;
	}

	public HashMap<String, Symbol> getSymbolsByName() {
		return symbolsByName;
	}

	public void setSymbolsByName(HashMap<String, Symbol> symbolsByName) {
		this.symbolsByName = symbolsByName;
	}

	private ArrayList<Symbol> getSymbolList() {
		return symbols;
	}

	private void setSymbols(ArrayList<Symbol> symbols) {
		this.symbols = symbols;
	}

	/**
	 * Callbacks registered before loading are chained in order: A then B gives one callback that
	 * runs A and then B.
	 */
	public synchronized void whenLoaded(Runnable cb) {
		if (this.loaded) {
				cb.run();
		} else if (this.loadedCallback != null) {
			Runnable existing = this.loadedCallback;
			this.loadedCallback = new Runnable() {
				@Override
				public void run() {
					existing.run();  cb.run();
				}
			};
		} else {
			this.loadedCallback = cb;
		}
	}

}
