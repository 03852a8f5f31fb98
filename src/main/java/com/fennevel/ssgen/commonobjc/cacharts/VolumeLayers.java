/*
 * Stacks the volume chart's layers under a "Volume" title: a new VolumeBarsLayer, then the
 * inherited grid-lines, title and highlight layers, added in that order.
 */
package com.fennevel.ssgen.commonobjc.cacharts;

import android.content.Context;

import com.fennevel.ssgen.commonobjc.domain.ChartModel;

public class VolumeLayers extends ChartContainer {
	private VolumeBarsLayer volBars;

	public VolumeLayers(Context context) {
		super(context);
		
		getChartLabel().setLabel("Volume");
		
		setVolBars(new VolumeBarsLayer(context));
		addSublayer(getVolBars());

		addSublayer(getLinesLayer());
		addSublayer(getChartLabel());
		addSublayer(getHighlightBar());
	}

	@Override
	public void attachController(ChartModel cd) {
		// Also attaches the bars layer, so it registers as a listener on the same model.
		super.attachController(cd);
		
	    getVolBars().attachChartController(cd);
	}
	
	public VolumeBarsLayer getVolBars() {
		return volBars;
	}

	public void setVolBars(VolumeBarsLayer volBars) {
		this.volBars = volBars;
	}

}
