/*
 * Draws one volume bar per price bar, coloured by whether the bar closed below its open. Bars are
 * sized by the PriceScale that VolumeChartView hands over through setVolumeConverter. The layer
 * registers as a ChartListener on the attached model but ignores the callbacks; drawing reads the
 * controller's series directly.
 */
package com.fennevel.ssgen.commonobjc.cacharts;

import android.content.Context;

import com.fennevel.ssgen.Canvas2;
import com.fennevel.ssgen.RectF2;
import com.fennevel.ssgen.commonobjc.chart.PriceScale;
import com.fennevel.ssgen.commonobjc.domain.ChartListener;
import com.fennevel.ssgen.commonobjc.domain.ChartModel;
import com.fennevel.ssgen.commonobjc.domain.Feed;
import com.fennevel.ssgen.commonobjc.domain.PriceBar;
import com.fennevel.ssgen.commonobjc.domain.Symbol;
import com.fennevel.ssgen.commonobjc.quotes.ColorPalette;

public class VolumeBarsLayer extends BarLayer implements ChartListener {
	private PriceScale volumeConverter;
	private ChartModel chartController;
	
	private int downDayColor = ColorPalette.getRed();
	private int upDayColor = ColorPalette.getGreen();

	public VolumeBarsLayer(Context context) {
		super(context);
	}
	
	public void onReset() {
	}

	public void onPause() {
	}

	public void onResume() {
	}

	@Override
	public boolean shouldDrawBars() {
		// Draws nothing without a controller, a series or at least one bar.
		return ((getChartController() != null) && 
				(getChartController().getSeries() != null) && 
				(getChartController().getSeries().getBarCount() > 0));
	}

	public void onQuoteRefreshed(Symbol s, ChartModel qd) {
	}

	public void onQuoteLoaded(Symbol s, ChartModel qd) {
	}

	public void onDataLoaded(Feed feed, Symbol symbol, int loadType, int loadedCount) {
	}

	public void onLoadStarted() {
	}

	public void onCrosshairMoved(int prop, Object value) {
	}

	public void onSelectionChanged(int selectedIndex, int index) {
	}
	
    @Override
    public void drawBar(int bar, RectF2 rect, Canvas2 gc) {
        // draw an individual bar
    	if (bar < getChartController().getSeries().getBarCount()) {
            PriceBar qp = (PriceBar) getChartController().getSeries().getBars().get(bar);
            if (qp != null) {
                // Uses the down colour only when open exceeds close; an unchanged bar gets the up
                // colour.
                boolean neg = (qp.getOpen() > qp.getClose());
                
                gc.setFillColor(neg ? getDownDayColor() : getUpDayColor());
                
                // Without a converter, the fill colour is set but no bar is filled.
                if (volumeConverter != null) {
                	// Modifies the passed rect: its top moves to the volume's pixel and its height
                	// runs to the frame bottom, so a pixel of 40 in a 100-pixel frame gives a
                	// height of 60.
                	rect.getOrigin().setY(volumeConverter.toPixel(qp.getVolume()));
                	rect.getSize().setHeight(getFrame().getSize().getHeight() - rect.getOrigin().getY());
                	gc.fillRect(rect);                	
                }
            }
    	}
    }

    /**
     * Unregisters from the previous model before registering with the new one, so the layer
     * listens to one model at a time; passing null only detaches it.
     */
    public void attachChartController(ChartModel qd) {
    	ChartModel q = getChartController();
        if (q != null) {
            q.removeListener(this);
        }
        setChartController(qd);
        if (qd != null) {
            qd.addListener(this);
        }
    }

	public ChartModel getChartController() {
		return chartController;
	}

	public void setChartController(ChartModel chartController) {
		this.chartController = chartController;
	}

	public int getDownDayColor() {
		return downDayColor;
	}

	public void setDownDayColor(int downDayColor) {
		this.downDayColor = downDayColor;
	}

	public int getUpDayColor() {
		return upDayColor;
	}

	public void setUpDayColor(int upDayColor) {
		this.upDayColor = upDayColor;
	}

	public PriceScale getVolumeConverter() {
		return volumeConverter;
	}

	public void setVolumeConverter(PriceScale volumeConverter) {
		this.volumeConverter = volumeConverter;
	}

}
