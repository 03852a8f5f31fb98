/*
 * Represents one buy, sell, short or cover trade of a symbol within a symbol group, with quantity,
 * price and commission kept as text. fromMap and toMap convert to and from a map keyed groupid,
 * symbol, date, type, quantity, price and commission, and toJSONString serialises that map. insert
 * and delete persist the row through the shared database while holding StyleProvider's lock.
 * Split-adjusted price and quantity are computed from the symbol's split history on first request
 * and then cached. describe and shortDescription build display text that flags any split factor
 * other than 1.
 */
package com.fennevel.ssgen.commonobjc.domain.trade;

import org.json.simple.JSONAware;
import org.json.simple.JSONValue;

import com.fennevel.ssgen.DateUtils;
import com.fennevel.ssgen.NumberUtils;
import com.fennevel.ssgen.commonobjc.domain.Symbol;
import com.fennevel.ssgen.commonobjc.domain.StyleProvider;
import com.fennevel.ssgen.commonobjc.domain.SymbolGroup;
import com.fennevel.ssgen.commonobjc.domain.SymbolGroupManager;
import com.fennevel.ssgen.commonobjc.domain.SymbolRepository;
import com.fennevel.ssgen.commonobjc.domain.splits.SplitHistory;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class Trade implements JSONAware {
    private SymbolGroup group;
    private int tradeId;
    private String price;
    private Symbol symbol;
    private Number adjustedQuantity;
    private String quantity;
    private String commission;
    private TradeType type;
    private Date date;
    private Number adjustedPrice;

    /**
     * Rebuilds the trade from a map of the form toJSONString produces. The group is resolved by
     * numeric id and the symbol by name through their shared registries, and tradeId is left
     * untouched.
     */
    @SuppressWarnings("unchecked")
    public void fromMap(Map map) {
        setGroup(SymbolGroupManager.getInstance().getGroupById(NumberUtils.toInt((Number) map.get("groupid"))));
        setSymbol(SymbolRepository.getInstance().getSymbolByName((String) map.get("symbol")));
        setQuantity((String) map.get("quantity"));
        setPrice((String) map.get("price"));
        setCommission((String) map.get("commission"));
        // The date arrives as seconds, possibly fractional, matching what toMap writes.
        setDate(DateUtils.fromSeconds(NumberUtils.toDouble((Number) map.get("date"))));
        // The type is stored as its enum ordinal, so an index outside 0 to 3 throws, and
        // reordering TradeType's constants would change the meaning of stored values.
        setType(TradeType.values()[NumberUtils.toInt((Number) map.get("type"))]);
    }

    public Object toMap() {
        Map retval = new HashMap();
        // The keys written here must match what fromMap reads. tradeId is not written, so it does
        // not survive a round trip through the map.
        retval.put("groupid", new Integer(this.getGroup().getGroupId()));
        retval.put("symbol", this.getSymbol().getSymbolName());
        // This map holds seconds, while insert stores milliseconds.
        retval.put("date", new Double(DateUtils.toSeconds(this.getDate())));
        retval.put("type", new Integer(this.getType().ordinal()));
        retval.put("quantity", this.getQuantity());
        retval.put("price", this.getPrice());
        retval.put("commission", this.getCommission());
        return retval;
    }

    @Override
    public String toJSONString() {
        return JSONValue.toJSONString(toMap());
    }

    /**
     * Returns null for a null or unlisted type, unlike TradeType.label, which returns an empty
     * string.
     */
    public static String labelFor(TradeType tt) {
        String label = null;
        if (tt == TradeType.TradeBuy) {
            label = "Buy";
        }else if (tt == TradeType.TradeSell) {
            label = "Sell";
        } else if (tt == TradeType.TradeShort) {
            label = "Short";
        } else if (tt == TradeType.TradeCover) {
            label = "Cover";
        }
        return label;
    }

    /**
     * Uses the same mapping with abbreviated labels; Short becomes Sh so it stays distinct from
     * Sell's S.
     */
    public static String shortLabelFor(TradeType tt) {
        String label = null;
        if (tt == TradeType.TradeBuy) {
            label = "B";
        }else if (tt == TradeType.TradeSell) {
            label = "S";
        } else if (tt == TradeType.TradeShort) {
            label = "Sh";
        } else if (tt == TradeType.TradeCover) {
            label = "C";
        }
        return label;
    }

    public String describe() {
        // No locale is passed, so month abbreviations follow the device's default locale.
        SimpleDateFormat sdf = new SimpleDateFormat();
        sdf.applyPattern("dMMMyyyy");
        // Formatting in the quote source's time zone makes the printed day the quote source's day
        // rather than the device's.
        sdf.setTimeZone(getSymbol().getQuoteSource().getTimeZone());
        String label = labelFor(getType());
        String retval;
        double factor = getSymbol().getSplits().getFactor(getDate());
        String split = factor != 1 ? String.format(" (Split %.1fx)", factor) : "";
        retval = String.format("%s %s@%s %s%s",
                label, getQuantity(),
                getPrice(), sdf.format(getDate()), split);
        return retval;
    }

    @Override
    public String toString() {
        return describe();
    }

    /**
     * Builds the same text as describe but with the abbreviated label and no date, so it needs no
     * date format or time zone.
     */
    public String shortDescription() {
        String label = shortLabelFor(getType());
        String retval;
        double factor = getSymbol().getSplits().getFactor(getDate());
        String split = factor != 1 ? String.format(" (Split %.1fx)", factor) : "";

        retval = String.format("%s %s@%s%s", label,
                getQuantity(), getPrice(), split);
        return retval;
    }

    /**
     * The quantity is parsed from text, reduced, and written back through Double.toString; for
     * quantity "100" and reduction 30, the copy holds "70.0".
     */
    public Trade withReducedQuantity(double reduction) {
        return copyWithQuantity(NumberUtils.toDouble(getQuantity())-reduction);
    }

    /**
     * The copy shares the symbol, group and date references. It gets tradeId 0 and no cached
     * adjusted values, so its adjusted price and quantity are recomputed, and it needs insert to
     * get a row id.
     */
    public Trade copyWithQuantity(double quantity) {
        Trade newTrade = new Trade();
        newTrade.setSymbol(this.getSymbol());
        newTrade.setQuantity(new Double(quantity).toString());
        newTrade.setDate(this.getDate());
        newTrade.setPrice(this.getPrice());
        newTrade.setType(this.getType());
        newTrade.setCommission(this.getCommission());
        newTrade.setGroup(this.getGroup());
        return newTrade;
    }

    public String getTypeLabel() {
        return getType().label();
    }

    public String getOppositeTypeLabel() {
        return getType().oppositeLabel();
    }

    /**
     * Deletes by tradeId, so it only affects a row once tradeId has been set by insert or by the
     * caller.
     */
    public void delete() {
        synchronized (StyleProvider.getDbLock()) {
            StyleProvider.getDb()
                    .execute("DELETE FROM trade WHERE tradeid =?", new Integer(getTradeId()));
        }
    }

    /**
     * Unlike toMap, the row stores the symbol by id and the date in milliseconds. The id that the
     * insert returns becomes this trade's tradeId.
     */
    public void insert() {
        synchronized (StyleProvider.getDbLock()) {
            setTradeId((int) StyleProvider.getDb().insert(
                    "INSERT INTO trade (groupid,symbolid,date,type,quantity," +
                            "price,commission) VALUES (?,?,?,?,?,?,?)",
                    new Integer(getGroup().getGroupId()),
                    new Integer(getSymbol().getId()),
                    DateUtils.toMillis(getDate()),
                    new Integer(getType().ordinal()),
                    getQuantity(), getPrice(), getCommission()));
        }
    }

    /**
     * Computed once from the split history's unadjust for the trade date and parsed price, then
     * cached. Changing the price or date later does not refresh it unless setAdjustedPrice(null)
     * is called first.
     */
    public Number getAdjustedPrice() {
        if (adjustedPrice == null) {
            setAdjustedPrice(new Double(getSymbol().getSplits().unadjust(getDate(), NumberUtils.toDouble(getPrice()))));
        }
        return adjustedPrice;
    }

    public Number getAdjustedQuantity() {
        // Cached the same way as the adjusted price, but using adjust rather than unadjust.
        if (adjustedQuantity == null) {
            SplitHistory sh = getSymbol().getSplits();
            setAdjustedQuantity(new Double(sh.adjust(getDate(),
                    NumberUtils.toDouble(getQuantity()))));
        }
        return adjustedQuantity;
    }

    public SymbolGroup getGroup() {
        return group;
    }

    public void setGroup(SymbolGroup group) {
        this.group = group;
    }

    public int getTradeId() {
        return tradeId;
    }

    public void setTradeId(int tradeId) {
        this.tradeId = tradeId;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public Symbol getSymbol() {
        return symbol;
    }

    public void setSymbol(Symbol symbol) {
        this.symbol = symbol;
    }

    public void setAdjustedQuantity(Number adjustedQuantity) {
        this.adjustedQuantity = adjustedQuantity;
    }

    public String getQuantity() {
        return quantity;
    }

    public void setQuantity(String quantity) {
        this.quantity = quantity;
    }

    public String getCommission() {
        // Commission text "NaN" is replaced by "0" both here and in the setter, so callers never
        // see it.
        return commission.equals("NaN") ? "0" : commission;
    }

    public void setCommission(String commission) {
        this.commission = commission.equals("NaN") ? "0" : commission;
    }

    public TradeType getType() {
        return type;
    }

    public void setType(TradeType type) {
        this.type = type;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setAdjustedPrice(Number adjustedPrice) {
        this.adjustedPrice = adjustedPrice;
    }
}
