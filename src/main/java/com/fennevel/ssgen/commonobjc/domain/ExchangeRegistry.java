/*
 * Keeps a fixed, in-memory catalogue of exchanges, built once in the constructor as four named
 * SymbolList groups plus a lookup map keyed by each SymbolInfo's lower-cased symbol. Callers reach
 * it through the lazily created shared instance. They pick a group by index for display and
 * resolve single entries through the map. The last chosen exchange is cached in a field and
 * written to the ssProperties table under StyleProvider's database lock, and loading reads the
 * table only while that cached value is null.
 */
package com.fennevel.ssgen.commonobjc.domain;

import com.fennevel.ssgen.commonobjc.utils.database.CursorReader;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class ExchangeRegistry {
    private static ExchangeRegistry instance;
    /**
     * Value of the name column in ssProperties under which the last selected exchange is written
     * and looked up.
     */
    private static final Object lastSelectedExchangeKey = "lastSelectedExchange";
    private List<SymbolList> exchangeGroups;
    /**
     * Holds every entry of every group under its lower-cased symbol, so lookups through
     * getExchangeByName ignore case.
     */
    private HashMap<String, SymbolInfo> exchangesByName;
    /**
     * Null until saved or set; while null, loadLastSelectedExchange reads the database instead.
     */
    private String lastSelectedExchange;

    public ExchangeRegistry() {
    SymbolList specials = createSpecialPurposeGroup();
    SymbolList americas = createAmericasGroup();
    SymbolList europe = createEuropeMiddleEastGroup();
    SymbolList asia = createAsiaOceaniaGroup();

    // Capacity 50 leaves room for the 43 entries the four groups add (1 + 9 + 21 + 12).
    setExchangesByName(new HashMap<String, SymbolInfo>(50));

    // Groups are registered in this order, so when two entries share a lower-cased symbol the one
    // registered later replaces the earlier in the map.
    registerGroup(specials);
    registerGroup(americas);
    registerGroup(europe);
    registerGroup(asia);

    // The list order fixes the indexes getExchangeGroup accepts: 0 special purpose, 1 Americas, 2
    // Europe/Middle East, 3 Asia/Oceania; Arrays.asList gives a fixed-size list.
    setExchangeGroups(Arrays.asList(specials, americas, europe, asia));
}
    public void registerGroup(SymbolList group) {
    for (int index = 0; index < group.getCount(); index++) {
        SymbolInfo info = group.getSymbol(index);
        getExchangesByName().put(info.getSymbol().toLowerCase(), info);
    }
}
    public SymbolList createSpecialPurposeGroup() {
    SymbolList list = SymbolList.create("Special Purpose Types");
    list.addSymbol(SymbolInfo.create("Market Index", "^"));
    return list;
}
    public SymbolList createAmericasGroup() {
    SymbolList group = SymbolList.create("Americas");
    group.addSymbol(SymbolInfo.create("NYSE - NASDAQ - AMEX", ""));
    group.addSymbol(SymbolInfo.create("OTC BB", "ob"));
    group.addSymbol(SymbolInfo.create("Pink Sheets", "pk"));
    group.addSymbol(SymbolInfo.create("TSX", "to"));
    group.addSymbol(SymbolInfo.create("TSX Venture", "v"));
    group.addSymbol(SymbolInfo.create("CSE", "cn"));
    group.addSymbol(SymbolInfo.create("Mexico", "mx"));
    group.addSymbol(SymbolInfo.create("Argentina", "ba"));
    group.addSymbol(SymbolInfo.create("Brazil", "sa"));
    return group;
}
    public SymbolList createEuropeMiddleEastGroup() {
    SymbolList group = SymbolList.create("Europe/Middle East");
    group.addSymbol(SymbolInfo.create("London", "l"));
    group.addSymbol(SymbolInfo.create("Madrid", "mc"));
    group.addSymbol(SymbolInfo.create("Copenhagen", "co"));
    group.addSymbol(SymbolInfo.create("Paris", "pa"));
    group.addSymbol(SymbolInfo.create("XETRA", "de"));
    group.addSymbol(SymbolInfo.create("Börse Berlin-Bremen", "be"));
    group.addSymbol(SymbolInfo.create("Börse Frankfurt", "f"));
    group.addSymbol(SymbolInfo.create("Börse Düsseldorf", "du"));
    group.addSymbol(SymbolInfo.create("Börse Hamburg", "hm"));
    group.addSymbol(SymbolInfo.create("Börse Hanover", "ha"));
    group.addSymbol(SymbolInfo.create("Börse München", "mu"));
    group.addSymbol(SymbolInfo.create("Börse Stuttgart", "sg"));
    group.addSymbol(SymbolInfo.create("Milan", "mi"));
    group.addSymbol(SymbolInfo.create("Amsterdam", "as"));
    group.addSymbol(SymbolInfo.create("Oslo", "ol"));
    group.addSymbol(SymbolInfo.create("MCE", "mc"));
    group.addSymbol(SymbolInfo.create("Stockholm", "st"));
    group.addSymbol(SymbolInfo.create("Swiss", "sw"));
    group.addSymbol(SymbolInfo.create("Virt-X", "vx"));
    group.addSymbol(SymbolInfo.create("Tel Aviv", "ta"));
    group.addSymbol(SymbolInfo.create("Vienna", "vi"));
    return group;
}
    public SymbolList createAsiaOceaniaGroup() {
    SymbolList group = SymbolList.create("Asia/Oceania");
    group.addSymbol(SymbolInfo.create("Tokyo", "jp"));
    group.addSymbol(SymbolInfo.create("Hong Kong", "hk"));
    group.addSymbol(SymbolInfo.create("Jakarta", "jk"));
    group.addSymbol(SymbolInfo.create("Kuala Lumpur", "kl"));
    group.addSymbol(SymbolInfo.create("Bombay", "bo"));
    group.addSymbol(SymbolInfo.create("India NSE", "ns"));
    group.addSymbol(SymbolInfo.create("Shanghai", "ss"));
    group.addSymbol(SymbolInfo.create("Shenzhen", "sz"));
    group.addSymbol(SymbolInfo.create("Singapore", "si"));
    group.addSymbol(SymbolInfo.create("Taiwan", "tw"));
    group.addSymbol(SymbolInfo.create("Australia", "ax"));
    group.addSymbol(SymbolInfo.create("New Zealand", "nz"));
    return group;
}
    /**
     * Caches the name first, so later loads in this process return it without touching the
     * database, then inserts a name/value row into ssProperties under the lock and returns the
     * result of that insert.
     */
    public boolean saveLastSelectedExchange(String exchangeName) {
    boolean retVal = false;
    setLastSelectedExchange(exchangeName);
    synchronized (StyleProvider.getDbLock()) {
        retVal = StyleProvider.getDb().execute("insert into ssProperties (name,value) VALUES (?,?)", ExchangeRegistry.lastSelectedExchangeKey, getLastSelectedExchange());
    }
    return retVal;
}
    /**
     * Uses the cached name if set, otherwise the value column of the first ssProperties row found
     * for the key; with no name from either place it looks up the empty name, and a name absent
     * from the map yields null.
     */
    public SymbolInfo loadLastSelectedExchange() {
    String exchangeName = getLastSelectedExchange();
    if (exchangeName == null) {
        synchronized (StyleProvider.getDbLock()) {
            CursorReader c = StyleProvider.getDb().query("select value from ssProperties where name=?", new Object[]{ExchangeRegistry.lastSelectedExchangeKey});
            if (c.next()) {
                // The value read here is not stored in the field, so every call queries again
                // until the cache is filled by saveLastSelectedExchange or
                // setLastSelectedExchange.
                exchangeName = c.getString("value");
            }
            c.close();
        }
    }
    return exchangeName == null
            ? getExchangeByName("")
            : getExchangeByName(exchangeName);
}
    /**
     * An index outside 0 to 3 throws IndexOutOfBoundsException.
     */
    public SymbolList getExchangeGroup(int index) {
    return getExchangeGroups().get(index);
}
    /**
     * Lower-cases the argument to match the map keys, so a null name throws NullPointerException
     * and an unknown name gives null.
     */
    public SymbolInfo getExchangeByName(String name) {
    return getExchangesByName().get(name.toLowerCase());
}
    /**
     * The null check and creation sit inside a lock on the class, so concurrent first calls build
     * only one instance.
     */
    public static ExchangeRegistry getInstance() {
    synchronized (ExchangeRegistry.class) {
        if (instance == null) {
            instance = new ExchangeRegistry();
        }
    }
    return instance;
}
    public List<SymbolList> getExchangeGroups() {
        return exchangeGroups;
    }

    public void setExchangeGroups(List<SymbolList> exchangeGroups) {
        this.exchangeGroups = exchangeGroups;
    }

    public HashMap<String, SymbolInfo> getExchangesByName() {
        return exchangesByName;
    }

    public void setExchangesByName(HashMap<String, SymbolInfo> exchangesByName) {
        this.exchangesByName = exchangesByName;
    }

    public String getLastSelectedExchange() {
        return this.lastSelectedExchange;
    }

    public void setLastSelectedExchange(String lastSelectedExchange) {
        this.lastSelectedExchange = lastSelectedExchange;
    }
}
