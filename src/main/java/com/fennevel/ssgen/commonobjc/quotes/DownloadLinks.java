/*
 * Provides a process-wide list of download entries, each a map with "name" and "url" keys, which
 * nameAt and urlAt read by index. The list is built on the first getLinks call. When the
 * "downloads.links" property is stored, the list is decoded from it by ValueCodec. Otherwise it is
 * made from four built-in entries whose URLs can each be overridden by its own property. Once set,
 * the list is kept until setLinks replaces it.
 */
package com.fennevel.ssgen.commonobjc.quotes;

import com.fennevel.ssgen.CollectionUtils;
import com.fennevel.ssgen.ValueCodec;
import com.fennevel.ssgen.commonobjc.domain.AppProperties;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Singleton for the list of download links.
 *
 */
public class DownloadLinks {

	private static DownloadLinks instance;
	
	
	private List<Map<String, String>> links;
	
	
	
	
	
	public List<Map<String, String>> getLinks() {

		if(links==null) {
			// read in from properties
			String links_str = AppProperties.readFromDatabase("downloads.links");
			// Only a missing property selects the built-in entries; a stored value is decoded
			// instead.
			if(links_str==null) {
				// fall back to built-in links, each overridable by its own property
				final List<Map<String, String>> list = Arrays.asList(
						CollectionUtils.reverseMapOf(
						"StockSpy for iPhone", "name", 
						AppProperties.getString("SSiPhone.url", "https://store.example/us/app/iphone-edition/id100000001?mt=8"), "url"),
						CollectionUtils.reverseMapOf(
						"StockSpy for iPad", "name",
						AppProperties.getString("SSiPad.url", "https://store.example/us/app/ipad-edition/id100000002?mt=8"), "url"),
						CollectionUtils.reverseMapOf(
						"StockSpy for Mac", "name", 
						AppProperties.getString("SSMac.url", "https://store.example/us/app/mac-edition/id100000003?mt=12"), "url"),
						CollectionUtils.reverseMapOf(
						"StockSpy for PC", "name", 
						AppProperties.getString("SSPC.url", "http://www.vendor.example/?fromAndroid"), "url"));
		
				setLinks(list);
			} else {
				setLinks((List<Map<String, String>>) ValueCodec.parse(links_str));
				
			}
		}
		
		return links;
	}

	


	public void setLinks(List<Map<String, String>> links) {
		this.links = links;
	}




	static public DownloadLinks getInstance() {
		synchronized (DownloadLinks.class) {
			if(instance==null) {
				instance = new DownloadLinks();
			}
		}
		return instance;
	}
	
	
	public int getCount() {
		return getLinks().size();
	}
	
	
	
	/**
	 * An index outside 0 to getCount()-1 throws, as List.get does; a map without a "name" key
	 * gives null.
	 */
	public String nameAt(int i) {
		return getLinks().get(i).get("name");
	}
	
	public String urlAt(int i) {
		return getLinks().get(i).get("url");
	}
	
}
