/*
 * Draws price-sorted callout boxes that describe portfolio trades next to the bars they fall on.
 * Each pass starts in drawBackground, which picks the trade group for the selected symbol and
 * group and primes a one-way cursor over its trades. drawBar then takes trades from that cursor
 * while each one's session open time is not earlier than the bar's, so a trade is labelled at most
 * once per pass. drawBar therefore depends on drawBackground having run first, and lsc must be set
 * before any bar with trades is drawn.
 */
package com.fennevel.ssgen.commonobjc.cacharts;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;

import com.fennevel.ssgen.Canvas2;
import com.fennevel.ssgen.NumberUtils;
import com.fennevel.ssgen.Point;
import com.fennevel.ssgen.RectBounds;
import com.fennevel.ssgen.RectF2;
import com.fennevel.ssgen.TextStyle;
import com.fennevel.ssgen.commonobjc.chart.PriceScale;
import com.fennevel.ssgen.commonobjc.domain.ChartModel;
import com.fennevel.ssgen.commonobjc.domain.PriceBar;
import com.fennevel.ssgen.commonobjc.domain.SymbolSelection;
import com.fennevel.ssgen.commonobjc.domain.trade.Trade;
import com.fennevel.ssgen.commonobjc.domain.trade.TradeGroup;

public class TradeLabelLayer extends BarLayer {
	private ChartModel chartController;
	private PriceScale lsc;
	private TradeGroup displayTrades;
	/**
	 * tradeEnumerator and nextTradeToRender are the cursor shared by drawBackground and drawBar;
	 * nextTradeToRender holds the trade already taken from the iterator but not yet drawn, or null
	 * once the iterator is exhausted.
	 */
	private Iterator tradeEnumerator;
	private Trade nextTradeToRender;

	public TradeLabelLayer(Context context) {
		super(context);
	}
	
	public void attachChartController(ChartModel chartController) {
		setChartController(chartController);
	}
	
	@Override
	public void drawBackground(Canvas2 ctx) {
		// Nothing is reset when hasChartData is false; drawBar checks the same condition and draws
		// nothing in that case.
		if (hasChartData()) {
			SymbolSelection display = getChartController().getRequest();
			TradeGroup displayTrades = null;
			Collection symbolTrades = display.getSelectedSymbol().getBarMap().values();
			Iterator sti = symbolTrades.iterator();
			while(sti.hasNext()) {
				TradeGroup trades = (TradeGroup) sti.next();
				// Takes the first group in the bar map's iteration order whose portfolio group id
				// matches the selected group and that has positions; if none matches,
				// displayTrades becomes null and the cursor starts empty.
				if (((trades.getPortfolio() != null) && 
						(trades.getPortfolio().getGroupId() == display.getSelectedGroup().getGroupId())) &&
						(trades.hasPositions())) {
					displayTrades = trades;
					break;
				}
			}

			setDisplayTrades(displayTrades);
			
			ArrayList<Trade> tradeList = new ArrayList<Trade>();
			if (getDisplayTrades() != null) {
				tradeList.addAll(getDisplayTrades().getTrades());
			}
			
			// The trades are copied and reversed, so the cursor walks them in reverse of getTrades
			// order; advanceTrade then loads the first one.
			Collections.reverse(tradeList);
			setTradeEnumerator(tradeList.iterator());
			advanceTrade();
		}
	}

	public boolean hasChartData() {
		return (getChartController() != null && 
				getChartController().getRequest() != null &&
				getChartController().getRequest().getSelectedSymbol() != null &&
				getChartController().getRequest().getSelectedGroup() != null);
	}

	/**
	 * Null at the end stops the collection loop in drawBar and triggers its early return.
	 */
	public void advanceTrade() {
		if (getTradeEnumerator().hasNext()) {
			setNextTradeToRender((Trade)getTradeEnumerator().next());
		} else {
			setNextTradeToRender(null);
		}
	}


	@Override
	public void refresh() {
		super.refresh();
	}
	
