/*
 * Base for chart overlays that carry a name and a color and are serialized to JSON. Subclasses
 * override the chart hooks: data layer, price scale, data range, resume, refresh, title, type and
 * loading from a map. toJSONString serializes whatever getType returns with JSONValue, so a
 * subclass's getType decides the stored form. Each hook a subclass does not override passes 0 to
 * Asserts.checkNonZero with a not-implemented message, and the ones that return a value then
 * return null. reset is a no-op.
 */
package com.fennevel.ssgen.commonobjc.domain.documents.overlaytypes;

import org.json.simple.JSONAware;
import org.json.simple.JSONValue;

import com.fennevel.ssgen.Asserts;
import com.fennevel.ssgen.BaseChartLayer;
import com.fennevel.ssgen.commonobjc.chart.PriceScale;
import com.fennevel.ssgen.commonobjc.cacharts.ColoredItem;
import com.fennevel.ssgen.commonobjc.cacharts.NamedItem;
import com.fennevel.ssgen.commonobjc.domain.ChartModel;

import java.util.Map;

public abstract class BaseOverlayType implements JSONAware, NamedItem, ColoredItem
{
    private String name;
    private int color;

    public abstract boolean isStandalone();

    public BaseChartLayer getChartData()
    {
        Asserts.checkNonZero(0, "Not implemented!");
        return null;
    }
    public void reset()
    {
        // no-op in base
    }
    public void setLineSeriesConfig(PriceScale config)
    {
        Asserts.checkNonZero(0, "Not implemented!");
    }
    public void setDataRange(ChartModel dataRange)
    {
        Asserts.checkNonZero(0, "Not implemented!");
    }
    public void onResume()
    {
        Asserts.checkNonZero(0, "Not implemented!");
    }
    public void onRefresh()
    {
        Asserts.checkNonZero(0, "Not implemented!");
    }

    public String getTitle2()
    {
        Asserts.checkNonZero(0, "Not implemented!");
        return null;
    }

    @Override
    public String toJSONString()
    {
        Object t = getType();
        return JSONValue.toJSONString(t);
    }
    public Object getType()
    {
        Asserts.checkNonZero(0, "Not implemented!");
        return null;
    }
    public void loadFromDict(Map dict)
    {
        Asserts.checkNonZero(0, "Not implemented!");
    }

    @Override
    public int getColor() {
        return color;
    }

    /**
     * The color stored here is what getColor returns, as long as a subclass does not override
     * getColor.
     */
    public void setColor2(int color) {
        this.color = color;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
