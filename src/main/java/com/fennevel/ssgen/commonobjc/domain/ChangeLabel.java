/*
 * Formats a quote's price and percent change with the price's pattern and splits the price text
 * where it first differs from the change text.
 */
package com.fennevel.ssgen.commonobjc.domain;

import android.graphics.Color;

public class ChangeLabel {
	private static int upColor = Color.argb(255, 0x99, 0xf2, 0x99);
	private static int downColor = Color.argb(255, 242, 204, 204);
	private String valueText;
	private String suffix;
	private String secondaryText;
	private String prefix;
	private int diffIndex;
	private NumberFormatter formatter;

	public ChangeLabel() {
		setFormatter(new NumberFormatter());
	}

	public void update(Symbol quote) {
		String format = getFormatter().getFormatPattern(quote.getPrice(),quote );
		setValueText(String.format(format, quote.getPrice()));
		// With a zero percent the two texts are equal, so no split point is found.
		setSecondaryText(quote.getChangePercent() != 0 ? String.format(format, quote.getChangePercent()) : getValueText());
		int minLen = Math.min(getValueText().length(), getSecondaryText().length());
		setDiffIndex(-1);
		// Searched only for sources trading now or for indices; otherwise diffIndex stays -1.
		// Example: 12.345 and 12.000 under %.3f first differ at index 3, giving prefix 12. and
		// suffix 345.
		if (quote.getQuoteSource().isTradingNow() || quote.isIndex()) {
			for (int i = 0; i < minLen; i++) {
				if (getValueText().charAt(i) != getSecondaryText().charAt(i)) {
					setDiffIndex(i);
					break;
				}
			}
		}
		// With no split point the prefix is the whole price text and the suffix is empty.
		setPrefix((getDiffIndex() != -1 ? valueText.substring(0, getDiffIndex()) : valueText));
		setSuffix((getDiffIndex() != -1 ? valueText.substring(getDiffIndex()) : ""));
	}

	public String getValueText() {
		return valueText;
	}

	public void setValueText(String valueText) {
		this.valueText = valueText;
	}

	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}

	public String getSecondaryText() {
		return secondaryText;
	}

	public void setSecondaryText(String secondaryText) {
		this.secondaryText = secondaryText;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public int getDiffIndex() {
		return diffIndex;
	}

	public void setDiffIndex(int diffIndex) {
		this.diffIndex = diffIndex;
	}

	public NumberFormatter getFormatter() {
		return formatter;
	}

	public void setFormatter(NumberFormatter formatter) {
		this.formatter = formatter;
	}
}
