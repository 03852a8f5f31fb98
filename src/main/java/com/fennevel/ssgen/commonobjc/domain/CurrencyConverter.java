/*
 * Keeps a single conversion rate from USD to the configured currency. The rate is seeded from the
 * stored property and refreshed over HTTP from a CSV source. Each fetch stores the new rate back
 * into AppProperties and then posts CurrencyRateUpdatedNotification on the EventBus. Refreshes run
 * on new threads, started both by a Timer and by getInstance.
 */
package com.fennevel.ssgen.commonobjc.domain;

import com.fennevel.ssgen.CsvParser;
import com.fennevel.ssgen.EventBus;
import com.fennevel.ssgen.HttpUtil;
import com.fennevel.ssgen.NumberUtils;

import android.util.Log;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class CurrencyConverter {
    private double rate;
    private static CurrencyConverter instance;
    
    /**
     * The cached rate is available at once. Scheduling happens on a separate thread, so the
     * constructor returns without waiting on the network.
     */
    public CurrencyConverter() {
        setRate(NumberUtils.toDouble(AppProperties.getString("currencyConvert.rate",
                "1.0")));
        Thread t=new Thread(new Runnable() {
            @Override
            public void run() {
                scheduleRefresh();
            }
        });
        t.start();
    }
    
    public void refreshAsync() {
        Thread t=new Thread(new Runnable() {
            @Override
            public void run() {
                refresh();
            }
        });
        t.start();
    }
    
    public void refresh() {
        fetchRate();      
    }

    public void fetchRate() {

        // For USD no request is made: the rate is forced to 1.0 and persisted.
        if (CurrencyConfig.getCurrencyCode().equals("USD")) {
            this.setRate(1.0);
            AppProperties.storeProperty("currencyConvert.rate", "1.0");
        } else {

            String csvUrl = AppProperties
                    .getString("currencyRateCsv.URL",
                            "http://download.finance.yahoo.com/d/quotes.csv?s=+USD%s=X&f=nl1");
            // The configured URL is a format string whose %s receives the currency code.
            csvUrl = String.format(csvUrl, CurrencyConfig.getCurrencyCode());

            String latestRate = HttpUtil.fetch(csvUrl);
            if (latestRate != null) {
                List<List<String>> values = CsvParser.parse(latestRate);
                // Rows with fewer than two columns are skipped; column 1 holds the rate. If
                // several rows qualify, the last one leaves the final rate and stored value.
                for (List<String> value : values) {
                    if (value.size() < 2) {
                        continue;
                    }
                    String newRate = value.get(1);
                    Log.i("StdLog", String.format("New Rate: %s", newRate));
                    this.setRate(NumberUtils.toDouble(newRate));
                    AppProperties.storeProperty("currencyConvert.rate",
                            newRate.toString());
                }
            }
        }
        
        // Posted after every fetch, including when the HTTP fetch returned null and the rate
        // stayed unchanged.
        EventBus.getInstance().post("CurrencyRateUpdatedNotification",this);
    }

    public void scheduleRefresh() {
        Timer timer = new Timer();
        TimerTask tt = new TimerTask() {
            public void run() {
                refreshAsync();
            }
        };

        long delay =  0;
        // The interval property is in seconds, so the default 600.0 gives 600000 ms. A delay of 0
        // makes the first run immediate.
        long period = (long) (NumberUtils.toDouble(AppProperties.getString("currency.rate.interval", "600.0")) * 1000L);
        timer.schedule(tt, delay, period);
    }
    
    public static CurrencyConverter getInstance() {
        synchronized (CurrencyConverter.class) {
            if (instance == null) {
                instance = new CurrencyConverter();
               // On first creation this refresh runs alongside the timer's immediate run, so two
               // fetches start close together.
               instance.refreshAsync(); 
            }
            return instance;
        }
    }
    
    public double getRate() {
        return rate;
    }

    public void setRate(double rate) {
        this.rate = rate;
    }
    

}
