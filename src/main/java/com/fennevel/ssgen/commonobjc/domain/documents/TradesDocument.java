/*
 * Exposes all stored trades as a map holding the trade list and a fixed schema version, and
 * applies a server copy by diffing it against the stored trades instead of rebuilding them. Each
 * trade's ValueCodec text serves as its identity. Trades whose text appears on both sides are left
 * alone, stored trades missing from the incoming list are deleted, and incoming entries with no
 * stored match are inserted. The writes share the database lock used by the other documents.
 * Afterwards a background thread reloads the trades and a reload event is posted on the UI thread.
 */
package com.fennevel.ssgen.commonobjc.domain.documents;

import com.fennevel.ssgen.AppContext;
import com.fennevel.ssgen.EventBus;
import com.fennevel.ssgen.NumberUtils;
import com.fennevel.ssgen.ValueCodec;
import com.fennevel.ssgen.commonobjc.domain.DatabaseManager;
import com.fennevel.ssgen.commonobjc.domain.StyleProvider;
import com.fennevel.ssgen.commonobjc.domain.Symbol;
import com.fennevel.ssgen.commonobjc.domain.SymbolGroup;
import com.fennevel.ssgen.commonobjc.domain.SymbolGroupManager;
import com.fennevel.ssgen.commonobjc.domain.SymbolRepository;
import com.fennevel.ssgen.commonobjc.domain.trade.Trade;
import com.fennevel.ssgen.commonobjc.domain.trade.TradeLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TradesDocument implements SettingsObserver {

    /**
     * Always false, so the sync manager never drops this document during its migration pass.
     */
    @Override
    public boolean restoreState(HashMap<String, Map> allSettings) {
        return false;
    }


    @Override
    public String getSavedOptions(final String key) {
        return ValueCodec.format(toMap());
    }

    public Map toMap() {
        return toMap(TradeLoader.getInstance().loadTrades());
    }

    /**
     * The list goes in as given, and the "schemaVersion" value is a fixed string.
     */
    public Map toMap(List allTrades) {
        HashMap map = new HashMap();
        map.put("allTrades", allTrades);
        map.put("schemaVersion", "1.0");
        return map;
    }

    @Override
    public boolean onSettingChanged(final String saved, final String key) {
        if (saved.toString().length() > 0) {
            Map map = (Map) ValueCodec.parse(saved.toString());
            if (map != null) {
                // The trades are loaded once and reused for both the equality check and the diff,
                // so the two see the same list.
                List cur = TradeLoader.getInstance().loadTrades();
                if (!map.equals(toMap(cur))) {
                    // Keyed by serialized text, so a stored trade matches an incoming map only
                    // when ValueCodec formats both to the same string. Stored trades with
                    // identical text collapse onto one key.
                    Map<String,Trade> ucur = new HashMap<String, Trade>();
                    for (Object o: cur) {
                        ucur.put(ValueCodec.format(o), (Trade)o);
                    }
                    List afterList = (List)map.get("allTrades");
                    ArrayList deltaList = new ArrayList();
                    // Example: stored A and B, incoming B and C. B's key is removed from ucur and
                    // C goes to deltaList, so A is deleted and C is inserted. An incoming entry
                    // repeated twice matches at most once, and its second copy becomes a delta.
                    for (Object o: afterList) {
                        String k = ValueCodec.format(o);
                        if (ucur.get(k) != null) {
                            ucur.remove(k);
                        } else {
                            deltaList.add(o);
                        }
                    }
                    synchronized (StyleProvider.getDbLock()) {
                        try {
                            {
                                DatabaseManager.getInstance().getDb().beginTransaction();
                                //delete trades that we don't need anymore
                                for (Trade toDelete: ucur.values()) {
                                    toDelete.delete();
                                }
                                for (Object delta: deltaList) {
                                    Map tradeData = (Map) delta;
                                    Trade trade = new Trade();
                                    // Both the symbol name and the numeric "groupid" must resolve,
                                    // otherwise the entry is skipped without error. Groups
                                    // therefore have to exist locally before trades are applied.
                                    Symbol symbol = SymbolRepository.getInstance().getSymbolByName((String) tradeData.get("symbol"));
                                    SymbolGroup group = SymbolGroupManager.getInstance().getGroupById(NumberUtils.toInt((Number) tradeData.get("groupid")));
                                    if (symbol != null && group != null) {
                                        trade.setSymbol(symbol);
                                        trade.setGroup(group);
                                        trade.fromMap(tradeData);
                                        trade.insert();
                                    }
                                }
                                DatabaseManager.getInstance().getDb().commit();
                            }
                        } catch (Exception ex) {
                            // Any exception rolls back the whole batch of deletes and inserts, and
                            // the reload below still runs.
                            DatabaseManager.getInstance().getDb().rollback();
                        }
                    }
                    // Reloading happens off the calling thread, and only the notification is
                    // posted back to the UI thread.
                    new Thread(new Runnable() {
                        public void run() {
                            TradeLoader.getInstance().loadAllTrades();
                            AppContext.getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    notifyReloaded();
                                }
                            });
                        }
                    }).start();
                }
            }
        }
        return true;
    }

    public void notifyReloaded() {
        // broadcast notification of reload
        EventBus.getInstance().post("TradesReloadedNotification", this);
    }
}
