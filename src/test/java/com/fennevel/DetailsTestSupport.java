/*
 * Test base for the details screens. It clears the settings flag and the chart options before each
 * test, so that both are read again under the device-like environment. openDetails searches the
 * launched list for a symbol's row and taps it. waitForChart lets a test wait until the chart has
 * fully settled. chart and text read from the current activity, so they follow activity after a
 * recreation.
 */
package com.fennevel;

import android.widget.ExpandableListAdapter;
import android.widget.TabHost;
import android.widget.TextView;

import com.fennevel.ssgen.commonobjc.chart.ChartController;
import com.fennevel.ssgen.commonobjc.domain.Symbol;

import org.junit.Before;

/** Opens one symbol's details from the launched app's list. */
public abstract class DetailsTestSupport extends ShellTestBase {

	/** The application's start reads settings before any test sets java.vendor.url: read them again; default chart options. */
	@Before
	public void readSettingsAgain() throws Exception {
		// Clearing these makes the next reads rebuild them, which keeps chart options at their
		// defaults even when a test before this one changed them.
		setStatic("com.fennevel.ssgen.commonobjc.domain.AppProperties", "isAndroidFlag", null);
		setStatic("com.fennevel.ssgen.commonobjc.domain.documents.ChartOptionsDocument", "instance", null);
	}

	/** Taps the symbol's row in the list, once the prices are read from the local server, and waits for its details. */
	Symbol openDetails(final String name) {
		waitForServerProps();
		// Holds the group and child found inside the lambda, which cannot assign to a local
		// variable.
		final int[] at = new int[2];
		waitUntil("row of " + name, () -> {
			ExpandableListAdapter a = list().getExpandableListAdapter();
			// The adapter can be null until the list is set up, so the loop then returns false and
			// waits.
			for (int g = 0; a != null && g < a.getGroupCount(); g++)
				for (int c = 0; c < a.getChildrenCount(g); c++)
					if (name.equals(((Symbol) a.getChild(g, c)).getSymbolName())) {
						at[0] = g;
						at[1] = c;
						return true;
					}
			return false;
		});
		// The symbol is read before the tap, while the list is still on screen.
		Symbol symbol = (Symbol) list().getExpandableListAdapter().getChild(at[0], at[1]);
		tapRow(at[0], at[1]);
		waitUntil("details of " + name, () -> activity.findViewById(R.id.symbolDetailsCompanyName) != null);
		return symbol;
	}

	void selectTab(int index) {
		((TabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTab(index);
		idle();
	}

	void waitForChart() {
		// Waits until the chart has settled and has at least one bar. The idle that follows runs
		// the refresh posted by the index build.
		waitUntil("chart data", () -> AppTestState.chartSettled(chart()) && chart().getSeries().getBarCount() > 0);
		idle();
	}

	ChartController chart() {
		// Read from activity each time, so it follows the current instance after a recreation.
		return activity.getDetailController();
	}

	String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
