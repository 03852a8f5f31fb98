/*
 * Holds the trades one portfolio has in one symbol and turns them into a long and a short
 * SymbolPosition, with display text and colors for them. rebuildPositions replays the trade list
 * into fresh positions: buys and sells go long, and every other type goes short. addTrade keeps
 * that list sorted. The text and color getters combine both sides at the symbol's current price,
 * so they reflect the trades only after rebuildPositions has run following the last change.
 * TradeLoader creates and fills these groups when it loads trades.
 */
package com.fennevel.ssgen.commonobjc.domain.trade;

import android.graphics.Color;

import com.fennevel.ssgen.commonobjc.domain.AppProperties;
import com.fennevel.ssgen.commonobjc.domain.Symbol;
import com.fennevel.ssgen.commonobjc.domain.SymbolGroup;
import com.fennevel.ssgen.commonobjc.quotes.ColorPalette;
import com.fennevel.ssgen.commonobjc.utils.database.CursorReader;
import com.fennevel.ssgen.commonobjc.utils.database.DatabaseWrapper;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

public class TradeGroup
{
    private ArrayList trades;
    private SymbolPosition longPosition;
    private SymbolPosition shortPosition;
    private SymbolGroup portfolio;
    private Symbol symbol;
    private DecimalFormat moneyFormat;
    private DecimalFormat wholeFormat;

    public TradeGroup()
    {
        super();
        // Starts with empty positions that have no symbol; rebuildPositions replaces both and sets
        // their symbol.
        shortPosition = new DefaultSymbolPosition();
        longPosition = new SymbolPosition();
        setTrades(new ArrayList<Trade>());
    }

    public String getUnrealizedPnlText()
    {
        // Unrealized gain of both sides, as a percent of the cost of their remaining quantity.
        double unrealized = getShortPosition().getTotalUnrealizedGainAt(getSymbol().getPrice()) + getLongPosition().getTotalUnrealizedGainAt(getSymbol().getPrice());
        double totalUnrealizedPercent = unrealized / (getLongPosition().getTotalCostAt(getSymbol().getPrice())+ getShortPosition().getTotalCostAt(getSymbol().getPrice())) * 100;
        String text = formatAmountAndPercent(unrealized, totalUnrealizedPercent);
        return text;
    }

    public String getTotalPnlText()
    {
        // Realized gain of both sides over their cost basis. With no lots the division gives NaN,
        // but the zero amount makes formatAmountAndPercent return "-".
        double total =  getLongPosition().getTotalGain() + getShortPosition().getTotalGain();
        double totalGainPercent = total / (getLongPosition().getTotalCostBasis() + getShortPosition().getTotalCostBasis()) * 100;
        String text = formatAmountAndPercent(total, totalGainPercent);
        return text;
    }

    public String getTotalCostText()
    {
        // getTotalCost returns realized plus unrealized gain at the current price. The percent
        // divides it by the remaining cost plus the cost basis of both sides.
        double totalCost = getTotalCost();
        double totalProtect = totalCost/
                ( getLongPosition().getTotalCostAt(getSymbol().getPrice())+getLongPosition().getTotalCostBasis()
                        + getShortPosition().getTotalCostAt(getSymbol().getPrice())+getShortPosition().getTotalCostBasis() ) * 100;
        String text = formatAmountAndPercent(totalCost, totalProtect);
        return text;
    }

    public String formatAmountAndPercent(double amount, double percent)
    {
        DecimalFormat percentFormatter = new DecimalFormat();
        // A percent above 10 in magnitude drops its decimals, but the amount drops decimals only
        // when the percent exceeds 1000. Amount 250.5 with percent 12.6 gives "+250.5 (13%)".
        percentFormatter.setMaximumFractionDigits(Math.abs(percent)>10?0:2);

        DecimalFormat amountFormatter = new DecimalFormat();
        amountFormatter.setMaximumFractionDigits(Math.abs(percent) > 1000 ? 0 : 2);
        amountFormatter.getDecimalFormatSymbols().setGroupingSeparator(',');

        String totalProtectStr = amountFormatter.format(new Double(amount)),
                totalCostStr = percentFormatter.format(new Double(percent));
        // A plus sign is added only for positive amounts; negative ones carry the formatter's
        // minus. A zero amount returns "-" whatever the percent.
        String text = String.format("%s%s (%s%%)", amount == 0 ? "" : amount > 0 ? "+" : "",
                totalProtectStr,
                totalCostStr);
        return amount == 0 ? "-" : text;
    }

    public int getColorForValue(double value)
    {
        // Zero maps to dark gray, positive to the palette's green, and anything else, NaN
        // included, to red.
        int color = (value == 0 ? Color.DKGRAY :
                value > 0 ? ColorPalette.getGreen() : ColorPalette.getRed());
        return color;
    }

