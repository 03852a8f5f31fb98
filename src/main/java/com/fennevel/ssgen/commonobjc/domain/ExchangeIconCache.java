/*
 * Maps exchange names and codes to country codes and caches one flag drawable per exchange key.
 * getQuoteIcon picks a key from a quote: an index goes through MarketIndexes, falling back to the
 * upper-cased exchange name, and any other quote uses its exchange code. loadDrawable resolves
 * that key to a country and loads the image through ImageLoader. Results are cached under the
 * exchange key rather than the country, so different keys for the same country each hold their own
 * entry. A single instance is shared through getInstance.
 */
package com.fennevel.ssgen.commonobjc.domain;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.fennevel.ssgen.CollectionUtils;
import com.fennevel.ssgen.ImageLoader;

import java.util.HashMap;

public class ExchangeIconCache {
    /**
     * Cached drawables keyed by the exchange string exactly as passed to loadDrawable.
     */
    private HashMap<String, Drawable> drawableCache;
    /**
     * Built from value, key pairs, so each exchange code or name maps to the country code before
     * it, e.g. NYSE to us.
     */
    private HashMap<String, String> exchangeCountries;

    private static ExchangeIconCache instance;

    public ExchangeIconCache() {
        drawableCache = new HashMap<String, Drawable>(10);

        // exchange names and codes mapped to country codes
        exchangeCountries = CollectionUtils.reverseMapOf("us", "NASDAQSC", "us",
                "NASDAQNM", "us", "AMEX", "us", "NYSE", "us", "DJI", "us",
                "INDEXDJX", "us", "PHILADELPHIA", "us", "WCB", "us", "SNP", "us",
                "OB", "us", "PK", "my", "KL", "jp", "JP", "my", "KUALA LUMPUR",
                "jp", "OSAKA", "il", "TA", "il", "TEL AVIV", "ch", "VX", "au",
                "ASX", "au", "AX", "nl", "AS", "nl", "AMSTERDAM", "at", "VI", "at",
                "VIENNA", "ca", "TO", "ca", "TORONTO", "ca", "V", "ca", "CN", "in",
                "BO", "in", "BOMBAY", "in", "NS", "gb", "L", "gb", "FSI", "es",
                "BME", "es", "MC", "es", "MADRID", "dk", "CO", "ar", "BA", "ar",
                "BUENOS AIRES", "br", "SA", "be", "BR", "br", "SAO PAOLO", "cn",
                "SS", "cn", "SHANGHAI", "cn", "SZ", "fr", "PA", "fr", "PARIS",
                "de", "DE", "de", "DU", "de", "HM", "de", "HA", "de", "MU", "de",
                "SG", "de", "BE", "de", "F", "de", "XETRA", "hk", "HK", "be",
                "BRUSSELS", "hk", "HKSE", "id", "JK", "id", "JAKARTA", "it", "MI",
                "it", "MILAN", "kr", "KS", "kr", "KSE", "kr", "KQ", "mx", "MEXICO",
                "mx", "MX", "nz", "NZ", "nz", "NZSE", "no", "OL", "no", "OSLO",
                "sg", "SI", "se", "ST", "se", "STOCKHOLM", "ch", "SW", "ch", "VTX",
                "tw", "TW", "tw", "TAIWAN", "eg", "CAIRO");

    }

    /**
     * An empty key counts as us. Other keys are upper-cased before lookup, so toronto and TORONTO
     * both give ca. Unknown keys give null.
     */
    public String getCountryCode(String key) {
        String ret = null;
        if (key.length() == 0) {
            ret = "us";
        } else {
            ret = exchangeCountries.get(key.toUpperCase());
            if (ret == null)
                ret = null;
        }
        return ret;
    }

    public Drawable getQuoteIcon(Symbol quote) {
        String key = null;
        if (quote.isIndex()) {
            key = MarketIndexes.getInstance().getYahooExchange(quote.getSymbolName());
            if (key == null) {
                key = org.apache.commons.lang3.StringUtils.upperCase(quote.getExchangeName());
            }
        } else {
            key = quote.getExchangeCode();
        }
        return loadDrawable(key);
    }

    /**
     * A null key, or a key with no country, returns null and is never cached, so the lookup
     * repeats on each call. If the loader returns null, a null entry is stored; it reads back as a
     * miss, so the load is tried again.
     */
    public Drawable loadDrawable(String key) {
        Drawable ret = drawableCache.get(key);
        if (ret == null && key != null) {
            String countryCode = getCountryCode(key);
            if (countryCode != null) {
                ret = (BitmapDrawable) ImageLoader.load(countryCode);
                drawableCache.put(key, ret);
            }
        }

        return ret;
    }

    /**
     * Creation is done under the class lock, so concurrent first calls build only one instance.
     */
    public static ExchangeIconCache getInstance() {
        synchronized (ExchangeIconCache.class) {
            if (instance == null) {
                instance = new ExchangeIconCache();
            }
        }
        return instance;
    }
}
