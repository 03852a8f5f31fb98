/*
 * Tracks one side of a symbol's position as lots: buys and shorts open lots, and sells and covers
 * fill open lots oldest first. lots keeps every lot in opening order, openLots those still holding
 * quantity, and closedLots those emptied. closeLot moves a lot from openLots to closedLots.
 * Realized and day totals sum all lots, while cost and value at a price sum open lots only.
 */
package com.fennevel.ssgen.commonobjc.domain.trade;

import com.fennevel.ssgen.commonobjc.domain.Symbol;

import java.util.ArrayList;

public class SymbolPosition
{
    private ArrayList lots;
    private Symbol symbol;
    private ArrayList openLots;
    private ArrayList closedLots;

    public SymbolPosition()
    {
        super();
        setOpenLots(new ArrayList());
        setClosedLots(new ArrayList());
        setLots(new ArrayList());
    }

    /**
     * The lot stays in lots, so totals over all lots keep counting its realized figures.
     */
    public void closeLot(TradeLot lot)
    {
        getOpenLots().remove(lot);
        getClosedLots().add(lot);
    }

    public String describeInvalidState(Trade trade)
    {
        return String.format("Invalid State:\n%s without corresponding %s.", trade.getTypeLabel(), trade.getOppositeTypeLabel());
    }

    /**
     * Opens a new lot for buys and shorts; sells and covers close open lots first in, first out.
     * Returns an error message when there is no open lot to close, else null.
     */
    public String applyTrade(Trade trade)
    {
        // A trade of any other type falls through both branches and is accepted with no effect.
        if (trade.getType() == TradeType.TradeBuy || trade.getType() == TradeType.TradeShort)
        {
            TradeLot lot;
            if (trade.getType() == TradeType.TradeShort)
            {
                lot = new ShortTradeLot();
            }
            else
            {
                lot = new TradeLot();
            }
            lot.setSecurity(getSymbol());
            lot.setOpeningTrade(trade);

            getOpenLots().add(lot);
            getLots().add(lot);
        }
        else if (trade.getType() == TradeType.TradeSell || trade.getType() == TradeType.TradeCover)
        {
            TradeLot lot;
            if (getOpenLots().size() > 0)
            {
                lot = (TradeLot) getOpenLots().get(0);
            }
            else
            {
                lot = null;
            }

            if (lot == null) return describeInvalidState(trade);
            // addTrade returns the part that did not fit. While there is such a part, the current
            // lot is full, so it is closed and the rest goes to the next open lot. With lots of 60
            // and 50 open, a sell of 80 fills and closes the first lot and puts the rest into the
            // second, which stays open.
            Trade leftOver = lot.addTrade(trade);
            while (leftOver != null)
            {
                closeLot(lot);
                if (getOpenLots().size() > 0)
                {
                    lot = (TradeLot) getOpenLots().get(0);
                }
                else
                {
                    lot = null;
                }

                // Running out of lots midway returns the error, but lots already filled stay
                // closed and keep their parts of the trade.
                if (lot == null) return describeInvalidState(trade);
                leftOver = lot.addTrade(leftOver);
            }

            // An exactly filled lot returns no leftover, so it is closed here rather than inside
            // the loop.
            if (!lot.isOpen())
            {
                closeLot(lot);
            }
        }
        return null;
    }

    public double getTotalQuantity()
    {
        double sum = 0;
        for (TradeLot lot : getLots())
        {
            sum += lot.getRemainingQuantity();
        }
        return sum;
    }

    public double getTotalCostBasis()
    {
        double sum = 0;
        for (TradeLot lot : getLots())
        {
            sum += lot.getCostBasis();
        }
        return sum;
    }

    public double getTotalCostAt(double price)
    {
        double sum = 0;
        for (TradeLot lot : getOpenLots())
        {
            sum += lot.getCostAt(price);
        }
        return sum;
    }

    public double getTotalValueAt(double price)
    {
        double sum = 0;
        // Uses remaining quantity times price directly rather than the lot's getMarketValue, so
        // short lots are valued at the given price here.
        for (TradeLot lot : getOpenLots())
        {
            sum += lot.getRemainingQuantity() * price;
        }
        return sum;
    }

    public double getTotalDayGain()
    {
        double sum = 0;
        for (TradeLot lot : getLots())
        {
            sum += lot.getDayGain();
        }
        return sum;
    }

    public double getTotalGainAt(double price)
    {
        double sum = 0;
        for (TradeLot lot : getLots())
        {
            sum += lot.getTotalGain(price);
        }
        return sum;
    }

    public double getAverageCostAt(double price)
    {
        double sumi = 0;
        double sum = 0;
        for (TradeLot lot : getOpenLots())
        {
            sumi += lot.getCostAt(price);
            sum += lot.getRemainingQuantity();
        }
        // With no open lots both sums are 0, and the double division yields NaN.
        return sumi / sum;
    }

    public double getTotalGain()
    {
        double sum = 0;
        for (TradeLot lot : getLots())
        {
            sum += lot.getGain();
        }
        return sum;
    }

    public double getTotalUnrealizedGainAt(double price)
    {
        double sum = 0;
        for (TradeLot lot : getLots())
        {
            sum += lot.getUnrealizedGain(price);
        }
        return sum;
    }


    public ArrayList<TradeLot> getLots()
    {
        return lots;
    }

    public void setLots(ArrayList lots)
    {
        this.lots = lots;
    }

    public Symbol getSymbol()
    {
        return symbol;
    }

    public void setSymbol(Symbol symbol)
    {
        this.symbol = symbol;
    }

    public ArrayList<TradeLot> getOpenLots()
    {
        return openLots;
    }

    public void setOpenLots(ArrayList openLots)
    {
        this.openLots = openLots;
    }

    public ArrayList getClosedLots()
    {
        return closedLots;
    }

    public void setClosedLots(ArrayList closedLots)
    {
        this.closedLots = closedLots;
    }
}