	@Override
	public void drawBar(int barIndex, RectF2 rect, Canvas2 gc) {
		if (!hasChartData()) {
			return;
		}
		
		if (getDisplayTrades() == null) {
			return;
		}

		if (getChartController().getSeries() == null) {
			return;
		}
		
		if (barIndex >= getChartController().getSeries().getBarCount()) {
			return;
		}

		if (getNextTradeToRender() == null) {
			return;
		}
		

		PriceBar bar = (PriceBar) getChartController().getSeries().getBars().get(barIndex);
		// Stays null when the cursor's next trade fails isTradeBefore for this bar, so the bar
		// draws nothing and that trade waits for a later bar.
		ArrayList<Trade> tradeArray = null;
		
		// collect the trades that belong to this bar
		
		while(getNextTradeToRender() != null &&
			  isTradeBefore(getNextTradeToRender(), bar)) {
			if (tradeArray == null) {
				tradeArray = new ArrayList<Trade>();
			}
			tradeArray.add(getNextTradeToRender());
			advanceTrade();
		}

		if (tradeArray == null) {
			return;
		}

		// sort the trades by price
		Collections.sort(tradeArray, new Comparator(){
			public int compare(Object o1, Object o2) {
				return compareTrades((Trade)o1, (Trade)o2);
			}
			
			// Sorts ascending by getPrice, so index 0 is the lowest-priced trade, and its adjusted
			// price places the whole stack.
			public int compareTrades(Trade t1, Trade t2) {
				return t1.getPrice().compareTo(t2.getPrice());
			}
			
		});
		
		int count = tradeArray.size();
		if (count <= 0) {
			return;
		}
		
		TextStyle style = TextStyle.create(Typeface.DEFAULT, 10);
		float barWidth = ChartScale.getScale() - 1.0f;
		float halfBarWidth = barWidth * 0.5f;
		// figure out the y position depending on whether the trade is in the upper or lower half of the screen
		Trade firstTrade = (Trade) tradeArray.get(0);
		float yPos = getLsc().toPixel(NumberUtils.toDouble(firstTrade.getAdjustedPrice()));
		// A yPos above half the frame height (over 200 on a 400-pixel frame) makes topBox true,
		// which gives a negative yOffset and negative stacking offsets; otherwise both are
		// positive.
		boolean topBox = yPos > getFrame().getSize().getHeight()*0.5;
		// Capped at 50 pixels, so a 240-pixel frame gives 30 and an 800-pixel frame gives 50.
		float maxOffset = Math.min(getFrame().getSize().getHeight()/8.0f, 50.0f);
		float yOffset = topBox ? -maxOffset : maxOffset;
		// which side of the box midpoint the pointer starts from
		final float direction = (topBox ? 1.0f : -1.0f);
		final float marginX = 5.0f;
		final float marginY = 5.0f;
		final float boxSpacing = 12.0f;
        
		// Callouts are centred 25 pixels left of the bar centre before any right-edge clamping.
		float xPos = -25.0f + (rect.getOrigin().getX()+halfBarWidth);
		
		Point p = new Point(xPos, yOffset + (yPos-halfBarWidth));
		
		for (int i = 0; i < count; i++) {
			Trade trade = (Trade) tradeArray.get(i);

			// mark the trade's price on the bar
			gc.setFillColor(Color.argb(216, 127, 255, 255));
			gc.fillEllipse(new RectF2(rect.getOrigin().getX(), yPos - halfBarWidth, barWidth, barWidth));

			String tradeDescription;
			tradeDescription = trade.shortDescription();
			RectBounds tbounds = ChartText.measureBounds(tradeDescription, style);
			

			// first compute the location of this box based on its index and direction
			float boxYOffset = topBox ? (i-count) * (tbounds.getHeight() + boxSpacing) :
				i * (tbounds.getHeight() + boxSpacing);
		
			// start laying out. first bounds the text
			float overShoot;
			// Boxes stack by index at text height plus 12 each. With three trades and 10-pixel
			// text, topBox offsets are -66, -44 and -22, each raised another 10 for the text
			// height; otherwise the offsets are 0, 22 and 44.
			RectF2 totalBox = new RectF2();
			totalBox.setOrigin(new Point(p.getX() - tbounds.getWidth()*0.5f,
								 boxYOffset + 
								 ((topBox ? -tbounds.getHeight() : 0.0f) + p.getY())));
			
			totalBox.setSize(tbounds);

	        // draw box
	        gc.beginPath();
	        
	        // The frame adds marginX on each side, so 60-pixel text gives a 70-pixel frame that
	        // starts 5 pixels left of the text.
	        float frameWidth = 2.0f * marginX + totalBox.getSize().getWidth();
	        float frameX = totalBox.getOrigin().getX() - marginX;

	        // constrain the box, just in case
	        overShoot = frameX + frameWidth - getFrame().getSize().getWidth();
	        // A frame past the right edge moves left by the overshoot plus marginX. With a frame
	        // width of 300, frameX 280 and frameWidth 40, the overshoot is 20 and frameX becomes
	        // 255.
	        if (overShoot > 0) {
	            totalBox.getOrigin().setX(totalBox.getOrigin().getX() - overShoot - marginX);
	            frameX = frameX - overShoot - marginX;
	        }

	        // The frame runs from 5 pixels above the text origin to 10 below the text, so its
	        // height is the text height plus 15.
	        gc.addRect(new RectF2(frameX, totalBox.getOrigin().getY() - marginY, frameWidth,
	        		marginY * 2.0f + (totalBox.getSize().getHeight() + marginY)));
	        
	        // draw pointer to bar, only for first and last boxes
	        if ((topBox && (i == (count-1))) || (!topBox && (i == 0))) {
	            // Only the box nearest the bar gets a pointer: the last box when topBox is set,
	            // the first otherwise. The triangle joins the bar centre to points marginX either
	            // side of the box centre.
	            gc.moveTo(rect.getOrigin().getX()+halfBarWidth, yPos); // middle of bar
	            gc.lineTo(direction*marginX+RectF2.midX(totalBox), RectF2.midY(totalBox));
	            gc.lineTo(RectF2.midX(totalBox)-direction*marginX, RectF2.midY(totalBox));
	            gc.lineTo(rect.getOrigin().getX()+halfBarWidth, yPos); // middle of bar
	            gc.closePath();
	        }
	        
	        // draw the filled frame
	        gc.setFillColor(Color.argb(204, 229, 229, 229));
	        gc.setStyle(Paint.Style.FILL);
	        gc.drawPath(Paint.Style.FILL);
	        gc.setStrokeColor(Color.argb(255, 0, 0, 0));
	        ChartText.drawLabel(tradeDescription, totalBox.getOrigin(), style, Color.BLACK, gc);
		}
	}	
	
