/*
 * One split event, with its date and its old and new share counts, plus map and JSON conversion in
 * which the date is stored as epoch seconds in a Double.
 */
package com.fennevel.ssgen.commonobjc.domain.splits;

import org.json.simple.JSONAware;
import org.json.simple.JSONValue;

import com.fennevel.ssgen.DateUtils;
import com.fennevel.ssgen.NumberUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class StockSplit implements JSONAware {

    private Date date;

    private double oldShares;

    private double newShares;

    /**
     * Reads the layout toMap writes; each value must be a Number, since it is cast before
     * conversion.
     */
    public void fromMap(Map map) {
        setDate(DateUtils.fromSeconds(NumberUtils.toDouble((Number) map.get("date"))));
        setOldShares(NumberUtils.toDouble((Number)map.get("oldShares")));
        setNewShares(NumberUtils.toDouble((Number)map.get("newShares")));
    }

    public double getNewShares() {
        return newShares;
    }

    public void setNewShares(double newShares) {
        this.newShares = newShares;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public double getOldShares() {
        return oldShares;
    }

    public void setOldShares(double oldShares) {
        this.oldShares = oldShares;
    }

    /**
     * Boxes all three values as Double so the JSON holds plain numbers; the date goes through
     * DateUtils.toSeconds.
     */
    public Object toMap() {
        HashMap result = new HashMap();
        result.put("date", new Double(DateUtils.toSeconds(getDate())));
        result.put("oldShares", new Double((getOldShares())));
        result.put("newShares", new Double((getNewShares())));
        return result;
    }

    @Override
    public String toJSONString() {
        return JSONValue.toJSONString(toMap());
    }

}
