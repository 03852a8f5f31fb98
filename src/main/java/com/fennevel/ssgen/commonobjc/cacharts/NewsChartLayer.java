/*
 * Chart container that adds a news bar layer first, then the inherited lines, label and highlight
 * layers, and passes the attached model on to the bar layer as well as to the base container.
 */
package com.fennevel.ssgen.commonobjc.cacharts;

import android.content.Context;

import com.fennevel.ssgen.commonobjc.domain.AppProperties;
import com.fennevel.ssgen.commonobjc.domain.ChartModel;

public class NewsChartLayer extends ChartContainer {
	private NewsBarsLayer newsBars;

	public NewsChartLayer(Context context) {
		super(context);
		getChartLabel().setLabel(AppProperties.getString("newschart.label","News (Touch to Highlight)") );
		setNewsBars(new NewsBarsLayer(context));
		
		addSublayer(getNewsBars());
		addSublayer(getLinesLayer()); 
		addSublayer(getChartLabel());
		addSublayer(getHighlightBar());
	}

	@Override
	public void attachController(ChartModel chartController) {
		// The base container receives the model before the bar layer does.
		super.attachController(chartController);
		getNewsBars().bindChartController(chartController);
	}

	public NewsBarsLayer getNewsBars() {
		return newsBars;
	}

	public void setNewsBars(NewsBarsLayer newsBars) {
		this.newsBars = newsBars;
	}
	
	

}
