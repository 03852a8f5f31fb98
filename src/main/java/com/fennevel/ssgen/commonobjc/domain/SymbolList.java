/*
 * Named list of SymbolInfo entries whose backing list is created only on the first addSymbol.
 */
package com.fennevel.ssgen.commonobjc.domain;

import java.util.ArrayList;

public class SymbolList {
	private ArrayList<SymbolInfo> symbols;
	private String name;
	
	public void addSymbol(SymbolInfo s) {
		if (symbols==null) {
			setSymbols(new ArrayList<SymbolInfo>(10));
		} 
		getSymbols().add(s);
	}
	
	/**
	 * Returns 0 before anything is added, while getSymbols still returns null then.
	 */
	public int getCount() {
		return (symbols==null) ? 0 :symbols.size();
	}
	
	/**
	 * Throws NullPointerException before the first add, and IndexOutOfBoundsException for i
	 * outside 0 to getCount()-1.
	 */
	public SymbolInfo getSymbol(int i) {
		return symbols.get(i);
	}
	
	public static SymbolList create(String name) {
		SymbolList ret=new SymbolList();
		ret.setName(name);
		return ret;
	}
	
	public ArrayList<SymbolInfo> getSymbols() {
		return symbols;
	}
	public void setSymbols(ArrayList<SymbolInfo> symbols) {
		this.symbols = symbols;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	
	
}
