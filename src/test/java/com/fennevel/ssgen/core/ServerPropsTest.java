/*
 * Loads a server JSON answer with ServerPropsLoader and checks how its values become settings.
 * Strings and numbers are stored, arrays are stored as JSON text, and "<unset>" deletes a key. The
 * two default template URLs in the answer are fetched and saved as feed and link templates. A
 * second reload makes only the settings request, since templates already exist.
 */
package com.fennevel.ssgen.core;

import static org.junit.Assert.*;

import com.fennevel.ssgen.commonobjc.domain.AppProperties;
import com.fennevel.ssgen.commonobjc.domain.FeedTemplate;
import com.fennevel.ssgen.commonobjc.domain.LinkTemplate;
import com.fennevel.ssgen.commonobjc.quotes.ServerPropsLoader;

import java.util.List;

import org.junit.Test;

/** The server's JSON answer stored as settings; "<unset>" removes a key; default templates. */
public class ServerPropsTest extends CoreTestBase {

	@Test
	public void answerIsStoredAsSettingsAndDefaultTemplatesFetched() throws Exception {
		startHost();
		AppProperties.storeProperty("old.key", "x");
		// There is one value of each kind: string "9", number 3, an array, and "<unset>" for
		// old.key, which was stored just before. The template URLs point back at this host.
		answers.put("/props", "{\"quoteRefreshInterval\":\"9\",\"count\":3,\"list\":[\"a\",\"b\"],\"old.key\":\"<unset>\","
				+ "\"default.autofeeds.url\":\"" + base + "/t.feedtemplates\",\"default.autolinks.url\":\"" + base + "/t.linktemplates\"}");
		answers.put("/t.feedtemplates", "[{\"templateText\":\"http://f/<SYMBOL>\",\"name\":\"Headlines\",\"activeExchanges\":[\"US\"],"
				+ "\"exchangeTemplateReplacements\":{}}]");
		answers.put("/t.linktemplates", "[{\"templateText\":\"http://l/<SYMBOL>\",\"name\":\"Profile\",\"activeExchanges\":[],"
				+ "\"exchangeTemplateReplacements\":{\"TO\":[{\"name\":\"a\",\"value\":\"b\"}]}}]");
		ServerPropsLoader loader = new ServerPropsLoader();
		loader.setUrl(base + "/props");
		loader.reload();

		// Clearing the cache makes the reads below come from storage rather than memory.
		setStatic("com.fennevel.ssgen.commonobjc.domain.AppProperties", "cache", null);
		assertEquals("9", AppProperties.getString("quoteRefreshInterval", null));
		assertEquals(3, AppProperties.getInt("count", 0));
		assertEquals("[\"a\",\"b\"]", AppProperties.getString("list", null));
		assertNull(AppProperties.getString("old.key", null));
		List<FeedTemplate> feeds = FeedTemplate.loadAll2();
		assertEquals(1, feeds.size());
		assertEquals("Headlines", feeds.get(0).getName());
		assertEquals("Profile", LinkTemplate.loadAll().get(0).getName());

		// a second answer does not replace templates already stored
		requests.clear();
		loader.reload();
		// The single request is "/props". Neither template URL is fetched again.
		assertEquals(1, requests.size());
	}
}
