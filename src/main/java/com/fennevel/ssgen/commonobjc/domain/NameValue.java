/*
 * Holds a name and value string and serializes them for json-simple as an object with name and
 * value keys.
 */
package com.fennevel.ssgen.commonobjc.domain;

import org.json.simple.JSONAware;
import org.json.simple.JSONValue;

import com.fennevel.ssgen.CollectionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Serializes as a name/value map through the JSONAware contract.
 */
public class NameValue implements JSONAware {
	
	private String name;
	private String value;
	
	
	@Override
	public String toJSONString() {
		return JSONValue.toJSONString(toMap());
	}

	/**
	 * reverseMapOf takes value, key pairs, so this yields {name: name, value: value}.
	 */
	public Object toMap() {
		// arguments are value, key pairs
		return CollectionUtils.reverseMapOf(name,"name",value,"value");
	}
	
	/**
	 * Each map must carry String entries under name and value; a missing entry leaves that field
	 * null, and a non-String one fails the cast.
	 */
	public static ArrayList fromMaps(List<Map> entries) {
		ArrayList <NameValue>ret=new ArrayList<NameValue>(10);
		for ( Map m : entries) {
			NameValue x=new NameValue();
			x.setName( (String)m.get("name"));
			x.setValue( (String)m.get("value"));
			ret.add(x);
		}
		return ret;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}

}
