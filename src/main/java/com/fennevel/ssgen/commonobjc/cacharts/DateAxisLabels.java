/*
 * Builds hourly time-axis labels for an intraday chart and serves them through LabelProvider.
 * buildLabels must run before the getters return anything. It reads the market's open and close
 * hours from the quote source and asks the attached IntradayPriceChart for each hour's fraction.
 * Text and fractions go into two parallel lists that share ordinals.
 */
package com.fennevel.ssgen.commonobjc.cacharts;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import com.fennevel.ssgen.CalendarUtil;
import com.fennevel.ssgen.commonobjc.domain.ChartModel;
import com.fennevel.ssgen.commonobjc.domain.MarketHours;

public class DateAxisLabels implements LabelProvider {
	private ArrayList<String> labels;
	private ArrayList values;
	private IntradayPriceChart axis;
	
	
	public int getLabelCount() {
		return (getLabels() == null ? 0 : getLabels().size());
	}

	public String getLabelText(int ordinal) {
		return (getLabels() != null ? (String)getLabels().get(ordinal) : null);
	}

	public float getLabelValue(int ordinal, float width) {
		// A stored fraction of 0.5 with a width of 400 gives 200.
		return (getValues() != null ? (float)(((Double)getValues().get(ordinal)).doubleValue() * width) : 0);
	}
	
	public void buildLabels(ChartModel qd) {
		ArrayList<String> labels = new ArrayList<String>();
		ArrayList<Double> values = new ArrayList<Double>();
		
		// Without a market-open date on the axis, both lists are set empty, so getLabelCount
		// returns 0.
		if (getAxis().getMarketOpen() != null) {
			MarketHours ms = qd.getQuote().getQuoteSource();
			
			int earlyHour = ms.getOpenHour();
			
			Calendar et = ms.getCalendar();
			Calendar mot = CalendarUtil.toCalendar(et, getAxis().getMarketOpen());
			mot.set(Calendar.MINUTE, 0);
			
			// Walks each whole hour after the open hour up to and including the close hour, so
			// open 9 and close 16 give seven labels, 10 through 16.
			for(int h = earlyHour+1; h <= ms.getCloseHour(); h++) {
				mot.set(Calendar.HOUR_OF_DAY, h);
				Date d = mot.getTime();

				double y = getAxis().getTimeFraction(d);
				values.add(Double.valueOf(y));
						
				int displayHour = h;
				
				if (displayHour > 12) {
					displayHour -= 12;
				}
				
				// Only the first and last labels get a suffix, so that example reads 10am, 11, 12,
				// 1, 2, 3, 4pm.
				boolean showAMPM = ((labels.size() == 0) || (h == ms.getCloseHour()));
				
				String fmt = showAMPM ? (h > 12 ? "pm" : "am") : "";
				
				String text = String.format("%s%s", displayHour, fmt);
				labels.add(text);
			}
		}
		
		setLabels(labels);
		setValues(values);
	}
	
	public ArrayList<String> getLabels() {
		return labels;
	}
	public void setLabels(ArrayList<String> labels) {
		this.labels = labels;
	}
	public ArrayList<Double> getValues() {
		return values;
	}
	public void setValues(ArrayList<Double> values) {
		this.values = values;
	}
	public IntradayPriceChart getAxis() {
		return axis;
	}
	public void setAxis(IntradayPriceChart axis) {
		this.axis = axis;
	}

}
