/*
 * Enumerates the four trade kinds and gives each a display name, plus the name of the trade that
 * reverses it.
 */
package com.fennevel.ssgen.commonobjc.domain.trade;

public enum TradeType{
    TradeBuy,
    TradeSell,
    TradeShort,
    TradeCover;

    public String label() {
        String label = "";
        if (this == TradeBuy) {
            label = "Buy";
        } else if (this == TradeSell) {
            label = "Sell";
        } else if (this == TradeShort) {
            label = "Short";
        } else if (this == TradeCover) {
            label = "Cover";
        }
        return label;
    }

    /**
     * Pairs Buy with Sell and Short with Cover, in both directions.
     */
    public String oppositeLabel() {
        String label = "";
        if (this == TradeBuy) {
            label = "Sell";
        } else if (this == TradeSell) {
            label = "Buy";
        } else if (this == TradeShort) {
            label = "Cover";
        } else if (this == TradeCover) {
            label = "Short";
        }
        return label;
    }
}
