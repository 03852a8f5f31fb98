/*
 * Lot for a short sale. Proceeds and market value use the opening (short) price, while cost comes
 * from the covering trades or the current price. This way the gain formulas inherited from
 * TradeLot come out positive when the price falls.
 */
package com.fennevel.ssgen.commonobjc.domain.trade;

import com.fennevel.ssgen.NumberUtils;

public class ShortTradeLot extends TradeLot
{
    @Override
    public double getDayGain()
    {
        // Negated because a short loses when the price rises: 100 shares left and a change of
        // +0.50 give -50.
        return getRemainingQuantity() != 0 ? -getRemainingQuantity()*getSecurity().getChange() : 0;
    }

    @Override
    public double getProceeds() {
        return NumberUtils.toDouble(getOpeningTrade().getAdjustedPrice())*getClosedQuantity();
    }

    // Short lots are valued at their opening price.
    @Override
    public double getMarketValue(double price) {
        // The price argument is ignored, while getCostAt charges the current price. For 100 shares
        // shorted at 50 with commission 10, the unrealized gain at 45 is 5000 - (4500 + 10) = 490.
        return NumberUtils.toDouble(getOpeningTrade().getAdjustedPrice())*getRemainingQuantity();
    }

    @Override
    public double getCostBasis() {
        double sum = 0;
        for(Trade trade : getTrades())
        {
            double tradeValue = NumberUtils.toDouble(trade.getAdjustedPrice())*NumberUtils.toDouble(trade.getAdjustedQuantity());
            sum += NumberUtils.toDouble(trade.getCommission()) + tradeValue;
        }

        double closedQuantity = getClosedQuantity();
        double commission = NumberUtils.toDouble(getOpeningTrade().getCommission())*(closedQuantity/NumberUtils.toDouble(getOpeningTrade().getAdjustedQuantity()));
        return commission+sum;
    }

    @Override
    public double getCostAt(double price) {

        double remainingQuantity = getRemainingQuantity();
        double commission = NumberUtils.toDouble(getOpeningTrade().getCommission())*(remainingQuantity/NumberUtils.toDouble(getOpeningTrade().getAdjustedQuantity()));
        return commission+remainingQuantity*(price);


    }
}
