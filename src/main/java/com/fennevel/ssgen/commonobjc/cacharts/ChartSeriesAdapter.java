/*
 * Presents two separate callbacks as one NumericSeries: size2 comes from the count source and
 * getValue(i) comes from the value source. Both must be set before either method is called.
 */
package com.fennevel.ssgen.commonobjc.cacharts;

import com.fennevel.ssgen.callbacks.CountSourceVariant;
import com.fennevel.ssgen.callbacks.ValueSourceVariant;

public class ChartSeriesAdapter implements NumericSeries {


    private CountSourceVariant dataSource;
    private ValueSourceVariant valueScale;

    @Override
    public double getValue(int i) {

        // Calls valueAt on the value source directly; the index is not checked against size2.
        return getValueScale().valueAt(i);
    }

    @Override
    public int size2() {

        // The series length is whatever the count source reports.
        return getDataSource().count();
    }


    //<editor-fold desc="GETTERS AND SETTERS">
    public CountSourceVariant getDataSource() {
        return dataSource;
    }

    public void setDataSource(CountSourceVariant dataSource) {
        this.dataSource = dataSource;
    }

    public ValueSourceVariant getValueScale() {
        return valueScale;
    }

    public void setValueScale(ValueSourceVariant valueScale) {
        this.valueScale = valueScale;
    }
    //</editor-fold>
}