    public int getCostColor()
    {
        int color = getColorForValue(getTotalCost());
        return color;
    }

    public int getDayChangeColor()
    {
        int color;
        // Black marks a group with nothing open on either side, which sets it apart from the gray
        // of a zero gain.
        if (getLongPosition().getOpenLots().size() == 0 && getShortPosition().getOpenLots().size() == 0)
            color = Color.BLACK;
        else color = getColorForValue(
                getLongPosition().getTotalDayGain() + getShortPosition().getTotalDayGain());
        return color;
    }

    public int getUnrealizedColor()
    {
        return getColorForValue(getLongPosition().getTotalUnrealizedGainAt(getSymbol().getPrice()) + getShortPosition().getTotalUnrealizedGainAt(getSymbol().getPrice()));
    }

    public int getTotalGainColor()
    {
        return getColorForValue(getLongPosition().getTotalGain() + getShortPosition().getTotalGain());
    }

    public String getPositionSummary()
    {
        String summary;
        if(getShortPosition().getLots().size()==0 && getLongPosition().getLots().size()==0)summary = "-";
        else summary = String.format("%s%s%s",
                (getLongPosition().getTotalQuantity() > 0 ?
                        String.format("L %s@%s", formatWhole(getLongPosition().getTotalQuantity()), formatWhole(getLongPosition().getAverageCostAt(getSymbol().getPrice()))) : ""),
                (getShortPosition().getTotalQuantity() > 0.0 && getLongPosition().getTotalQuantity() > 0 ? " " : ""),
                (getShortPosition().getTotalQuantity() > 0 ?
                        String.format("Sh %s@%s", formatWhole(getShortPosition().getTotalQuantity()), formatWhole(getShortPosition().getAverageCostAt(getSymbol().getPrice())))
                                : ""));
        return summary;
    }

    public String getPositionSummaryVerbose()
    {
        String summary;
        // Follows the same rules as getPositionSummary, with full words for the two sides.
        if(getShortPosition().getLots().size()==0 && getLongPosition().getLots().size()==0)summary = "-";
        else summary = String.format("%s%s%s",
                (getLongPosition().getTotalQuantity() > 0 ?
                        String.format("Long %s@%s", formatWhole(getLongPosition().getTotalQuantity()), formatWhole(getLongPosition().getAverageCostAt(getSymbol().getPrice()))) : ""),
                (getShortPosition().getTotalQuantity() > 0.0 && getLongPosition().getTotalQuantity() > 0 ? " " : ""),
                (getShortPosition().getTotalQuantity() > 0 ?
                        String.format("Short %s@%s", formatWhole(getShortPosition().getTotalQuantity()), formatWhole(getShortPosition().getAverageCostAt(getSymbol().getPrice())))
                        : ""));
        return summary;
    }

    public String formatWhole(double value)
    {
        // The formatter is cached per group, and its fraction digits are reset on each call
        // because the limit depends on the value. 1234.7 shows with no decimals, while 12.5 keeps
        // its decimal.
        if (wholeFormat == null)
        {
            wholeFormat = new DecimalFormat("#,###");
        }
        wholeFormat.setMaximumFractionDigits(Math.abs(value)>1000?0:2);
        return wholeFormat.format(new Double(value));
    }

    public String formatSigned(double value)
    {
        if (moneyFormat == null)
        {
            // Created on first use and reused. The plus sign is added only for positive values.
            moneyFormat = new DecimalFormat();
        }
        moneyFormat.setMaximumFractionDigits(Math.abs(value)>1000?0:2);
        moneyFormat.getDecimalFormatSymbols().setGroupingSeparator(',');
        return String.format("%s%s", value > 0 ? "+" : "", moneyFormat.format(new Double(value)));
    }

    public String getDayChangeText()
    {
        // "-" when no lot is open on either side; otherwise the combined day gain of both sides,
        // signed.
        return (getLongPosition().getOpenLots().size() == 0 && getShortPosition().getOpenLots().size() == 0
                ? "-"
                : formatSigned(getLongPosition().getTotalDayGain() + getShortPosition().getTotalDayGain()));
    }

    public String formatNumber(double value)
    {
        // Builds a new formatter on each call, unlike formatWhole, with the same digit rule.
        DecimalFormat df = new DecimalFormat("#,###");
        df.setMaximumFractionDigits(Math.abs(value)>1000?0:2);
        String str = df.format(new Double(value));
        return str;
    }

    public String getMarketValueText()
    {
        String str = formatNumber(getMarketValue());

        return str;
    }

    public String getQuantityText()
    {
        // Formats the remaining cost of both sides at the current price, not a share count.
        return formatNumber(getLongPosition().getTotalCostAt(getSymbol().getPrice()) + getShortPosition().getTotalCostAt(getSymbol().getPrice()));
    }

