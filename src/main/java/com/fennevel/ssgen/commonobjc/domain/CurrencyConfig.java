/*
 * Reads the currency code from the spot.currency property, defaulting to USD.
 */
package com.fennevel.ssgen.commonobjc.domain;

public class CurrencyConfig {

    public static String getCurrencyCode() {
        return AppProperties.getString("spot.currency", "USD");
    }

}
