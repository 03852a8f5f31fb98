/*
 * Shortens a double to at most two fraction digits plus a scale letter by dividing it by a
 * thousand, a million or a billion.
 */
package com.fennevel.ssgen.commonobjc.domain;

import java.text.DecimalFormat;

public class AbbreviatedNumberFormatter {
    private DecimalFormat formatter;
    
    public AbbreviatedNumberFormatter() {
        setFormatter(new DecimalFormat());
        formatter.setMaximumFractionDigits(2);
    }


    public String formatAbbreviated(double value) {
        int divisor=1;
        String suffix="";
        // Tests run largest first and are strict, so exactly 1000 stays undivided. 2500000 takes
        // the M branch and becomes 2.5M. Negative values pass no test and get no suffix.
        if (value>1000*1000*1000) {
            suffix="B";
            divisor=1000*1000*1000;
        } else if (value>1000*1000) {
            suffix="M";
            divisor=1000*1000;
        }else if (value>1000) {
            suffix="T";
            divisor=1000;
        }
        value=value/divisor;
        return String.format("%s%s", getFormatter().format(new Double(value)),suffix);
    }


    public DecimalFormat getFormatter() {
        return formatter;
    }


    public void setFormatter(DecimalFormat formatter) {
        this.formatter = formatter;
    }
  
}
