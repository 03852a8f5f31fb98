/*
 * Holds an overlay's type, an ordered list of parameter names, a parameter map, keyed entry maps
 * and the factory it came from, and turns them into a key string or JSON. Changes go through copy
 * or withParam, which return a new definition, so the original's lists and map stay as they were.
 */
package com.fennevel.ssgen.commonobjc.domain.documents.overlaydef;

import org.json.simple.JSONAware;
import org.json.simple.JSONValue;

import com.fennevel.ssgen.callbacks.AltChartFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OverlayDefinition implements JSONAware
{ 
	private AltChartFactory source;
	private List<Map> entries;

	private HashMap params;
	private String label;

	private String type;

	private List<String> paramNames;

	/**
	 * Builds the type, then "-", the name and its value for each name in paramNames order; e.g.
	 * type "sma" with names ["period"] and period 20 gives "sma-period20". Params whose names are
	 * not in paramNames are left out.
	 */
	public String toKeyString()
	{
		StringBuilder builder = new StringBuilder();
		builder.append(getType());
		for (String param : getParamNames())
		{
			builder.append("-");
			builder.append(param);
			builder.append(getParams().get(param));
			
		}
		return builder.toString();
	}
	@Override
	public String toJSONString() {
		
		return JSONValue.toJSONString(toMap());
	}
	public Object toMap() {
		HashMap value = new HashMap();
		value.put("type",getType());
		// Params are added after "type", so a param named "type" replaces it.
		value.putAll(getParams());
		return value;
	}
	public OverlayDefinition copy() {
		
		OverlayDefinition result = new OverlayDefinition();
		result.setType(getType());
		result.setParamNames(new ArrayList<String>(getParamNames()));
		result.setParams(new HashMap(getParams()));
		// The lists and the map are new, but the entry maps inside and the source are shared with
		// the original.
		result.setEntries(new ArrayList<Map>(getEntries()));
		result.setSource(getSource());
		return result;
	}
	public Map findEntry(String entry) {
		
		for (Map e : getEntries())
		{
			// Returns the first match; an entry with no "key" throws NullPointerException here.
			if (e.get("key").equals(entry)) return e;
		}
		return null;
	}
	public OverlayDefinition withParam(Object newValue, String key) {
		OverlayDefinition copy = copy();
		copy.getParams().put(key,newValue);
		return copy;
	}
	public AltChartFactory getSource() {
		return source;
	}
	public void setSource(AltChartFactory x) {
		this.source = x;
	}
	public List<Map> getEntries() {
		return entries;
	}
	public void setEntries(List<Map> x) {
		this.entries = x;
	}
	public HashMap getParams() {
		return params;
	}
	public void setParams(HashMap x) {
		this.params = x;
	}
	public void setLabel(String label2) {
		label = label2;
	}
	public String getType() {
		return type;
	}
	public void setType(String x) {
		this.type = x;
	}
	public List<String> getParamNames() {
		return paramNames;
	}
	public void setParamNames(List<String> x) {
		this.paramNames = x;
	}
}
