/*
 * Drives the portrait symbol-details screen against the test quote server. Each test launches the
 * app through the inherited helpers, opens one symbol's details, then polls with waitUntil until
 * asynchronous data (quotes, history bars, statistics) reaches the views before asserting.
 * Expected header text is built by applying the app's own formatters to the live Symbol, so both
 * sides of each comparison format the same way. The chart tests read the shared
 * ChartOptionsDocument singleton to derive pane counts, and the settings test changes that
 * singleton and the stored AppProperties through the dialog forms.
 */
package com.fennevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TabWidget;

import com.fennevel.ssgen.commonobjc.cacharts.CAChartsCompositionView;
import com.fennevel.ssgen.commonobjc.domain.AbbreviatedNumberFormatter;
import com.fennevel.ssgen.commonobjc.domain.AppProperties;
import com.fennevel.ssgen.commonobjc.domain.BarRange;
import com.fennevel.ssgen.commonobjc.domain.KeyValuePair;
import com.fennevel.ssgen.commonobjc.domain.NumberFormatter;
import com.fennevel.ssgen.commonobjc.domain.Symbol;
import com.fennevel.ssgen.commonobjc.domain.SymbolRepository;
import com.fennevel.ssgen.commonobjc.domain.documents.ChartOptionsDocument;
import com.fennevel.ssgen.commonobjc.domain.documents.overlaytypes.BollingerBandsOverlayType;

import java.text.DecimalFormat;

import org.junit.Test;

/** The portrait details of a symbol opened from the list: header, chart tab, chart settings and stats tab. */
public class DetailsPageTest extends DetailsTestSupport {

	/** Prices move only while the market trades; a threshold of 0 s has the app ask for every price again at any hour. */
	@Test
	public void headerShowsTheQuoteAndFollowsNewPrices() {
		launch("Symbol.isPriceDataVeryStale", "0");
		// Sets the test server's tick to 300 ms, so the later wait for a changed price ends soon.
		server.setTickMillis(300);
		final Symbol symbol = openDetails("GOOG");
		// Requires a positive price and volume as well as the formatted price in the header; the
		// view check alone could match a price that has not arrived yet.
		waitUntil("quote", () -> symbol.getPrice() > 0 && symbol.getVolume() > 0
				&& text(R.id.symbolDetailsPricej).equals(new NumberFormatter().formatValue(symbol)));
		assertEquals("GOOG: Gamma Online Group Inc.", text(R.id.symbolDetailsCompanyName));
		assertEquals(new NumberFormatter().formatChange(symbol), text(R.id.symbolDetailsChangeText));
		// Volumes are compared in the abbreviated form the header prints, not as raw numbers.
		AbbreviatedNumberFormatter abbreviated = new AbbreviatedNumberFormatter();
		assertEquals(abbreviated.formatAbbreviated(symbol.getVolume()), text(R.id.symbolDetailsVol));
		// The average volume arrives on its own and reads "-" until then, so it is awaited before
		// the comparison.
		waitUntil("average volume", () -> !text(R.id.symbolDetailsAvgVol).equals("-"));
		assertEquals(abbreviated.formatAbbreviated(symbol.getAvgVolume()), text(R.id.symbolDetailsAvgVol));
		// Expected day range: a locale-default DecimalFormat capped at two fraction digits, so a
		// low of 101.5 and a high of 103.257 read "101.5 - 103.26".
		DecimalFormat two = new DecimalFormat();
		two.setMaximumFractionDigits(2);
		assertEquals(two.format(symbol.getLow()) + " - " + two.format(symbol.getHigh()), text(R.id.symbolDetailsDayRange));

		// Held in a final local so the lambda can compare later prices with it.
		final double first = symbol.getPrice();
		waitUntil("a new price from the server", () -> symbol.getPrice() != first);
		// A second wait is needed because the Symbol can change before the header is redrawn.
		waitUntil("the new price in the header", () -> text(R.id.symbolDetailsPricej).equals(new NumberFormatter().formatValue(symbol)));
	}

