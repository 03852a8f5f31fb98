/*
 * Holds a symbol's splits, converts prices across them by a cumulative share ratio, and serializes
 * the list as JSON.
 */
package com.fennevel.ssgen.commonobjc.domain.splits;

import org.json.simple.JSONAware;
import org.json.simple.JSONValue;

import java.util.Date;
import java.util.List;

public class SplitHistory implements JSONAware {

    private List<StockSplit> splits;

    /**
     * Multiplies newShares/oldShares from the head of the list until a split dated before date; a
     * split on the date itself counts. E.g. 2:1 and 3:1 give 6, so adjust(date, 10) is 60 and
     * unadjust(date, 60) is 10; an empty list gives 1.
     */
    public double getFactor(Date date) {
        double factor = 1.0;
        for (StockSplit split : getSplits()) {
            if (split.getDate().before(date)) {
                break;
            }
            factor *= (double) split.getNewShares() / (double) split.getOldShares();
        }
        return factor;
    }

    public double unadjust(Date date, double price) {
        double factor = getFactor(date);
        return price * (1 / factor);
    }

    public double adjust(Date date, double price) {
        double factor = getFactor(date);
        return price * factor;
    }

    public Object getSplitList() {
        return getSplits();
    }

    @Override
    public String toJSONString() {
        return JSONValue.toJSONString(getSplitList());
    }

    public List<StockSplit> getSplits() {
        return splits;
    }

    public void setSplits(List<StockSplit> splits) {
        this.splits = splits;
    }
}