    public double getTotalCost()
    {
        return getLongPosition().getTotalGainAt(getSymbol().getPrice()) + getShortPosition().getTotalGainAt(getSymbol().getPrice());
    }

    public double getMarketValue()
    {
        // Remaining quantity times the current price on both sides, so short lots also count at
        // the current price here.
        return getLongPosition().getTotalValueAt(getSymbol().getPrice()) + getShortPosition().getTotalValueAt(getSymbol().getPrice());
    }


    /**
     * Replays all trades into fresh long and short positions.
     * Returns the first error message, or null.
     */
    public String rebuildPositions()
    {
        setLongPosition(new SymbolPosition());
        setShortPosition(new DefaultSymbolPosition());
        getLongPosition().setSymbol(getSymbol());
        getShortPosition().setSymbol(getSymbol());
        String error = null;
        for (Trade trade : getTrades())
        {
            // Trades are applied in list order, so the list must be sorted for first-in, first-out
            // matching. The first error stops the replay and leaves the positions partly built.
            error = (trade.getType() == TradeType.TradeBuy || trade.getType() == TradeType.TradeSell)
                    ? getLongPosition().applyTrade(trade) : getShortPosition().applyTrade(trade);
            if (error != null) return error;
        }

        return error;
    }

    public void sortTrades()
    {
        // By date, then by trade type.
        Collections.sort(trades, new Comparator()
        {
            @Override
            public int compare(Object o1, Object o2)
            {
                return compareTrades((Trade) o1, (Trade) o2);
            }

            public int compareTrades(Trade a, Trade b) {
                // Ties on date fall back to TradeType's declaration order, which decides whether
                // an opening or a closing trade of the same day is replayed first.
                // Collections.sort is stable, so trades equal on both keep their list order.
                int dateComparison = a.getDate().compareTo(b.getDate());
                if(dateComparison == 0) {
                    return new Integer(a.getType().ordinal()).compareTo(new Integer(b.getType().ordinal()));
                }
                return dateComparison;
            }
        });
    }

    public void removeTrade(Trade trade)
    {
        // Deletes the stored trade and drops it from the list. Positions stay as they were until
        // rebuildPositions runs.
        trade.delete();
        getTrades().remove(trade);
    }

    public void addTrade(Trade trade)
    {
        // Symbol and portfolio are set before insert, and the list is then re-sorted so a later
        // rebuild sees date order.
        trade.setSymbol(getSymbol());
        trade.setGroup(getPortfolio());
        trade.insert();
        getTrades().add(trade);
        sortTrades();
    }

    public static void loadForSymbol(final Symbol symbol)
    {
        // Loads only this symbol's trades. loadGroupedTrades hands the symbol its group map keyed
        // by portfolio id through setBarMap, or an empty map when it has no trades.
        ArrayList<Symbol> symbols = new ArrayList<Symbol>(Arrays.asList(symbol));
        TradeLoader.getInstance().loadGroupedTrades(symbols, new TradeQuery() {
            @Override
            public CursorReader runQuery(DatabaseWrapper db) {
                // The SQL comes from the loadSymbolTradesByGroups.sql property, with the default
                // text as fallback. It must return the columns loadGroupedTrades reads, ordered by
                // date within each group.
                CursorReader cursor = db.query(AppProperties.getString("loadSymbolTradesByGroups.sql", "select symbolid,tradeid,groupid,date,type,quantity,price,commission from trade where symbolid=? order by groupid, date"), new Object[]{new Integer(symbol.getId())});
                return cursor;
            }
        });

    }

    public SymbolGroup getPortfolio()
    {
        return portfolio;
    }

    public void setPortfolio(SymbolGroup portfolio)
    {
        this.portfolio = portfolio;
    }

    public Symbol getSymbol()
    {
        return symbol;
    }

    public void setSymbol(Symbol symbol)
    {
        this.symbol = symbol;
    }

    public boolean hasPositions()
    {
        return hasLongPositions() || hasShortPositions();

    }


    public boolean hasLongPositions()
    {
        return (getLongPosition().getOpenLots().size() > 0);
    }

    public boolean hasShortPositions()
    {
        return (getShortPosition().getOpenLots().size() > 0);
    }

    public ArrayList<Trade> getTrades()
    {
        return trades;
    }

    public void setTrades(ArrayList<Trade> trades)
    {
        this.trades = trades;
    }

    public SymbolPosition getShortPosition()
    {
        return shortPosition;
    }

    public void setShortPosition(SymbolPosition shortPosition)
    {
        this.shortPosition = shortPosition;
    }

    public SymbolPosition getLongPosition()
    {
        return longPosition;
    }

    public void setLongPosition(SymbolPosition longPosition)
    {
        this.longPosition = longPosition;
    }

}
