/*
 * Supplies axis labels from a ChartModel's items. The count is the number of items; the text comes
 * from the model's getLabel; the position comes from mapping the item's integer value through
 * ChartScale over the given width.
 */
package com.fennevel.ssgen.commonobjc.cacharts;

import com.fennevel.ssgen.NumberUtils;
import com.fennevel.ssgen.commonobjc.domain.ChartModel;

public class ChartLabelProvider implements LabelProvider {
    private ChartModel chartController;

    //<editor-fold desc="LABEL PROTOCOL">
    @Override
    public int getLabelCount() {
        ChartModel ccc = getChartController();
        // Returns 0 when there is no controller or the controller has no items, so callers draw no
        // labels.
        return (ccc != null && ccc.getItems() != null) ? ccc.getItems().size() : 0;
    }

    @Override
    public String getLabelText(int i) {
        // Returns an empty string when there is no controller.
        return (getChartController() != null) ? getChartController().getLabel(i) : "";
    }

    @Override
    public float getLabelValue(int i, float width) {
        // Needs a controller with items, since there is no null check here. The item is turned
        // into an int before being mapped to a grid position.
        int lineValue = NumberUtils.toInt((Number) getChartController().getItems().get(i));
        return ChartScale.gridPosition(width, ChartScale.getScale(), lineValue);

    }
    //</editor-fold>


    //<editor-fold desc="GETTERS AND SETTERS">
    public ChartModel getChartController() {
        return chartController;
    }

    public void setChartController(ChartModel chartController) {
        this.chartController = chartController;
    }
    //</editor-fold>
}