	/**
	 * Maps both dates to their session open time through the quote source. Returns true when the
	 * trade's session equals the bar's or comes later, which is the condition that keeps drawBar's
	 * collection loop running.
	 */
	public boolean isTradeBefore(Trade trade, PriceBar bar) {
		Date d = bar.getDate();
		Date barOpenTime = getChartController().getQuote().getQuoteSource().atOpenTime(d);
		Date tradeOpenTime = getChartController().getQuote().getQuoteSource().atOpenTime(trade.getDate());
		// trade happened at/after beginning of trading day, it should be shown
		boolean result = (barOpenTime.equals(tradeOpenTime) || tradeOpenTime.after(barOpenTime));
		
		if (result) {
			Log.i("StdLog", String.format(""));
		}
		return result;
	}

	public ChartModel getChartController() {
		return chartController;
	}

	public void setChartController(ChartModel chartController) {
		this.chartController = chartController;
	}

	public PriceScale getLsc() {
		return lsc;
	}

	public void setLsc(PriceScale lsc) {
		this.lsc = lsc;
	}

	public TradeGroup getDisplayTrades() {
		return displayTrades;
	}

	public void setDisplayTrades(TradeGroup displayTrades) {
		this.displayTrades = displayTrades;
	}

	public Iterator getTradeEnumerator() {
		return tradeEnumerator;
	}

	public void setTradeEnumerator(Iterator tradeEnumerator) {
		this.tradeEnumerator = tradeEnumerator;
	}

	public Trade getNextTradeToRender() {
		return nextTradeToRender;
	}

	public void setNextTradeToRender(Trade nextTradeToRender) {
		this.nextTradeToRender = nextTradeToRender;
	}


}
