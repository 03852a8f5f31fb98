/*
 * Holds the symbol and group the user has selected, shared across the app through one lazily
 * created instance, with the default group of SymbolGroupManager used when no group is selected.
 */
package com.fennevel.ssgen.commonobjc.domain;

public class SymbolSelection {
	private Symbol selectedSymbol;
	private SymbolGroup selectedGroup;
	
	private static SymbolSelection instance = null;
	
	public void setSelection(Symbol symbol, SymbolGroup group) {
		this.setSelectedSymbol(symbol);
		this.setSelectedGroup(group);
	}
	
	public static SymbolSelection getInstance() {
		if (instance == null) {
			instance = new SymbolSelection();
		}
		return instance;
	}
	
	public Symbol getSelectedSymbol() {
		return selectedSymbol;
	}
	public void setSelectedSymbol(Symbol selectedSymbol) {
		this.selectedSymbol = selectedSymbol;
	}
	/**
	 * With no selection this calls SymbolGroupManager.getInstance, which may load the groups on
	 * first use.
	 */
	public SymbolGroup getSelectedGroup() {
		if (selectedGroup == null) {
			return SymbolGroupManager.getInstance().getDefaultGroup();
		}
		return selectedGroup;
	}
	public void setSelectedGroup(SymbolGroup selectedGroup) {
		this.selectedGroup = selectedGroup;
	}
	

}
