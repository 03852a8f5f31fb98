/*
 * Custom view that draws one quote row: ticker and company name on the left, and optionally the
 * price and change at the right over a gradient chosen by direction and size of the move, edged by
 * a thin shadow strip. Paints and drawables are static, so every instance shares them and each
 * draw resets the drawable bounds before painting. Height is fixed and width follows the measure
 * spec, which is why text uses fixed baselines.
 */
package com.fennevel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.fennevel.ssgen.commonobjc.domain.Symbol;

import java.text.DecimalFormat;
import java.text.MessageFormat;

public class SymbolItemView extends View {

	/**
	 * Filled with sample figures in both constructors so the view has something to draw before
	 * setSymbol is called.
	 */
	private Symbol            symbol = new Symbol(-1, "GOOG", "Google Inc.");
	
	/**
	 * Percent format multiplies by 100: 0.2857 prints as 28.57%.
	 */
	private static final DecimalFormat percentFormat = new DecimalFormat("#.##%");
	private static final DecimalFormat priceFormat = new DecimalFormat("0.00");
	/**
	 * Each pair is the start and end colour of a top-to-bottom gradient.
	 */
	private static final int[]         upColors    = {0xff5e9d5e, 0xff005100};
	private static final int[]         downColors  = {0xffa53d3d, 0xff510000};
	private static final int[]         flatUpColors  = {0xff96ad96, 0xff496b49};
	private static final int[]         flatDownColors  = {0xffcd8d8d, 0xffa53d3d};
	private static final int[]         shadowColors = {0x00000000, 0x99000000};
	/**
	 * Shared across instances; setBounds is called on them before every draw, so the last caller's
	 * bounds always apply.
	 */
	private static GradientDrawable    upDrawable   = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, upColors);
	private static GradientDrawable    downDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, downColors);
	private static GradientDrawable    flatUpDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, flatUpColors);
	private static GradientDrawable    flatDownDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, flatDownColors);
	private static GradientDrawable    shadowDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, shadowColors);

	private static Paint      symbolPaint = new Paint();
	private static Paint      namePaint;
	private static Paint      priceWhitePaint;
	private static Paint      priceShadowPaint;
	private static Paint      changeWhitePaint;
	private static Paint      changeShadowPaint;
	
	private Rect              textBounds = new Rect();
	private Integer           testIcon   = null;
	private boolean   renderPriceInfo = true;
	
	static {
		symbolPaint.setAntiAlias(true);
		symbolPaint.setTextSize(25f);
		symbolPaint.setTypeface(Typeface.DEFAULT_BOLD);
		symbolPaint.setColor(Color.BLACK);
		
		namePaint   = new Paint();
		namePaint.setAntiAlias(true);
		namePaint.setTextSize(16f);
		namePaint.setColor(Color.BLACK);
		
		priceWhitePaint  = new Paint();
		priceWhitePaint.setAntiAlias(true);
		priceWhitePaint.setTextSize(25f);
		priceWhitePaint.setTypeface(Typeface.DEFAULT_BOLD);
		priceWhitePaint.setColor(Color.WHITE);

		priceShadowPaint  = new Paint();
		priceShadowPaint.setAntiAlias(true);
		priceShadowPaint.setTextSize(25f);
		priceShadowPaint.setTypeface(Typeface.DEFAULT_BOLD);
		priceShadowPaint.setColor(Color.BLACK);
		
		changeWhitePaint = new Paint();
		changeWhitePaint.setAntiAlias(true);
		changeWhitePaint.setTextSize(16f);
		changeWhitePaint.setColor(Color.WHITE);

		changeShadowPaint = new Paint();
		changeShadowPaint.setAntiAlias(true);
		changeShadowPaint.setTextSize(16f);
		changeShadowPaint.setColor(Color.BLACK);
	}
	
	public SymbolItemView(Context context) {
		super(context);
		symbol.updateVolume(100000L, null);
		symbol.updateOpen(5.00, null);
		symbol.setHigh(10.00, null);
		symbol.setLow(3.00, null);
		symbol.updatePrice(7.00, null);
	}

	public SymbolItemView(Context context, AttributeSet attrs) {
		super(context, attrs);

		symbol.updateVolume(100000L, null);
		symbol.updateOpen(5.00, null);
		symbol.setHigh(10.00, null);
		symbol.setLow(3.00, null);
		symbol.updatePrice(7.00, null);
	}

	public int getTestIcon() {
		return testIcon;
	}

	public void setTestIcon(int testIcon) {
		this.testIcon = testIcon;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		Symbol symbol     = this.symbol;
		
		// ascent is negative, so negating it gives the distance from the top to the text baseline.
		float  baseHeight = - symbolPaint.ascent();
		
		canvas.drawText(symbol.getSymbolName(), getPaddingLeft() + 20, getPaddingTop() + baseHeight, symbolPaint);
		
		final String companyName = symbol.getCompanyName();
		// A null company name is drawn as an empty string at the fixed baseline 40.
		canvas.drawText(companyName == null ? "" : companyName, getPaddingLeft() + 1, 40, namePaint);
		
		if (isRenderPriceInfo()) {
			// Change as a fraction of price: change 2.00 on price 7.00 gives about 0.2857.
			double  change     = symbol.getChange() / symbol.getPrice();
			// Zero change counts as down and gets the red gradients.
			boolean up         = change > 0;
			
			GradientDrawable drawable;
			// Moves over 2% get the strong gradient: 0.2857 picks upDrawable, while 0.01 would
			// pick flatUpDrawable.
			if (Math.abs(change) > 0.02d) {
				drawable = (up ? upDrawable : downDrawable);
			} else {
				drawable = up ? flatUpDrawable : flatDownDrawable;
			}
			
			// The gradient covers the rightmost 125 pixels, from the top padding to the full
			// height.
			int shadowStart = getWidth() - 125;
			drawable.setBounds(
					shadowStart,
					getPaddingTop(), 
					getWidth() - getPaddingRight(), 
					getHeight()
					);
	
			drawable.draw(canvas);

			// Text is drawn after the gradient so it lies on top of it.
			drawPrice(canvas, symbol);

			drawChange(canvas, symbol, up, change);
			
			
			// A 4-pixel shadow strip just left of the gradient, drawn last.
			drawable = shadowDrawable;
			drawable.setBounds(shadowStart - 4, 
					getPaddingTop(), 
					shadowStart, 
					getHeight()
			);
			drawable.draw(canvas);
		}
	}
	
	private void drawChange(Canvas canvas, Symbol symbol, boolean up, double change) {
		// With change 2.00 and fraction 0.2857 this gives "+2.00 (28.57%)"; for a fall the minus
		// sign comes from the formats themselves, as in "-1.00 (-14.29%)".
		String chg = 
				MessageFormat.format("{0}{1} ({2})", 
						up ? "+" : "", 
						priceFormat.format(symbol.getChange()),
						percentFormat.format(change));

		changeWhitePaint.getTextBounds(chg, 0, chg.length(), textBounds);
		// textBounds.right serves as the text width, so the text ends 7 pixels from the right
		// edge.
		final int changeWidth    = textBounds.right;
		final int changeLeft     = getWidth() - changeWidth - 7;
		// The black copy one pixel lower, under the white one, makes the drop shadow.
		canvas.drawText(chg, changeLeft, 41, changeShadowPaint);
		canvas.drawText(chg, changeLeft, 40, changeWhitePaint);
	}

	private void drawPrice(Canvas canvas, Symbol symbol) {
		// Baseline sits one ascent below the top padding, so the price's tallest glyphs start at
		// the padding.
		int priceBaseline = (int) (getPaddingTop() - priceWhitePaint.ascent());

		/*  Price. Rendered with drop shadow.
		 * 
		 */
		String priceTxt = priceFormat.format(symbol.getPrice());
		
		priceWhitePaint.getTextBounds(priceTxt, 0, priceTxt.length(), textBounds);
		final int priceWidth    = textBounds.right;
		final int priceLeft     = getWidth() - priceWidth - 7;
		canvas.drawText(priceTxt, priceLeft, priceBaseline + 1, priceShadowPaint);
		canvas.drawText(priceTxt, priceLeft, priceBaseline,     priceWhitePaint);
	}
	
	/**
	 * invalidate schedules a redraw with the new symbol.
	 */
	public void setSymbol(Symbol symbol) {
		this.symbol = symbol;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(measureWidth(widthMeasureSpec),
        		measureHeight(heightMeasureSpec));
	}

	/**
	 * Determines the width of this view
	 * @param measureSpec A measureSpec packed into an int
	 * @return The width of the view, honoring constraints from measureSpec
	 */
	private int measureWidth(int measureSpec) {
	    // EXACTLY and unspecified modes return the spec size as is; only AT_MOST is capped.
	    int result = 0;
	    int specMode = MeasureSpec.getMode(measureSpec);
	    int specSize = MeasureSpec.getSize(measureSpec);

	    if (specMode == MeasureSpec.EXACTLY) {
	        //We were told how big to be
	        result = specSize;
	    } else if (specMode == MeasureSpec.AT_MOST) {
	        // Under AT_MOST the width is the smaller of spec and 200: a 480 limit gives 200, a 150
	        // limit gives 150.
	        int desiredWidth = 200;
	        //Respect AT_MOST value if that was what is called for by measureSpec
	        result = Math.min(specSize, desiredWidth);
	    } else {
	    	// unspecified
	        result = specSize;
	    }
	    return result;
	}

	private int measureHeight(int measureSpec) {
		// Always 45 whatever the spec, matching the fixed text baselines at 40 and 41.
		return 45;
	}

	public void setRenderPriceInfo(boolean renderPriceInfo) {
		this.renderPriceInfo = renderPriceInfo;
	}

	public boolean isRenderPriceInfo() {
		return renderPriceInfo;
	}

}