	@Test
	public void chartTabSwitchesPeriodsAndHighlightsTheTouchedBar() {
		launch();
		openDetails("AAPL");
		waitForChart();
		CAChartsCompositionView view = activity.findViewById(R.id.detailChart);
		ChartOptionsDocument options = ChartOptionsDocument.getInstance();
		// One price pane, plus news when shown, plus a volume pane unless volume is combined with
		// price, plus one per study; news on, separate volume and two studies give 1+1+1+2 = 5.
		assertEquals(1 + (options.isDisplayNews() ? 1 : 0) + (options.isCombineVolAndPrice() ? 0 : 1) + options.getStudyList().size(),
				view.getCharts().size());
		// Listed in the order of BarRange.values(), so index i pairs each button with its range.
		int[] buttons = { R.id.detailPeriodIntraday, R.id.detailPeriodIntradayWeek, R.id.detailPeriodDay, R.id.detailPeriodWeek, R.id.detailPeriodMonth };
		int[] bars = new int[buttons.length];
		// Goes from the last range to the first; each pass checks the controller and the saved
		// chartController.barRange at once, then waits for bars of that range before counting
		// them.
		for (int i = buttons.length - 1; i >= 0; i--) {
			final BarRange range = BarRange.values()[i];
			click(buttons[i]);
			assertEquals(range, chart().getBarRange());
			assertEquals(String.valueOf(range.getValue()), AppProperties.getString("chartController.barRange", null));
			waitUntil(range + " bars", () -> chart().getSeries() != null && chart().getSeries().getRangeType() == range);
			waitForChart();
			assertTrue(activity.findViewById(buttons[i]).isSelected());
			bars[i] = chart().getSeries().getBarCount();
		}
		// the same years of history come in fewer bars the longer each bar is
		assertTrue(bars[2] > bars[3] && bars[3] > bars[4]);

		// Touch point at the horizontal middle and a fifth of the way down; indexAt maps x to a
		// bar before the touch so the selection can be compared with it.
		float x = view.getWidth() / 2f, y = view.getHeight() / 5f;
		int bar = view.getPriceChart().indexAt(x);
		// Only an ACTION_DOWN is sent; idle() runs the queued work before the selected index is
		// read.
		view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, x, y, 0));
		idle();
		assertTrue(bar >= 0 && bar < chart().getSeries().getBarCount());
		assertEquals(bar, chart().getSelectedIndex());
	}

	@Test
	public void chartSettingsChangesShowOnTheChartAfterDone() {
		launch();
		openDetails("GOOG");
		waitForChart();
		CAChartsCompositionView view = activity.findViewById(R.id.detailChart);
		// Pane count and Bollinger state are captured before the form opens, as the baseline for
		// the checks after Done.
		int panes = view.getCharts().size();
		boolean bands = ChartOptionsDocument.getInstance().hasOverlay(new BollingerBandsOverlayType());
		click(R.id.tabletDetailChartSettings);
		DialogFragment form = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("chartSettings");
		assertNotNull(form);
		View content = form.getView();
		// The Bollinger box flips from whatever state it had, hence assertNotEquals at the end;
		// RSI must start unchecked so one click turns it on and adds exactly one pane.
		find(content, CheckBox.class, "Bollinger Bands").performClick();
		CheckBox rsi = find(content, CheckBox.class, "RSI");
		assertFalse(rsi.isChecked());
		rsi.performClick();
		idle();
		find(content, Button.class, "Edit (").performClick();
		idle();
		DialogFragment bandsForm = null;
		// The band settings dialog is taken as a DialogFragment other than the first form; if
		// several match, the last one listed wins.
		for (android.support.v4.app.Fragment f : activity.getSupportFragmentManager().getFragments())
			if (f != form && f instanceof DialogFragment) bandsForm = (DialogFragment) f;
		// A null label makes find return an EditText of the band form, used as its period field.
		EditText period = find(bandsForm.getView(), EditText.class, null);
		period.requestFocus();
		period.setText("25");
		// Done is pressed on the inner form first, then on the outer one; the stored values are
		// checked only after both.
		bandsForm.getView().findViewById(R.id.dynamicFormButton).performClick();
		idle();
		content.findViewById(R.id.dynamicFormButton).performClick();
		idle();

		assertNotEquals(bands, ChartOptionsDocument.getInstance().hasOverlay(new BollingerBandsOverlayType()));
		assertTrue(ChartOptionsDocument.getInstance().hasStudy("rsi"));
		assertEquals(panes + 1, view.getCharts().size());
		assertEquals("25", AppProperties.getString("bbandsPeriod", null));
		// The settings dialog counts as closed if it is being removed, has no dialog, or its
		// dialog no longer shows.
		assertTrue(form.isRemoving() || form.getDialog() == null || !form.getDialog().isShowing());
	}

	@Test
	public void statsTabShowsTheKeyStatisticsInFourGroups() {
		launch();
		// the stats show the name the quote brought: open them once it is there
		waitUntil("the quote of CVX", () -> SymbolRepository.getInstance().getSymbolByName("CVX") != null
				&& SymbolRepository.getInstance().getSymbolByName("CVX").getCompanyName() != null);
		openDetails("CVX");
		// Tab index 2 is the stats tab.
		selectTab(2);
		// the tab bar takes the theme's tab widget style (its tabs are as wide as the widest)
		assertTrue(((TabWidget) activity.findViewById(android.R.id.tabs)).isMeasureWithLargestChildEnabled());
		final ExpandableListView list = activity.findViewById(R.id.symbolDetailsStats);
		// The statistics load after the tab opens, so the test waits for rows in group 0.
		waitUntil("statistics", () -> list.getExpandableListAdapter().getChildrenCount(0) > 0);
		ExpandableListAdapter stats = list.getExpandableListAdapter();
		// Four group titles and, by the same index, the key of each group's first row.
		String[] titles = { "Overview", "Price History", "Dividend", "Ratios/Other" };
		String[] firstKeys = { "Name", "52wk Range", "Dividend/Share", "P/E" };
		assertEquals(4, stats.getGroupCount());
		for (int g = 0; g < 4; g++) {
			assertEquals(titles[g], stats.getGroup(g));
			assertEquals(firstKeys[g], ((KeyValuePair) stats.getChild(g, 0)).getKey());
		}
		assertEquals("Civex Energy Corp.", ((KeyValuePair) stats.getChild(0, 0)).getValue());
	}
}
