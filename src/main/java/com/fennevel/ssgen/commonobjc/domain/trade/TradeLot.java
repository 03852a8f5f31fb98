/*
 * A lot opened by one trade and reduced by closing trades. The opening trade sets the quantity,
 * price and commission, and trades holds the closing parts. addTrade takes a closing trade up to
 * the quantity left and hands back any excess, which SymbolPosition passes on to the next lot. The
 * gain figures are computed on demand from these two, and ShortTradeLot overrides the valuation
 * for shorts.
 */
package com.fennevel.ssgen.commonobjc.domain.trade;

import com.fennevel.ssgen.NumberUtils;
import com.fennevel.ssgen.commonobjc.domain.Symbol;

import java.util.ArrayList;

public class TradeLot
{
    private ArrayList<Trade> trades;
    private Trade openingTrade;
    private Symbol security;

    public TradeLot()
    {
        super();
        setTrades(new ArrayList<Trade>());
    }

    public Trade addTrade(Trade trade)
    {
        Trade remainder = null;
        double quantityLeft = getRemainingQuantity();
        // A trade larger than what is left in the lot is split; the excess is handed back.
        if(NumberUtils.toDouble(trade.getAdjustedQuantity()) > quantityLeft)
        {
            Trade closingPart = trade.copyWithQuantity(quantityLeft);
            remainder = trade.withReducedQuantity(quantityLeft);
            trade = closingPart;
        }
        getTrades().add(trade);
        return remainder;
    }

    public double getRemainingQuantity()
    {
        return NumberUtils.toDouble(getOpeningTrade().getAdjustedQuantity()) - getClosedQuantity();
    }

    public double getClosedQuantity()
    {
        double sum = 0;
        for(Trade trade : getTrades())
        {
            sum = sum + NumberUtils.toDouble(trade.getAdjustedQuantity());
        }
        return sum;
    }

    public boolean isOpen()
    {
        // Compares exactly with zero. SymbolPosition closes a lot once this turns false.
        return (getRemainingQuantity() != 0);
    }

    public double getGain()
    {
        return getProceeds() - getCostBasis();
    }

    public double getUnrealizedGain(double price)
    {
        return getMarketValue(price) - getCostAt(price);
    }

    public double getTotalGain(double price)
    {
        return getGain() + getUnrealizedGain(price);
    }

    public double getDayGain()
    {
        // Equals remaining quantity times the day's change: 60 shares and a change of 0.25 give
        // 15.
        return (getRemainingQuantity() != 0
                ? getMarketValue(getSecurity().getPrice()) - getMarketValue(getSecurity().getPrice()-getSecurity().getChange())
                        : 0);
    }

    public double getCostBasis()
    {
        double sum = 0;
        for(Trade trade : getTrades())
        {
            sum = sum + NumberUtils.toDouble(trade.getCommission());
        }
        // Buy 100 at 10 with commission 5, then sell 40 with commission 2: the cost basis is 40
        // times 10, plus 2, plus 5 times 0.4, which is 404.
        double closedQuantity = getClosedQuantity();
        // Opening commission prorated over the closed quantity.
        double commission = NumberUtils.toDouble(getOpeningTrade().getCommission())*(closedQuantity/NumberUtils.toDouble(getOpeningTrade().getAdjustedQuantity()));
        return closedQuantity*NumberUtils.toDouble(getOpeningTrade().getAdjustedPrice()) + (sum+commission);
    }

    public double getCostAt(double price)
    {
        // The price argument is not used. The remaining quantity is costed at the opening price
        // plus its share of the opening commission, so the lot above, with 60 left, costs 600 + 3
        // = 603.
        double remainingQuantity = getRemainingQuantity();
        double commission = NumberUtils.toDouble(getOpeningTrade().getCommission())*(remainingQuantity/NumberUtils.toDouble(getOpeningTrade().getAdjustedQuantity()));
        return remainingQuantity*NumberUtils.toDouble(getOpeningTrade().getAdjustedPrice())+commission;
    }

    public double getProceeds()
    {
        double sum = 0;
        for(Trade trade : getTrades())
        {
            sum += NumberUtils.toDouble(trade.getAdjustedPrice())*NumberUtils.toDouble(trade.getAdjustedQuantity());
        }
        return sum;
    }

    public double getMarketValue(double price)
    {
        // With 60 left at a price of 12 this is 720, which makes the unrealized gain 720 - 603 =
        // 117.
        return getRemainingQuantity()*(price);
    }

    public Trade getOpeningTrade()
    {
        return openingTrade;
    }

    public void setOpeningTrade(Trade openingTrade)
    {
        this.openingTrade = openingTrade;
    }

    public Symbol getSecurity()
    {
        return security;
    }

    public void setSecurity(Symbol security)
    {
        this.security = security;
    }

    public ArrayList<Trade> getTrades()
    {
        return trades;
    }

    public void setTrades(ArrayList<Trade> trades)
    {
        this.trades = trades;
    }
}
