/*
 * Static helpers shared by the chart tests. They start an Activity with its AppContext, build a
 * synthetic daily price series and a controller for one symbol, lay a view out at a fixed size and
 * render it into a bitmap. Other helpers locate a layer on screen and count pixels near a colour.
 * The pixel helpers work in the top view's coordinates, so origin adds frame offsets up the
 * layer's parents before count or columnHeight scan a region.
 */
package com.fennevel.ssgen.commonobjc.cacharts;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import com.fennevel.ssgen.AppContext;
import com.fennevel.ssgen.BaseChartLayer;
import com.fennevel.ssgen.commonobjc.chart.ChartController;
import com.fennevel.ssgen.commonobjc.domain.PriceBar;
import com.fennevel.ssgen.commonobjc.domain.PriceSeries;
import com.fennevel.ssgen.commonobjc.domain.Symbol;
import com.fennevel.ssgen.commonobjc.domain.SymbolSelection;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Date;

/** Builds what the chart tests share: the activity, a price series, a controller, a drawn view. */
final class ChartFixture {

	/**
	 * Milliseconds in a day, used to step each bar's date back one day.
	 */
	static final long DAY = 24L * 3600 * 1000;

	static Activity start() {
		// Set before the Activity is built, so the code under test takes its Android path when it
		// reads settings.
		System.setProperty("java.vendor.url", "http://www.android.com/");
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AppContext.init(activity);
		return activity;
	}

	/** Daily bars, newest first: a wave around 100 with alternating up and down days. */
	static PriceSeries series(int count) {
		ArrayList<PriceBar> bars = new ArrayList<PriceBar>();
		long now = System.currentTimeMillis();
		for (int i = 0; i < count; i++) {
			PriceBar bar = new PriceBar();
			// The midpoint swings between 90 and 110 with a period of about 38 bars. For example,
			// bar 0 gives 100, and bar 5 gives 100 + 10·sin(5/6) ≈ 107.4.
			double mid = 100 + 10 * Math.sin(i / 6.0);
			// Even bars close 2 above their open and odd bars 2 below. High and low sit 2 either
			// side of the midpoint, so the body always lies inside the range.
			boolean up = i % 2 == 0;
			bar.setOpen(up ? mid - 1 : mid + 1);
			bar.setClose(up ? mid + 1 : mid - 1);
			bar.setHigh(mid + 2);
			bar.setLow(mid - 2);
			// Volume cycles through 1000 to 5000 every five bars.
			bar.setVolume(1000L * (1 + i % 5));
			// Bar 0 is dated now and bar i is i days earlier, so index 0 is the newest.
			bar.setDate(new Date(now - i * DAY));
			bars.add(bar);
		}
		PriceSeries series = new PriceSeries();
		series.setBars(bars);
		series.setLoaded(true);
		return series;
	}

	static ChartController controller() {
		ChartController cc = new ChartController();
		SymbolSelection selection = new SymbolSelection();
		selection.setSelectedSymbol(new Symbol(1, "ACME", "Acme Corp"));
		cc.setRequest(selection);
		return cc;
	}

	static void layout(View view, int w, int h) {
		// Measuring with EXACTLY specs and laying out at 0,0 gives the view its size without a
		// window. draw depends on this, because createBitmap rejects a zero width or height.
		view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, w, h);
	}

	static Bitmap draw(View view) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	/** The layer's top-left corner in the coordinates of the view at the top. */
	static float[] origin(BaseChartLayer layer) {
		float x = 0, y = 0;
		// Adds each frame's origin while walking up, and stops at the first parent that is not a
		// BaseChartLayer. For example, a layer at (10,5) inside one at (0,40) gives (10,45).
		for (Object l = layer; l instanceof BaseChartLayer; l = ((BaseChartLayer) l).getParent()) {
			x += ((BaseChartLayer) l).getFrame().getOrigin().getX();
			y += ((BaseChartLayer) l).getFrame().getOrigin().getY();
		}
		return new float[] { x, y };
	}

	/** Height from the bottom of the layer to the topmost pixel of the colour in column x (0 if none). */
	static int columnHeight(Bitmap b, BaseChartLayer layer, float x, int color) {
		float[] o = origin(layer);
		// The bottom edge is clamped to the bitmap height, so a layer reaching past the image is
		// measured only to the image edge.
		int px = (int) (o[0] + x), bottom = Math.min(b.getHeight(), (int) (o[1] + layer.getFrame().getSize().getHeight()));
		// Scans downward from the layer's top and returns the distance from the bottom to the
		// first match. For example, a match at y=70 with bottom 100 gives 30.
		for (int y = (int) o[1]; y < bottom; y++)
			if (count(b, px, y, px + 1, y + 1, color) == 1) return bottom - y;
		return 0;
	}

	/** Pixels in the rectangle whose colour is within 40 of the given one in each channel. */
	static int count(Bitmap b, int left, int top, int right, int bottom, int color) {
		int n = 0;
		// The rectangle is half-open, with right and bottom excluded, and is clipped to the
		// bitmap, so bounds outside it simply count fewer pixels.
		for (int x = Math.max(0, left); x < Math.min(b.getWidth(), right); x++)
			for (int y = Math.max(0, top); y < Math.min(b.getHeight(), bottom); y++) {
				int p = b.getPixel(x, y);
				// Each channel must differ by less than 40, and alpha is ignored, so blended or
				// anti-aliased edges near the colour still count.
				if (Math.abs(Color.red(p) - Color.red(color)) < 40 && Math.abs(Color.green(p) - Color.green(color)) < 40
						&& Math.abs(Color.blue(p) - Color.blue(color)) < 40)
					n++;
			}
		return n;
	}
}
