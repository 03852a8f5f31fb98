/*
 * Holds one price bar's timestamp, open, high, low and close prices and volume as plain fields. It
 * gives a one-line text form for logging.
 */
package com.fennevel.ssgen.commonobjc.domain;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class PriceBar {
    private Date date;
    private double open;
    private double high;
    private double low;
    private double close;
    private long volume;

    /**
     * The date is formatted in UTC, with the hour on a 12-hour clock and a numeric zone offset.
     * Each price is printed with %f, which gives six decimal places. A null date makes the format
     * call fail.
     */
    public String describe() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss Z");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return String.format("%s O:%f H:%f L:%f C:%f V:%d",
                f.format(date), open, high, low, close, volume);
    }

    /**
     * Delegates to describe, so string concatenation and logging show the same one-line form.
     */
    @Override
    public String toString() {
        return describe();
    }

    public double getOpen() {
        return open;
    }

    public void setOpen(double open) {
        this.open = open;
    }

    public long getVolume() {
        return volume;
    }

    public void setVolume(long volume) {
        this.volume = volume;
    }

    public double getHigh() {
        return high;
    }

    public void setHigh(double high) {
        this.high = high;
    }

    public double getLow() {
        return low;
    }

    public void setLow(double low) {
        this.low = low;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public double getClose() {
        return close;
    }

    public void setClose(double close) {
        this.close = close;
    }


}
