/*
 * Chooses printf patterns for quote prices and builds price and change strings from them.
 */
package com.fennevel.ssgen.commonobjc.domain;

public class NumberFormatter {

	public String formatValue(Symbol quote) {
		String format = getFormatPattern(quote.getPrice(), quote);
		String v = String.format(format, quote.getPrice());		
		return v;
	}

	public String formatValue(double p, Symbol quote) {
		String format = getFormatPattern(p, quote);
		String v = String.format(format, p);		
		return v;
	}

	public String formatChange(Symbol quote) {
		float rate=(float)(quote.getChange()/(quote.getPrice()-quote.getChange()));
		String format = getFormatPattern(quote.getPrice(), quote);
		// The rate is change over the prior price. Example: price 105 and change 5 give rate 0.05
		// and pattern %.2f, so the text is +5.00 (5.00%); the quadrupled percent sign survives two
		// format passes as one.
		String v=String.format( String.format("%s%s (%.2f%%%%)", quote.getChange()>0 ? "+" : "",format,100*rate), quote.getChange() );
		return v;

	}

	public String getFormatPattern(double price, Symbol quote) {
		String format;
		if (quote.isForex()) {
			if (quote.isYenPair()) {
				format = "%.2f";
			} else {
				format = "%.4f";
			}
		} else {
			// Example: a price of -3.2 uses 3.2, so the pattern is %.3f.
			double absP=Math.abs(price);
				if (absP < 0.01) {
					format = "%.6f";
				} else if (absP < 0.1) {
					format = "%.5f";
				} else if (absP < 1.0) {
					format = "%.4f";
				} else if (absP < 10) {
					format = "%.3f";
				} else {
					format = "%.2f";
				}
			}
		return format;
	}

}
