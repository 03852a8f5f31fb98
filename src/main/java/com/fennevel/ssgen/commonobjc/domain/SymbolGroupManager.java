/*
 * Keeps the app-wide list of symbol groups and which one is the default, built once by getInstance
 * through loadGroups. When Capabilities reports support, groups come from the encoded
 * "goldspy.groups" property or five built-in definitions, and none are saved. Otherwise rows are
 * read from the symbolgroup table under the shared database lock. If that yields no rows, a seed
 * definition is built from a property or from defaults that depend on the country, turned into
 * groups, saved, and announced on the event bus. The default group's id is stored in
 * "symbolgroups.default" so a later load can pick it again.
 */
package com.fennevel.ssgen.commonobjc.domain;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.fennevel.ssgen.AppContext;
import com.fennevel.ssgen.Capabilities;
import com.fennevel.ssgen.CollectionUtils;
import com.fennevel.ssgen.EventBus;
import com.fennevel.ssgen.NumberUtils;
import com.fennevel.ssgen.ValueCodec;
import com.fennevel.ssgen.commonobjc.domain.documents.SpotPrices;
import com.fennevel.ssgen.commonobjc.utils.database.CursorReader;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SymbolGroupManager {

	/**
	 * Used as the name of the first built-in group on the supported path.
	 */
	private static String spotGroupName = "<SPOTGROUP>";

	/**
	 * Replaced as a whole by setGroups rather than cleared, so a list already handed out is not
	 * emptied under its reader.
	 */
	private ArrayList<SymbolGroup> groups;
	/**
	 * The default group; stays null until setDefaultGroup is given a group.
	 */
	private SymbolGroup currentGroup;

	public SymbolGroupManager() {
		setGroups(new ArrayList<SymbolGroup>(10));
	}

	public boolean containsSymbol(Symbol symbol) {
		return containsSymbolName(symbol.getSymbolName());
	}

	/**
	 * Linear scan in group order that stops at the first group holding the name; with no groups
	 * the result is false.
	 */
	public boolean containsSymbolName(String sym) {
		boolean rc = false;
		for (SymbolGroup sg : this.getGroups()) {
			if (sg.containsSymbol(sym)) {
				rc = true;
				break;
			}
		}

		return rc;
	}

	/**
	 * Returns a new list in group order, empty when no group holds the symbol; the local list
	 * shadows the field.
	 */
	public List<SymbolGroup> getGroupsContaining(Symbol symbol) {
		ArrayList<SymbolGroup> groups = new ArrayList<SymbolGroup>();

		for (SymbolGroup sg : this.getGroups()) {
			if (sg.containsSymbol(symbol.getSymbolName())) {
				groups.add(sg);
			}
		}

		return groups;
	}

	/**
	 * Posted with this manager as sender and no user info.
	 */
	public void notifyGroupsChanged() {
		EventBus.getInstance().post("GroupsChangedNotification",
				this, null);
	}

	/**
	 * Position must lie in 0..size or ArrayList throws before anything is posted.
	 */
	public void insertGroup(SymbolGroup group, int position) {
		getGroups().add(position, group);
		HashMap userInfo = CollectionUtils.reverseMapOf(group,
				"GroupUserInfoKey");
		EventBus.getInstance().post(
				"GroupUpdatedNotification", this,
				userInfo);
	}

	/**
	 * The branches are ordered so the table load runs first and the seed block after it only fires
	 * when that load found nothing.
	 */
	public void loadGroups() {
		HashSet newSyms = new HashSet(10);

		if (Capabilities.getInstance().isSupported()) {
			setGroups(new ArrayList<SymbolGroup>(10));
			// Expected to decode to a list of maps with "name" and "symbolorder" keys; an empty
			// property or a null parse result falls back to the built-in definitions.
			String souter = AppProperties.getString("goldspy.groups", "");
			List<Map> outer = null;
			if (souter.length() > 0) {
				outer = (List<Map>) ValueCodec.parse(souter);
			}
			if (outer == null) {
				outer = new ArrayList<Map>(10);
				HashMap<String, Object> groupdef;

				String defGroupCsv = "SPOT:AU,SPOT:AG,SPOT:PT,SPOT:PD";

				groupdef = new HashMap<String, Object>();
				groupdef.put("name", SymbolGroupManager.spotGroupName);
				groupdef.put("symbolorder",
						Arrays.asList(StringUtils.split(defGroupCsv, ",")));
				outer.add(groupdef);

				groupdef = new HashMap<String, Object>();
				groupdef.put("name", "Precious Metals Indecies");
				groupdef.put(
						"symbolorder",
						Arrays.asList(StringUtils.split(
								"^HUI,^XAU,^SPTTGD", ",")));
				outer.add(groupdef);

				groupdef = new HashMap<String, Object>();
				groupdef.put("name", "ETFs");
				groupdef.put(
						"symbolorder",
						Arrays.asList(StringUtils.split(
								"GLD,SLV,PPLT,PALL,GDX,GDXJ,XME,AGQ,UGL,SGOL,NUGT",
								",")));
				outer.add(groupdef);

				groupdef = new HashMap<String, Object>();
				groupdef.put("name", "Holding Companies/Non-Miners");
				groupdef.put("symbolorder",
						Arrays.asList(StringUtils.split("CEF,PHYS,SLW", ",")));
				outer.add(groupdef);

				groupdef = new HashMap<String, Object>();
				groupdef.put("name", "Miners");
				groupdef.put(
						"symbolorder",
						Arrays.asList(StringUtils
								.split("ABX,GG,NEM,AU,KGC,AEM,GFI,AUY,BVN,HMY,GOLD,IAG,EGO,CDE,SA",
										",")));
				outer.add(groupdef);
			}
			// createGroups returns the last group it built, so with the five built-in definitions
			// the fifth becomes the default.
			SymbolGroup initialDefGroup = createGroups(outer);

			setDefaultGroup(initialDefGroup);
		} else {

			// Same lock the other database readers and writers in these files take.
			synchronized (StyleProvider.getDbLock()) {
				// Rows go into a new list that replaces the current one once full, so other threads
				// (a synced trade finding its group, the groups document) never see it part-loaded.
				ArrayList<SymbolGroup> loaded = new ArrayList<SymbolGroup>(10);
				CursorReader q = StyleProvider
						.getDb()
						.query("SELECT groupid, name, symbolorder, seqno FROM symbolgroup ORDER BY seqno ASC",
								new Object[0]);

				// Figure out which one of the groups is the currently
				// selected group
				int cgId = NumberUtils.toInt(AppProperties.getString(
						"symbolgroups.default", "-1"));

				// Rows arrive in ascending seqno, so list order follows the stored sequence; cgId
				// is -1 when no default was stored and then matches no row.
				while (q.next()) {

					int id = q.getInt("groupid");
					int seqno = q.getInt("seqno");
					String name = q.getString("name");
					String symbolorder = q.getString("symbolorder");
					SymbolGroup sg = new SymbolGroup();
					sg.setGroupId(id);
					sg.setName(name);
					sg.setSequence(seqno);
					sg.setSymbolsFromCsv(symbolorder);

					newSyms.addAll(Arrays.asList(sg.getSymbolSetCopy()
							.toArray()));

					if (sg.getGroupId() == cgId) {
						this.setDefaultGroup(sg);
					}
					loaded.add(sg);
				}

				// Closed before the list is published, after every row has been turned into a
				// group.
				q.close();
				setGroups(loaded);
			}
		}

		// With exactly one group and no default, that group becomes the default; index size()-1 is
		// 0 here.
		if (this.getGroups().size() == 1 && this.getDefaultGroup() == null) {
			// If only one group is configured, make it the default.
			this.setDefaultGroup(this.getGroups().get(this.getGroups().size() - 1));
		}

		// Reached only on the table path, and only when the table held no rows.
		if (!Capabilities.getInstance().isSupported() && 
				getGroups().size() == 0) {

			// Same encoded format as the supported-path property.
			String souter = AppProperties.getString(
					"stockspy.groups", "");
			List<Map> outer = null;
			if (souter.length() > 0) {
				outer = (List<Map>) ValueCodec.parse(souter);
			}
			if (outer == null) {
				outer = new ArrayList<Map>(10);
				HashMap<String, Object> groupdef;

				groupdef = new HashMap<String, Object>();
				groupdef.put("name", "Markets");

				// Selected Indices
				String country = Locale.getDefault().getCountry();
				// When the flag is on (default true), the network country replaces the locale
				// country; any exception from the lookup leaves the locale value.
				if (AppProperties.getBoolean("SymbolGroups.useTelephonyToGetCountry", true)) {
					try {
						TelephonyManager tm = (TelephonyManager) AppContext
								.getActivity().getSystemService(
										Context.TELEPHONY_SERVICE);
						country = tm.getNetworkCountryIso();
						if (country != null) {
							country = country.toUpperCase();
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}

				String initDefIndices = "";
				// The global indices appended after the local ones
				String globalIndices = "^GSPC,^DJI,^IXIC,^FTSE,^N225";
				// Example: country "GB" gives "^FTSE" followed by a global list without "^FTSE",
				// so it appears once: "^FTSE,^GSPC,^DJI,^IXIC,^N225". An unlisted country gives
				// the global list alone.
				if (country.equals("CA")) {
					initDefIndices += "^GSPTSE";
				}else if (country.equals("AU")) {
					initDefIndices += "^AORD,^AXJO";
				}else if (country.equals("CN")) {
					initDefIndices += "^HSI,000001.SS";
				}else if (country.equals("GB")) {
					initDefIndices += "^FTSE";
					globalIndices = "^GSPC,^DJI,^IXIC,^N225";
				}else if (country.equals("ES")) {
					initDefIndices += "^IBEX";
				}else if (country.equals("DE")) {
					initDefIndices += "^GDAXI";
				}else if (country.equals("KR")) {
					initDefIndices += "^KS11";				
				}else if (country.equals("BR")) {
					initDefIndices += "^BVSP,^IBX50";	
				}else if (country.equals("FR")) {
					initDefIndices += "^FCHI,^GDAXI";		
				}else if (country.equals("IN")) {
					initDefIndices += "^BSESN,^NSEI";		
				}else if (country.equals("MY")) {
					initDefIndices += "^KLSE";		
				}else if (country.equals("IL")) {
					initDefIndices += "^TA100";		
				}else if (country.equals("IT")) {
					initDefIndices += "FTSEMIB.MI,^GDAXI";		
				}
				// The separator is added only when a local part exists, so there is no leading
				// comma.
				initDefIndices += (initDefIndices.length() > 0) ? "," : "";
				initDefIndices += globalIndices;
				
				// A set "SymbolGroups.initialMarkets" property replaces the computed list
				// entirely.
				groupdef.put(
						"symbolorder",
						Arrays.asList(StringUtils.split(AppProperties
								.getString("SymbolGroups.initialMarkets",
										initDefIndices),
										",")));
				outer.add(groupdef);

				groupdef = new HashMap<String, Object>();
				groupdef.put("name", "Default Group");
				groupdef.put(
						"symbolorder",
						Arrays.asList(StringUtils.split(AppProperties
								.getString(
										"SymbolGroups.initialDefGroup",
										"GOOG,AAPL,FB,CVX,BAC,TSLA")
								, ",")));
				outer.add(groupdef);
			}
			// Every group is saved before the default is chosen, so the id stored for the default
			// is read after saving.
			SymbolGroup initialDefGroup = createGroups(outer);
			for (SymbolGroup sg : getGroups()) {
				sg.save();
			}
			setDefaultGroup(initialDefGroup);

			notifyGroupsChanged();
		}

	}

	/**
	 * Builds one group per definition, with id 0 and sequence numbers counting from 1 in list
	 * order, and appends each to the current list. Tickers not yet in SymbolRepository become new
	 * Symbols, named from SpotPrices' default tag names where present, with quotes loaded. Returns
	 * the last group, or null when the list is empty.
	 */
	protected SymbolGroup createGroups(List<Map> outer) {
		SymbolGroup initialDefGroup = null;

		ArrayList<Symbol> newSyms = new ArrayList<Symbol>(10);
		int i;
		i = 1;
		for (Map groupdef : outer) {
			initialDefGroup = new SymbolGroup();
			initialDefGroup.setGroupId(0);
			initialDefGroup.setName((String) groupdef.get("name"));
			initialDefGroup.setSequence(i++);
			List<String> syms = (List<String>) groupdef.get("symbolorder");
			for (String ts : syms) {
				// A ticker repeated across groups is registered once, because the first addSymbol
				// makes this check true for the rest.
				if (!SymbolRepository.getInstance().containsSymbolName(ts)) {
					Symbol s = new Symbol();
					s.setTicker(ts);
					if (SpotPrices.getInstance().getDefaultTagNames().get(ts) != null) {
						s.setCompanyName((String) SpotPrices.getInstance()
								.getDefaultTagNames().get(ts), null);
					}
					s.loadQuotes();
					SymbolRepository.getInstance().addSymbol(s);
					newSyms.add(s);
				}
			}
			// The group gets every listed ticker, including those already in the repository.
			initialDefGroup.addSymbols(syms);
			this.getGroups().add(initialDefGroup);
		}

		// saveNew is called on every symbol in the repository, not only on those added here.
		for (Symbol s : SymbolRepository.getInstance().getSymbols()) {
			s.saveNew();
		}
		return initialDefGroup;
	}

	/**
	 * A null argument clears the default in memory but leaves the stored property as it was.
	 * Example: id 7 is stored as "7".
	 */
	public void setDefaultGroup(SymbolGroup currentGroup) {
		this.currentGroup = currentGroup;
		if (currentGroup != null) {
			AppProperties.storeProperty("symbolgroups.default",
					String.format("%d", currentGroup.getGroupId()));
		}
	}

	/**
	 * Returns the first match or null; groups built by createGroups on the supported path all have
	 * id 0, so 0 finds the first of them.
	 */
	public SymbolGroup getGroupById(int targetId) {
		for (SymbolGroup tsg : this.getGroups()) {
			if (tsg.getGroupId() == targetId) {
				return tsg;
			}
		}
		return null;
	}

	private static SymbolGroupManager instance;

	/**
	 * Construction and loadGroups both run under the class lock, so concurrent first callers wait
	 * for a fully loaded instance.
	 */
	public static SymbolGroupManager getInstance() {
		synchronized (SymbolGroupManager.class) {
			if (instance == null) {
				instance = new SymbolGroupManager();
				instance.loadGroups();
			}
		}
		return instance;
	}

	public ArrayList<SymbolGroup> getGroups() {
		return groups;
	}

	public void setGroups(ArrayList<SymbolGroup> groups) {
		this.groups = groups;
	}

	public SymbolGroup getDefaultGroup() {
		return currentGroup;
	}

}
