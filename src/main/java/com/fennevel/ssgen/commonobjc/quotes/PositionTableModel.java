/*
 * Builds the positions table as one section per account, each section a SortedIndexList over that
 * account's holdings, and answers the table's lookups by section and row. rebuildSections must run
 * after setSortSettings and before any lookup, because the sections and the account list are
 * created only there. moveQuote changes the underlying accounts and then rebuilds. While an
 * account is selected, the table shows only that account and every section index maps to it.
 */
package com.fennevel.ssgen.commonobjc.quotes;

import com.fennevel.ssgen.SheetPosition;
import com.fennevel.ssgen.commonobjc.domain.SortedIndexList;
import com.fennevel.ssgen.commonobjc.domain.Symbol;
import com.fennevel.ssgen.commonobjc.domain.SymbolGroup;
import com.fennevel.ssgen.commonobjc.domain.SymbolGroupManager;
import com.fennevel.ssgen.commonobjc.quotes.SortOrder.SortDirection;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Content model for positions table.
 */
public class PositionTableModel implements ItemLookup, SheetPosition.SheetLayout {

	private ArrayList<SymbolGroup> accounts;
	private SortSettings sortSettings;

	private SymbolGroup selectedAccount;
	private ArrayList<SortedIndexList<Symbol>> sections;
	
	/**
	 * Uses the selected account alone when one is set, and otherwise every group from
	 * SymbolGroupManager in its order. sortSettings must be set before this runs.
	 */
	public void rebuildSections() {
		sections = new ArrayList<SortedIndexList<Symbol>>(10);
		accounts = new ArrayList<SymbolGroup>(10);
		// get all accounts
		if(selectedAccount!=null) {
			accounts.add(selectedAccount);
		} else {
			for(SymbolGroup group: SymbolGroupManager.getInstance().getGroups()) {
				accounts.add(group);
			}
		}
		
		if (sortSettings.getSortOrder() == SortDirection.NoSort) { // no sort
				for(SymbolGroup account: accounts) {
					SortedIndexList<Symbol> section = new SortedIndexList<Symbol>();
					section.setItems(account.getHoldings());
					section.clear(); // no sort order
					sections.add(section);
				}
		} else {
		
			// ascending, descending
			Comparator<Symbol> comparator;
			// The secondary key selects percent change, otherwise rows sort by symbol name; any
			// direction other than Asc gets the descending comparator.
			if(sortSettings.usesSecondaryKey()) {
				comparator = sortSettings.getSortOrder() == SortDirection.Asc ? ascendingValueComparator() : descendingValueComparator();			
			} else {
				comparator = sortSettings.getSortOrder() == SortDirection.Asc ? ascendingNameComparator() : descendingNameComparator();
			}

			for (SymbolGroup account : accounts) {
				SortedIndexList<Symbol> section = new SortedIndexList<Symbol>();
				section.sortBy(account.getHoldings(), comparator);
				sections.add(section);
			}
		}
	}

	/**
	 * Negating compareNames reverses the order; names equal apart from case still compare as 0.
	 */
	public Comparator<Symbol> descendingNameComparator() {   
        return new Comparator(){
                public int compare(Object a, Object b){
                        return compareSymbols((Symbol)a, (Symbol)b);
                }
                public int compareSymbols(Symbol a, Symbol b){
                        return -compareNames(a,b);
                }
        };
	}
	
	public Comparator<Symbol> ascendingNameComparator() {   
        return new Comparator(){
                public int compare(Object a, Object b){
                        return compareSymbols((Symbol)a, (Symbol)b);
                }
                public int compareSymbols(Symbol a, Symbol b){
                        return compareNames(a,b);
                }
        };
	}

	public Comparator<Symbol> descendingValueComparator() {   
        return new Comparator(){
                public int compare(Object a, Object b){
                        return compareSymbols((Symbol)a, (Symbol)b);
                }
                public int compareSymbols(Symbol a, Symbol b){
                        return -compareValues(a,b);
                }
        };
	}

