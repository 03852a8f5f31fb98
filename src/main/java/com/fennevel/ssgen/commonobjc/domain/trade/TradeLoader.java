/*
 * Loads stored trades from the database, either as a flat list or grouped per symbol and portfolio
 * into TradeGroups whose positions are rebuilt. Both loaders read while holding StyleProvider's
 * database lock. loadGroupedTrades posts TradesChangedNotification after releasing the lock, so
 * subscribers such as the trade markers overlay redraw. A TradeQuery supplies the SQL for grouped
 * loads, which lets loadAllTrades and TradeGroup.loadForSymbol share the grouping code.
 */
package com.fennevel.ssgen.commonobjc.domain.trade;

import com.fennevel.ssgen.commonobjc.domain.AppProperties;
import com.fennevel.ssgen.commonobjc.domain.StyleProvider;
import com.fennevel.ssgen.commonobjc.domain.Symbol;
import com.fennevel.ssgen.commonobjc.domain.SymbolGroupManager;
import com.fennevel.ssgen.commonobjc.domain.SymbolRepository;
import com.fennevel.ssgen.commonobjc.utils.database.CursorReader;
import com.fennevel.ssgen.commonobjc.utils.database.DatabaseWrapper;
import com.fennevel.ssgen.EventBus;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class TradeLoader
{
    private static TradeLoader instance = null;

    /**
     * Creates the shared instance on first call, and the class lock makes concurrent first calls
     * create only one.
     */
    public static TradeLoader getInstance()
    {
        synchronized(TradeLoader.class)
        {
            if (instance == null)
            {
                instance = new TradeLoader();
            }
        }
        return instance;
    }

    public void loadAllTrades()
    {
        // Rows must come grouped by symbol, which the symbolid ordering provides. They must also
        // be ordered by date within a group, so rebuildPositions replays them in time order.
        loadGroupedTrades(SymbolRepository.getInstance().getSymbols(), new TradeQuery() {
            @Override
            public CursorReader runQuery(DatabaseWrapper db) {
                CursorReader cursor = db.query(AppProperties.getString("loadAllTrades.sql", "select tradeid,groupid,date,type,quantity,price,commission,symbolid from trade order by symbolid, groupid, date"), new Object[0]);
                return cursor;
            }
        });
    }


    /**
     * Returns every trade as one ungrouped list ordered by symbol and date; no positions are
     * built.
     */
    public List loadTrades()
    {
        ArrayList trades = new ArrayList();
        List<Symbol> symbols = SymbolRepository.getInstance().getSymbols();

        HashMap symbolsById = new HashMap();

        for(Symbol symbol : symbols)
        {
            symbolsById.put(new Integer(symbol.getId()), symbol);
        }

        synchronized (StyleProvider.getDbLock())
        {
            DatabaseWrapper db = StyleProvider.getDb();
            CursorReader cursor = db.query("select tradeid,groupid,date,type,quantity,price,commission,symbolid from trade order by symbolid, date", new Object[0]);

            while (cursor.next()) {
                int groupid = cursor.getInt("groupid");
                int symbolid = cursor.getInt("symbolId");
                // A trade whose symbol id is not among the repository's symbols gets a null symbol
                // instead of being skipped.
                Symbol symbol = (Symbol) symbolsById.get(new Integer(symbolid));

                Date date = cursor.getDate("date");
                int type = cursor.getInt("type");
                String quantity = cursor.getString("quantity");
                String price = cursor.getString("price");
                String commission = cursor.getString("commission");
                int tradeid = cursor.getInt("tradeid");
                Trade trade = new Trade();
                trade.setSymbol(symbol);
                trade.setPrice(price);
                trade.setQuantity(quantity);
                trade.setCommission(commission);
                trade.setDate(date);
                // The stored type is an enum ordinal, and a value outside TradeType's range throws
                // ArrayIndexOutOfBoundsException.
                trade.setType(TradeType.values()[type]);
                trade.setSymbol(symbol);
                trade.setGroup(SymbolGroupManager.getInstance().getGroupById(groupid));
                trade.setTradeId(tradeid);
                trades.add(trade);
            }
            cursor.close();

            return trades;
        }
    }

    /**
     * Loads the trades returned by the query into per-symbol group maps and
     * gives symbols without any trades an empty map.
     */
    public void loadGroupedTrades(List<Symbol> symbols, TradeQuery tradeQuery)
    {
        // currentSymbol, currentGroup and groupBuffer carry state from row to row. groupBuffer
        // collects the current symbol's groups by portfolio id until the symbol changes.
        TradeGroup currentGroup = null;
        HashMap groupBuffer = null;
        Symbol currentSymbol = null;
        HashMap symbolsById = new HashMap();
        HashMap symbolsWithoutTrades = new HashMap();

        for(Symbol symbol : symbols)
        {
            symbolsById.put(new Integer(symbol.getId()), symbol);
            // Every requested symbol starts in this map and is removed on its first row. Those
            // still left at the end get an empty map.
            symbolsWithoutTrades.put(new Integer(symbol.getId()), symbol);
        }

        synchronized (StyleProvider.getDbLock())
        {
            DatabaseWrapper db = StyleProvider.getDb();

            CursorReader cursor = tradeQuery.runQuery(db);
            while (cursor.next()) {
                final int groupid = cursor.getInt("groupid");
                int symbolid = cursor.getInt("symbolId");
                Symbol symbol = (Symbol)symbolsById.get(new Integer(symbolid));
                // Rows for symbols outside the requested list are ignored.
                if (symbol == null) continue;

                symbolsWithoutTrades.remove(new Integer(symbolid));

                boolean symbolChanged = (symbol != currentSymbol);

                // A symbol's map is finished when the next symbol's first row arrives: its groups
                // rebuild their positions and the buffer becomes its map. This relies on each
                // symbol's rows being adjacent. A symbol seen again later would start a new buffer
                // and be given a second map through setBarMap.
                if (symbolChanged) {
                    if (currentSymbol!=null) {
                        for (Object group : groupBuffer.values()) {
                            ((TradeGroup) group).rebuildPositions();
                        }
                        currentSymbol.setBarMap(groupBuffer);
                    }
                    groupBuffer = new HashMap();
                }

                // Switches group when the portfolio id changes. A group already in the buffer
                // under the same id is reused, so its earlier trades are kept.
                if (symbolChanged || currentGroup == null || currentGroup.getPortfolio() == null || currentGroup.getPortfolio().getGroupId() != groupid) {
                    // Rows for symbol 1 in portfolios 2, 3, 2 create group 2, then group 3, and
                    // then return to the group 2 already in the buffer. If getGroupById returns
                    // null for the portfolio, the group lookup runs again on every row.
                    currentGroup = (TradeGroup) groupBuffer.get(new Integer(groupid));
                    if (currentGroup == null) {
                        currentGroup = new TradeGroup();
                        currentGroup.setPortfolio(SymbolGroupManager.getInstance().getGroupById(groupid));
                        currentGroup.setSymbol(symbol);
                        groupBuffer.put(new Integer(groupid), currentGroup);
                    }
                }


                Date date = cursor.getDate("date");
                int type = cursor.getInt("type");
                String quantity = cursor.getString("quantity");
                String price = cursor.getString("price");
                String commission = cursor.getString("commission");
                int tradeid = cursor.getInt("tradeid");
                Trade trade = new Trade();
                trade.setSymbol(symbol);
                trade.setPrice(price);
                trade.setQuantity(quantity);
                trade.setCommission(commission);
                trade.setDate(date);
                trade.setType(TradeType.values()[type]);
                trade.setSymbol(symbol);
                trade.setGroup(currentGroup.getPortfolio());
                trade.setTradeId(tradeid);
                // Trades are appended in row order and not sorted here, so the query's date
                // ordering is what rebuildPositions replays.
                currentGroup.getTrades().add(trade);
                currentSymbol = symbol;
            }
            // The last symbol has no following row to trigger its flush, so it is finished here.
            if (currentSymbol!=null) {
                for (Object group : groupBuffer.values()) {
                    ((TradeGroup) group).rebuildPositions();
                }
                currentSymbol.setBarMap(groupBuffer);
            }
            for (Object sym : symbolsWithoutTrades.values()) {
                ((Symbol)sym).setBarMap(new HashMap());
            }
            cursor.close();


        }
        // Posted once per load, after the lock is released, even when no rows were read.
        EventBus.getInstance().post("TradesChangedNotification", Trade.class, null);
    }

}
