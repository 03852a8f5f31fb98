/*
 * Marks Parabolic SAR values on a chart with cross markers through a BarColorizer, and paints a
 * small two-cross legend sample through drawOverlay. The multiplier comes from app properties at
 * construction and on each isStandalone call, or from loadFromDict, and is written out through
 * getType. onResume runs a Smoother over the model's series with that multiplier and hands the
 * bars, values and color to the colorizer, which is built lazily and dropped by reset.
 */
package com.fennevel.ssgen.commonobjc.domain.documents.overlaytypes;

import org.json.simple.JSONValue;

import com.fennevel.StockSpyApp;
import com.fennevel.ssgen.BaseChartLayer;
import com.fennevel.ssgen.Canvas2;
import com.fennevel.ssgen.CollectionUtils;
import com.fennevel.ssgen.NumberUtils;
import com.fennevel.ssgen.Point;
import com.fennevel.ssgen.cell.DpUtil;
import com.fennevel.ssgen.commonobjc.cacharts.BarColorizer;
import com.fennevel.ssgen.commonobjc.cacharts.CrossMarker;
import com.fennevel.ssgen.commonobjc.cacharts.ListValueSeries;
import com.fennevel.ssgen.commonobjc.cacharts.OverlayPainter;
import com.fennevel.ssgen.commonobjc.chart.PriceScale;
import com.fennevel.ssgen.commonobjc.domain.AppProperties;
import com.fennevel.ssgen.commonobjc.domain.ChartModel;
import com.fennevel.ssgen.commonobjc.domain.indicators.Smoother;
import com.fennevel.ssgen.commonobjc.utils.CalendarProvider;
import com.fennevel.ssgen.commonobjc.utils.ColorUtils;

import java.text.NumberFormat;
import java.util.Map;

public class ParabolicSarOverlayType extends BaseOverlayType implements
		OverlayPainter {
	private ChartModel chartModel;
	private BarColorizer barColorizer;
	private Number multiplier;

	public ParabolicSarOverlayType() {
		setName("psar");
		loadSettings();
		// The color is set after loadSettings; a later loadFromDict replaces it.
		setColor2(ColorUtils.toArgb(1.0, 0.0, 0.0, 1.0));
	}

	@Override
	public void reset() {
		barColorizer = null;
	}

	public BarColorizer getBarColorizer() {
		if (barColorizer == null) {
			barColorizer = new BarColorizer(StockSpyApp.getInstance());
			barColorizer.setRenderer(new CrossMarker());
		}
		return barColorizer;
	}

	public void loadSettings() {
		NumberFormat numberFormat = NumberFormat.getInstance(CalendarProvider
				.getLocale());
		String multiplierSetting = ParabolicSarOverlayType.multiplierSetting();

		// multiplierSetting already falls back to the property default when unset, so this 0.02
		// applies only when the stored string fails to parse.
		double multiplier = 0.02;
		try {
			multiplier = numberFormat.parse(multiplierSetting).doubleValue();
		} catch (Throwable e) {
		}

		setMultiplier(Double.valueOf(multiplier));
	}

	public static String defaultMultiplier() {
		return AppProperties.getString("psarMultiplier.default", "0.02");
	}

	public static String multiplierSetting() {
		String multiplierString = AppProperties.getString("psarMultiplier",
				defaultMultiplier());
		return multiplierString;
	}

	public static void saveMultiplier(String s) {
		AppProperties.storeProperty("psarMultiplier", s);
	}

	@Override
	public BaseChartLayer getChartData() {
		return getBarColorizer();
	}

	@Override
	public boolean isStandalone() {
		// Re-reading settings here replaces a multiplier set through loadFromDict or setMultiplier
		// with the stored one.
		loadSettings();
		return true;
	}

	@Override
	public void setLineSeriesConfig(PriceScale lsc) {
		getBarColorizer().setConverter(lsc);
	}

	@Override
	public void setDataRange(ChartModel d1) {
		setChartModel(d1);
	}

	@Override
	public void onResume() {
		ChartModel data = getChartModel();
		// Nothing is computed until setDataRange supplies a model; the values are recomputed from
		// the whole series on each resume.
		if (data != null) {
			Smoother smoother = new Smoother();
			ListValueSeries series = new ListValueSeries();
			series.setValues(smoother.smooth(data.getSeries(),
					NumberUtils.toDouble(getMultiplier())));
			getBarColorizer().setBars(data.getSeries());
			getBarColorizer().setColor(getColor());
			getBarColorizer().setSp(series);
		}
	}

	@Override
	public void onRefresh() {
		getBarColorizer().update();
	}

	@Override
	public String getTitle2() {
		// E.g. multiplier 0.02 gives "psar0.02".
		return String.format("%s%s", getName(), getMultiplier());
	}

	@Override
	public String toJSONString() {
		return JSONValue.toJSONString(getType());

	}

	@Override
	public Object getType() {

		// Arguments come as value then key; the color is converted from ARGB to RGBA, which
		// loadFromDict undoes.
		return CollectionUtils.reverseMapOf(getName(), "type",
				new Integer(ColorUtils.argbToRgba(getColor())), "color",
				getMultiplier(), "multiplier");

	}

	@Override
	public void loadFromDict(Map value) {

		setColor2(ColorUtils.rgbaToArgb(((Number) (value.get("color")))
				.intValue()));
		// Both keys must be present and numeric, or the cast or the intValue call throws.
		setMultiplier(((Number) (value.get("multiplier"))));

	}

	@Override
	public String getTitle() {
		// E.g. multiplier 0.02 gives "PSAR (0.02)".
		return String.format("PSAR (%.2f)", NumberUtils.toDouble(getMultiplier()));
	}

	@Override
	public void drawOverlay(Point at, Canvas2 linkedCanvas)
	{
		// Draws two crosses as a legend sample: one in the up color 4dp right of and 1dp below the
		// anchor, one in the down color 8dp right of and 1dp above it.
		CrossMarker marker = new CrossMarker();
		linkedCanvas.setColor(BarColorizer.upColor());
		marker.addPoint(new Point(at.getX() + DpUtil.dpToPx(4.0F), at.getY() + DpUtil.dpToPx(1.0F)), linkedCanvas);
		linkedCanvas.setColor(BarColorizer.downColor());
		marker.addPoint(new Point(at.getX() + DpUtil.dpToPx(8.0F), at.getY() - DpUtil.dpToPx(1.0F)), linkedCanvas);
	}

	public ChartModel getChartModel() {
		return chartModel;
	}

	public void setChartModel(ChartModel data1) {
		this.chartModel = data1;
	}

	public Number getMultiplier() {
		return multiplier;
	}

	public void setMultiplier(Number multiplier) {
		this.multiplier = multiplier;
	}
}
