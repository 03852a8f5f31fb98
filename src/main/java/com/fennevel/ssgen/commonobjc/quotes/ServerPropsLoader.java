/*
 * Fetches a JSON object of properties from the configured URL and writes each entry into
 * AppProperties. Once SymbolRepository has loaded, it runs a subclass hook, seeds default feed and
 * link templates and posts "ServerPropsLoadedNotification". setUrl must be called before reload,
 * which fetches from getUrl.
 */
package com.fennevel.ssgen.commonobjc.quotes;

import com.fennevel.ssgen.EventBus;
import com.fennevel.ssgen.HttpUtil;
import com.fennevel.ssgen.ValueCodec;
import com.fennevel.ssgen.commonobjc.domain.AppProperties;
import com.fennevel.ssgen.commonobjc.domain.FeedTemplate;
import com.fennevel.ssgen.commonobjc.domain.LinkTemplate;
import com.fennevel.ssgen.commonobjc.domain.SymbolRepository;
import com.fennevel.ssgen.commonobjc.utils.ColorGenerator;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Loads server application properties into the local database.
 */
public class ServerPropsLoader {

private String url;

	public void reload() {
		String json = HttpUtil.fetch(getUrl());
		
		applyProperties(json);
	}
	
	
	

	public void applyProperties(String json) {
		// A null fetch result, or JSON whose top level is not an object, changes nothing and skips
		// the follow-up steps.
		if(json!=null) {
			Object o = ValueCodec.parse(json);
			if(o instanceof Map) {
				Map map = (Map)o;
				Set<String> keys = map.keySet();
				for(String key:keys) {
					Object obj = map.get(key);
					// Nested lists and maps are re-encoded to text with ValueCodec, because
					// properties are stored as strings.
					if ( obj instanceof List || obj instanceof Map ) {
						obj = ValueCodec.format(obj);
					}
					if ( obj.equals("<unset>") ) { // special value indicates we should unset
						AppProperties.removeProperty(key);
					} else {
						AppProperties.storeProperty(key, obj.toString());
					}
				}
				
				
				SymbolRepository.getInstance().whenLoaded(new Runnable() {
					public void run() {
						onPropsApplied();
						loadDefaultFeeds();
						
						// Inside the Runnable, this is the anonymous Runnable, so that is the
						// sender posted rather than the loader.
						EventBus.getInstance().post("ServerPropsLoadedNotification", this, null);
						
					}
				});
				
				
			}
		}
	}
	
	public void loadDefaultFeeds() {
		String url = AppProperties.readFromDatabase("default.autofeeds.url");
		String url2 = AppProperties.readFromDatabase("default.autolinks.url");
		// Templates are seeded only when the URL is set and none are stored yet, so existing
		// templates are not overwritten.
		if ( url != null && url.length() > 0 && FeedTemplate.loadAll2().size() == 0 )
		{
			String json = HttpUtil.fetch(url);
			if ( json != null )
			{
				List<FeedTemplate> l = FeedTemplate.parseFeedTemplates(json);
				ColorGenerator cg = new ColorGenerator();
				for ( FeedTemplate ft : l )
				{
					// Each feed gets the next color from one fresh ColorGenerator, so colors
					// follow the list order.
					ft.setColor(cg.nextColor());
				}
				FeedTemplate.saveFeedTemplates(l);
				EventBus.getInstance().post("FeedTemplatesChangedNotification", FeedTemplate.class);
			}
		}
		
		if ( url2 != null && url2.length() > 0 && LinkTemplate.loadAll().size() == 0 )
		{
			String json = HttpUtil.fetch(url2);
			if ( json != null )
			{
				LinkTemplate.saveAll(LinkTemplate.parseList(json));
			}
		}
	}
	/** Call-back for subclass */
	public void onPropsApplied() {
	}
	
	
	
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	
}
