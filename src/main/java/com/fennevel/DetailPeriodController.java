/*
 * Wires the detail chart screen to the shared detail controller held by MainActivity. setup binds
 * the chart view, gives each period button a click handler and hooks up the settings button. A
 * period tap changes the controller's bar range, refreshes the buttons' selected state and reloads
 * the current selection. releaseChart detaches the chart's observers and belongs at the end of the
 * view's life.
 */
package com.fennevel;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;

import com.fennevel.chartsettings.ChartSettings;
import com.fennevel.ssgen.commonobjc.cacharts.ChartContainerView;
import com.fennevel.ssgen.commonobjc.chart.ChartController;
import com.fennevel.ssgen.commonobjc.domain.BarRange;
import com.fennevel.ssgen.commonobjc.domain.SymbolSelection;
import com.fennevel.ui.forms.DynamicForm;

/**
 * Binds a chart view to the detail controller, and its period buttons and chart settings button
 * to the controller's bar range and the chart settings form.
 */
public class DetailPeriodController {

	// One button per bar range, in the order of BarRange.values().
	private static final int[] PERIOD_BUTTON_IDS = new int[] {
			R.id.detailPeriodIntraday, R.id.detailPeriodIntradayWeek, R.id.detailPeriodDay,
			R.id.detailPeriodWeek, R.id.detailPeriodMonth };

	private Fragment host;
	private ChartController controller;
	private ChartContainerView chartView;
	private Button[] periodButtons;

	public void setup(View rootView, Fragment host) {
		this.host = host;
		// The host must sit in a MainActivity; any other activity fails this cast.
		controller = ((MainActivity) host.getActivity()).getDetailController();
		chartView = (ChartContainerView) rootView.findViewById(R.id.detailChart);
		chartView.bindController(controller);

		periodButtons = new Button[PERIOD_BUTTON_IDS.length];
		for (int i = 0; i < PERIOD_BUTTON_IDS.length; i++) {
			// Button i is tied to BarRange.values()[i], so the id array must follow the enum
			// order. More ids than ranges would throw an index error here.
			final BarRange range = BarRange.values()[i];
			periodButtons[i] = (Button) rootView.findViewById(PERIOD_BUTTON_IDS[i]);
			periodButtons[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selectPeriod(range);
				}
			});
		}
		updatePeriodButtons();

		rootView.findViewById(R.id.tabletDetailChartSettings).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showChartSettings();
			}
		});

		// A chart made after the history arrived is handed the loaded series at once.
		if (controller.getSeries() != null && controller.getSeries().isLoaded()) {
			controller.reloadPriceHistory();
		}
	}

	/**
	 * A new range is stored by the controller and the selected symbol is loaded again with it.
	 */
	public void selectPeriod(BarRange range) {
		// Tapping the period that is already active does nothing, so no reload is started.
		if (controller.getBarRange() == range) return;
		controller.setBarRange(range);
		updatePeriodButtons();
		// The range is set before loading, so the reload for the current selection uses the new
		// range.
		controller.loadRequest(SymbolSelection.getInstance());
	}

	private void updatePeriodButtons() {
		for (int i = 0; i < periodButtons.length; i++) {
			// At most one button shows as selected: the one whose range matches the controller's.
			periodButtons[i].setSelected(BarRange.values()[i] == controller.getBarRange());
		}
	}

	public void showChartSettings() {
		FragmentTransaction ft = host.getFragmentManager().beginTransaction();
		DynamicForm.DynamicFormFragment fragment = new DynamicForm.DynamicFormFragment();
		fragment.attachForm(new DynamicForm(new ChartSettings()));
		fragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
		fragment.show(ft, "chartSettings");
	}

	public void releaseChart() {
		// Called when the chart page is released, so the shared controller keeps no observers from
		// this chart view.
		chartView.unregisterObservers();
	}
}
