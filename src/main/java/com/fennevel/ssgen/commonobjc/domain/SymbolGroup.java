/*
 * Models a named, ordered list of symbol names with a parallel set for membership tests. It is
 * saved in the symbolgroup table, with the names encoded by ValueCodec. The display methods
 * resolve each name through SymbolRepository, fetch that symbol's TradeGroup for this group and
 * sum the long and short position figures. They then turn the totals into DecimalFormat text or a
 * color. The add, insert and remove methods update both list and set, and they clear the cached
 * symbolsText so it is rebuilt on the next read.
 */
package com.fennevel.ssgen.commonobjc.domain;

import android.graphics.Color;

import com.fennevel.ssgen.ValueCodec;
import com.fennevel.ssgen.commonobjc.domain.trade.TradeGroup;
import com.fennevel.ssgen.commonobjc.quotes.ColorPalette;
import org.apache.commons.lang3.StringUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SymbolGroup  {
	/**
	 * Zero or below means the group is not yet saved; save then inserts a row and stores the
	 * generated id.
	 */
	private int groupId;
	private int sequence;
	private ArrayList<String> symbols;
	private String name;
	private String symbolsText;
	private HashSet symbolSet;
	
	public SymbolGroup() {
		setSymbols(new ArrayList(10));
		setSymbolSet(new HashSet(10));
		setSequence(-1);
		
	}
	
	/**
	 * Stops at the first held symbol that has history for this group.
	 */
	public boolean hasMatch() {
		boolean result = false;
		for (Symbol symbol : getHoldings()) {
			if (symbol.hasHistory(this)) {
				result = true;
				break;
			}
		}
		return result;
	}

	public String getFormattedValue() {
		double value = 0.0;
		for (Symbol symbol : getHoldings()) {
			TradeGroup bar = symbol.getBarFor(this);
			// Symbols without a TradeGroup for this group add nothing to the total.
			if (bar != null)
				value = bar.getLongPosition().getTotalValueAt(symbol.getPrice()) + bar.getShortPosition().getTotalValueAt(symbol.getPrice()) + value;
		}
		return formatAmount(value);
	}
	
	public String formatAmount(double x) {
		DecimalFormat formatter = new DecimalFormat("#,###");
		// Magnitudes above 1000 drop the fraction: 1234.56 gives 1,235, while 250.75 stays 250.75.
		formatter.setMaximumFractionDigits(Math.abs(x) > 1000 ? 0 : 2);
		return formatter.format(new Double(x));
	}
	
	public String getFormattedChange() {
		double cost = 0.0;
		double pnl = 0.0;
		for (Symbol symbol : getHoldings()) {
			TradeGroup bar = symbol.getBarFor(this);
			if (bar != null)  {
				// Divides unrealized gain at the current price by the cost at that price plus
				// realized gain for both sides; a pnl of 50 on a cost of 1000 gives +50 (5%).
				pnl = bar.getLongPosition().getTotalUnrealizedGainAt(symbol.getPrice()) + bar.getShortPosition().getTotalUnrealizedGainAt(symbol.getPrice()) + pnl;
				cost = bar.getLongPosition().getTotalCostAt(symbol.getPrice()) + bar.getLongPosition().getTotalGain() + bar.getShortPosition().getTotalCostAt(symbol.getPrice()) + bar.getShortPosition().getTotalGain() + cost;
			}
		}
		double percent = (pnl / cost) * 100;
		return formatChange(pnl, percent);
	}
	
	public String formatChange(double pnl, double percent) {
		DecimalFormat formatter2 = new DecimalFormat();
		// Percent shows whole numbers above 10 and up to two decimals otherwise; the pnl
		// formatter's fraction limit is also set from the percent.
		formatter2.setMaximumFractionDigits(Math.abs(percent) > 10 ? 0 : 2);

		DecimalFormat formatter = new DecimalFormat("#,###");
		formatter.setMaximumFractionDigits(Math.abs(percent) > 1000 ? 0 : 2);

		String pnlText = formatter.format(new Double(pnl));
		String percentText = formatter2.format(new Double(percent));
		String result;
		// Zero pnl shows a dash; positive values get a plus sign, and negative ones keep the
		// formatter's minus.
		if (pnl == 0)
			result = "-";
		else
			result = String.format("%s%s (%s%%)", pnl > 0 ? "+" : "", pnlText,
					percentText);
		return result;
	}
	
	/**
	 * Zero maps to dark gray, gains to the palette green and losses to the palette red.
	 */
	public int colorFor(double value) {
		int result;
		if (value == 0) {
			result = Color.DKGRAY;
		} else if (value > 0) {
			result = ColorPalette.getGreen();
		} else {
			result = ColorPalette.getRed();
		}
		return result;
	}
	
	public int getChangeColor() {
		double pnl = 0.0;
		for (Symbol symbol : getHoldings()) {
			TradeGroup bar = symbol.getBarFor(this);
			if (bar != null)
				pnl = bar.getLongPosition().getTotalUnrealizedGainAt(symbol.getPrice()) + bar.getShortPosition().getTotalUnrealizedGainAt(symbol.getPrice()) + pnl;
		}
		return colorFor(pnl);
	}

	public int getSummaryColor() {
		double dayPnl = 0.0;
		int longTradeCount = 0;
		int shortTradeCount = 0;
		for (Symbol symbol : getHoldings()) {
			TradeGroup bar = symbol.getBarFor(this);
			if (bar != null)  {
				longTradeCount += bar.getLongPosition().getLots().size();
				shortTradeCount += bar.getShortPosition().getLots().size();
				if (bar.getLongPosition().getLots().size() > 0 || bar.getShortPosition().getLots().size() > 0)
				  dayPnl = bar.getLongPosition().getTotalDayGain() + bar.getShortPosition().getTotalDayGain() + dayPnl;
			}
		}
		int result;
		// Black when no symbol has any lot on either side; otherwise the color of the summed day
		// gain.
		if (longTradeCount == 0 && shortTradeCount == 0)
			result = Color.BLACK;
		else 
			result = colorFor(dayPnl);
		return result;
	}

	public String getChangeText() {
		double value = 0.0;
		double dayPnl = 0.0;
		int longTradeCount = 0;
		int shortTradeCount = 0;
		for (Symbol symbol : getHoldings()) {
			TradeGroup bar = symbol.getBarFor(this);
			if (bar != null)  {
				// Values at the previous close form the base, so a day pnl of -40 on a value of
				// 2000 shows -40 (-2%).
				value += bar.getLongPosition().getTotalValueAt(symbol.getPreviousClose()) + bar.getShortPosition().getTotalValueAt(symbol.getPreviousClose());
				longTradeCount += bar.getLongPosition().getLots().size();
				shortTradeCount += bar.getShortPosition().getLots().size();
				if (bar.getLongPosition().getLots().size() > 0 || bar.getShortPosition().getLots().size() > 0)
					dayPnl = bar.getLongPosition().getTotalDayGain() + bar.getShortPosition().getTotalDayGain() + dayPnl;
			}
		}
		String result;
		if (longTradeCount == 0 && shortTradeCount == 0)
			result = "-";
		else {
			double percent = (dayPnl / value) * 100;
			result = formatChange(dayPnl, percent);
		}
		return result;
	}
	
	/**
	 * Built lazily as a comma-separated list and cached; an empty list gives No Symbols.
	 */
	public String getSymbolsText() {
		if (symbolsText == null) {
			StringBuilder sb = new StringBuilder();
			for (String symbol : symbols) {
				if (sb.length() != 0) {
					sb.append(", ");
				}
				sb.append(symbol);
			}
			setSymbolsText(sb.toString());
			if (symbolsText.length() == 0)
				setSymbolsText("No Symbols");
		}
		return symbolsText;
	}
	
	/**
	 * Returns a new set, so callers can change it without affecting the group.
	 */
	public Set getSymbolSetCopy() {
		return new HashSet(getSymbolSet());
	}

	/**
	 * Null lookups are skipped, so the result can be shorter than the symbol list.
	 */
	public ArrayList<Symbol> getHoldings() {
		ArrayList<Symbol> result = new ArrayList<Symbol>(10);
		for (int i = 0; i < getSymbolCount(); i++) {
			Symbol symbol = getHoldingAt(i);
			if (symbol != null) {
				result.add(symbol);
			}
		}
		return result;
	}
	
	public boolean containsSymbol(String symbol) {
		return getSymbolSet().contains(symbol);
	}

	public int getSymbolCount() {
		return symbols.size();
	}

	public Symbol getHoldingAt(int index)  {
		String symbolName = getSymbols().get(index);
		Symbol symbol = SymbolRepository.getInstance().getSymbolByName(symbolName);
		return symbol;
	}
	
	public void removeSymbol(String symbol) {
		// Only the first matching list entry is removed, and the cached text is cleared even when
		// nothing matched.
		int index = getSymbols().indexOf(symbol);
		if (index != -1) {
			getSymbolSet().remove(symbol);
			getSymbols().remove(index);
		}
		setSymbolsText(null);
	}
	
	public void insertSymbolAt(Symbol symbol, int i) {
		// The index must lie between 0 and the current size, as ArrayList.add requires.
		getSymbols().add(i, symbol.getSymbolName());
		getSymbolSet().add(symbol.getSymbolName());
		setSymbolsText(null);
	}
	
	public void addHolding(Symbol symbol) {
		getSymbols().add(symbol.getSymbolName());
		getSymbolSet().add(symbol.getSymbolName());
		setSymbolsText(null);
	}

	public void appendSymbol(String symbol) {
		getSymbols().add(symbol);
		getSymbolSet().add(symbol);
		setSymbolsText(null);
	}
	
	public String getSymbolsCsv() {
		return ValueCodec.format(getSymbols());
	}
	
	public void setSymbolsFromCsv(String text) {
		// Parsed names are appended to the current list rather than replacing it.
		List<String> list = (List<String>) ValueCodec.parse(text);
		addSymbols(list);
	}

	public void addSymbols(List<String> list) {
		for (String item : list) {
			getSymbols().add(item);
			getSymbolSet().add(item);
		}
		setSymbolsText(null);
	}

	public static void deleteGroups(List<SymbolGroup> list) {
		// An empty list issues no statement.
		if (list.size() == 0)
			return;
		ArrayList<Integer> intList = new ArrayList<Integer>(list.size());
		for (SymbolGroup bar : list)
			intList.add(new Integer(bar.getGroupId()));
		// The IN clause holds only the integer ids; for example, groups 3 and 7 give IN (3,7).
		String idsCsv = StringUtils.join(intList, ",");
		synchronized (StyleProvider.getDbLock()) {
			StyleProvider.getDb().execute(String.format("DELETE FROM symbolgroup WHERE groupid IN (%s)", idsCsv));
		}
	}


	public void save() {
		// A positive id rewrites the row keyed by groupid. Otherwise the insert's generated id is
		// stored, so the next save updates that row.
		if (getGroupId() > 0) {
			synchronized (StyleProvider.getDbLock()) {
				StyleProvider.getDb().execute("INSERT OR REPLACE INTO symbolgroup (name,symbolorder,seqno,groupid) VALUES (?,?,?,?)", getName(), getSymbolsCsv(), new Integer(getSequence()), new Integer(getGroupId()));
			}
		} else {
			synchronized (StyleProvider.getDbLock()) {
				setGroupId((int)DatabaseManager.getInstance().getDb().insert("insert into symbolgroup (name,symbolorder,seqno) values (?,?,?)", getName(), getSymbolsCsv(), new Integer(getSequence())));
			}
		}
	}

	@Override
	public boolean equals(Object obj) {
		boolean result = false;
		if (obj instanceof SymbolGroup) {
			SymbolGroup other = (SymbolGroup) obj;
			// Compares id, name and symbol set, so order and sequence are ignored and [A,B] equals
			// [B,A].
			result =  getGroupId() == other.getGroupId() && getName().equals(other.getName()) && getSymbolSet().equals(other.getSymbolSet());
		}
		return result;
	}
	
	@Override
	public Object clone() {
		// Sequence is not copied, so the copy keeps the constructor's -1; its text is rebuilt on
		// demand.
		SymbolGroup copy = new SymbolGroup();
		copy.setGroupId(getGroupId());
		copy.setName(getName());
		copy.setSymbols(new ArrayList(getSymbols()));
		copy.setSymbolSet(new HashSet(getSymbolSet()));
		return copy;
	}

	public boolean isDefaultGroup() {
		// Compares only the group ids with the manager's default group.
		return getGroupId() == SymbolGroupManager.getInstance().getDefaultGroup().getGroupId();
	}

	public int getGroupId() {
		return groupId;
	}

	public void setGroupId(int groupId) {
		this.groupId = groupId;
	}

	public int getSequence() {
		return sequence;
	}

	public void setSequence(int sequence) {
		this.sequence = sequence;
	}

	public ArrayList<String> getSymbols() {
		return symbols;
	}

	public void setSymbols(ArrayList<String> symbols) {
		this.symbols = symbols;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public HashSet getSymbolSet() {
		return symbolSet;
	}

	public void setSymbolSet(HashSet symbolSet) {
		this.symbolSet = symbolSet;
	}

	public void setSymbolsText(String symbolsText) {
		this.symbolsText = symbolsText;
	}
}