	public Comparator<Symbol> ascendingValueComparator() {   
        return new Comparator(){
                public int compare(Object a, Object b){
                        return compareSymbols((Symbol)a, (Symbol)b);
                }
                public int compareSymbols(Symbol a, Symbol b){
                        return compareValues(a,b);
                }
        };
	}

	
	/** Compare symbol percentage value */
	public int compareValues( Symbol a, Symbol b){
		// Ranks by change divided by price, with a price of zero or less counting as 0. For
		// example, change 2 at price 50 gives 0.04, which sorts after change -1 at price 20, which
		// gives -0.05.
		double ca = 0.0;
		if(a.getPrice() > 0.0){
			ca = a.getChange() / a.getPrice();
		}
			
        double cb = 0.0;
        if(b.getPrice() > 0.0){
			cb = b.getChange() / b.getPrice();
        }
	    
        if(ca < cb) return -1;
        if(ca == cb) return 0;
        return 1;
	}
	
	/** Compare symbol names */
	public int compareNames( Symbol a, Symbol b){
		// Case is ignored, so "abc" and "ABC" compare as equal.
		return a.getSymbolName().compareToIgnoreCase( b.getSymbolName() );
	}

	
	@Override
	public int sheetCount() {
		// Returns 0 before the first rebuildSections, while accounts is still null.
		return accounts == null ? 0 : accounts.size();
	}

	@Override
	public int sheetSize(int section) {
		// Counts the section's underlying item list, which holds the holdings handed to it.
		return sections.get(section).getItems().size();
	}

	
	/** Get the index to a given account. */
	public int indexOfAccount(SymbolGroup account) {
		// While an account is selected only that account is shown, so it is index 0 and any other
		// account is -1.
		return selectedAccount != null ? (selectedAccount == account ? 0 : -1) : accounts.indexOf(account);
	}
	
	
	/** Get the account at a given index */
	public SymbolGroup accountAt(int index) {
		// The index is ignored while an account is selected.
		return selectedAccount != null ? selectedAccount : accounts.get(index);
	}
	
	@Override
	public Symbol findSymbol(SheetPosition pos) {
		return quoteAt (pos.getSheet(), pos.getIndex() );
	}

	public Symbol quoteAt(int section, int index) {
		return sections.get(section).get(index);
	}
	
	
	@Override
	public List<String> getSymbolNames() {
		// Lists names in display order, section by section; the list is empty before the sections
		// exist.
		ArrayList<String> symbols = new ArrayList<String>(10);
		if ( sections != null )
		{
			for(SortedIndexList<Symbol> section:sections) {
				int n=section.size();
				for(int i=0; i<n; i++) {
					symbols.add(section.get(i).getSymbolName());
				}
			}
		}
		return symbols;
	}
	
	
	
	/** Get the selected account, or if none is selected, the current default account */
	public SymbolGroup getAccountOrDefault() {
		return selectedAccount != null ? selectedAccount : SymbolGroupManager.getInstance().getDefaultGroup();
	}

	public ArrayList<SymbolGroup> getAccounts() {
		return accounts;
	}

	public void setAccounts(ArrayList<SymbolGroup> accounts) {
		this.accounts = accounts;
	}

	public void setSortSettings(SortSettings sortSettings) {
		this.sortSettings = sortSettings;
	}
	
	

	public SymbolGroup getSelectedAccount() {
		return selectedAccount;
	}



	public void setSelectedAccount(SymbolGroup selAccount) {
		this.selectedAccount = selAccount;
	}




	public ArrayList<SortedIndexList<Symbol>> getSections() {
		return sections;
	}



	public void setSections(ArrayList<SortedIndexList<Symbol>> sections) {
		this.sections = sections;
	}

	
	/**
	 * Moves the holding shown at oldPos into the account of newPos's sheet at newPos's index. It
	 * then saves the changed accounts, notifies listeners of the group change and rebuilds the
	 * sections.
	 */
	public void moveQuote(SheetPosition oldPos, SheetPosition newPos) {

		SymbolGroup oldAccount = accountAt(oldPos.getSheet());
		SymbolGroup newAccount = accountAt(newPos.getSheet());
		// The holding is looked up in the section's displayed order, before the null checks.
		Symbol s = quoteAt(oldPos.getSheet(), oldPos.getIndex());

		if ( oldAccount != null && newAccount != null && s != null )
		{
			// remove the symbol from the old account
			oldAccount.removeSymbol(s.getSymbolName());
			// now add the symbol into the new position
			newAccount.insertSymbolAt(s, newPos.getIndex());
			// The holding is removed before it is inserted, so within one account the new index
			// counts positions after the removal. When source and target are the same account, it
			// is saved once.
			oldAccount.save();
			if ( newAccount != oldAccount )
			{
				newAccount.save();
			}
			SymbolGroupManager.getInstance().notifyGroupsChanged();

			// rebuild the sections
			
			rebuildSections();
		}
	}
}
