/*
 * Weight unit whose conversionFactor gives the base-unit equivalent of one unit; name and symbol
 * have setters only.
 */
package com.fennevel.ssgen.commonobjc.domain;

public class WeightUnit {
    private double conversionFactor;
    private String name;
    private String symbol;

    public double getConversionFactor() {
        return conversionFactor;
    }

    public void setConversionFactor(double conversionFactor) {
        this.conversionFactor = conversionFactor;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }
}
