/*
 * Turns a URL template into a concrete link for a symbol, applying per-exchange placeholder
 * replacements and an optional set of exchanges the template applies to, and stores templates in
 * the LinkTemplate table. buildUrl and buildLink do the substitution. The settings part, which is
 * the exchanges plus the replacements, is written by toSettingsJson into the activeExchanges
 * column and parsed back in loadAll. toMap/toJSONString and fromMap/parseList use a separate key
 * set for the whole template. saveAll and deleteAll run under StyleProvider.getDbLock(), with
 * saveAll inside one transaction.
 */
package com.fennevel.ssgen.commonobjc.domain;

import com.fennevel.ssgen.CollectionUtils;
import com.fennevel.ssgen.Strings;
import com.fennevel.ssgen.ValueCodec;
import com.fennevel.ssgen.commonobjc.utils.database.CursorReader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LinkTemplate implements org.json.simple.JSONAware {
	protected String name;
	/**
	 * Null until the template has a row; saveAll inserts when it is null and updates otherwise.
	 */
	private Number linkTemplateId;
	private String templateText;
	/**
	 * Exchange codes in either case. An empty set makes the template apply to every exchange. The
	 * set must be non-null before buildUrl or the JSON methods run.
	 */
	private Set<String> activeExchanges;
	/**
	 * Keyed by exchange code. Each list holds placeholder names and the text that replaces them
	 * for that exchange.
	 */
	private Map<String, List<NameValue>> replacements;

    /**
     *
     * @param sym  The ticker symbol to use in the transform.
     * @return      Transformed url or null if the symbol's exchange is not active.
     */
    public String buildUrl(Symbol sym) {
        // Both case forms are tried, so stored codes match whether they were saved in upper or
        // lower case. getExchangeCode must return non-null.
        String originalExchangeCode = sym.getExchangeCode().toUpperCase();
        String exchangeCode = sym.getExchangeCode().toLowerCase();
        if (getActiveExchanges().size() == 0
                || getActiveExchanges().contains(exchangeCode)
                || getActiveExchanges().contains(originalExchangeCode)) {

            // set up symbol, code, and param replacements:
            String template = getTemplateText();
            // The uppercase key wins when both forms exist.
            List<NameValue> replacements = getReplacements().get(originalExchangeCode);
            if (replacements == null)
                replacements = getReplacements().get(exchangeCode);
            if (replacements != null) {
                for (NameValue nv : replacements) {
                    template = Strings.replaceIgnoreCase(template, nv.getName(), nv.getValue());
                }
            }
            // Blanks placeholders that belong to other exchanges or that the matched list did not
            // cover, so no raw placeholder names stay in the URL.
            for (String name : this.getReplacementKeys()) {
                template = Strings.replaceIgnoreCase(template, name, "");
            }
            // The symbol is inserted only after the blanking pass, so text inside the encoded
            // symbol is never erased by a placeholder name. These two replacements are
            // case-sensitive, unlike the ones above.
            template = org.apache.commons.lang3.StringUtils.replace(template, "<SYMBOL.EXCHANGE>", sym.getEncodedQuoteKey());
            template = org.apache.commons.lang3.StringUtils.replace(template, "<SYMBOL>", sym.getEncodedDisplayName());
            return (template);
        } else {
            return null;
        }
    }

    /**
     * Union of placeholder names across all exchanges; the set drops names that several exchanges
     * share.
     */
    public Set<String> getReplacementKeys() {
        List<String> keys = new ArrayList<String>(getReplacements().keySet());
        HashSet<String> replacements = new HashSet<String>(10);
        for (String k : keys) {
            for (NameValue nv : getReplacements().get(k)) {
                replacements.add(nv.getName());
            }
        }
        return (replacements);
    }

    public String getTemplate() {
        return getTemplateText();
    }

	/**
	 * Produces the value stored in the activeExchanges column, with the keys replacements and
	 * activeExchanges. Exchanges are sorted case-insensitively, so equal settings give the same
	 * text. loadAll reads exactly these two keys back.
	 */
	public String toSettingsJson() {
		Comparator<String> stringComparator = new Comparator<String>() {
            public int compare(String o1, String o2) {
                return (compareIgnoreCase(o1, o2));
            }

            public int compareIgnoreCase(String s1, String s2) {
                return (s1.toLowerCase().compareTo(s2.toLowerCase()));
            }
        };
		ArrayList<String> exchanges = new ArrayList<String>(getActiveExchanges());
		Collections.sort(exchanges, stringComparator);
		Map<String, Object> o = new HashMap<String, Object>(10);
		o.put("replacements", getReplacements());
		o.put("activeExchanges", exchanges);
		return (ValueCodec.format(o));
	}

	@Override
	public String toJSONString() {
		return (org.json.simple.JSONValue.toJSONString(this.toMap()));
	}

	/**
	 * Uses the keys fromMap expects, including exchangeTemplateReplacements, which differs from
	 * the replacements key in toSettingsJson. The id is not included.
	 */
	public Object toMap() {
		Comparator<String> stringComparator = new Comparator<String>() {
			public int compare(String o1, String o2) {
				return (compareIgnoreCase(o1, o2));
			}

			public int compareIgnoreCase(String s1, String s2) {
				return (s1.toLowerCase().compareTo(s2.toLowerCase()));
			}
		};
        ArrayList<String> exchanges = new ArrayList<String>(getActiveExchanges());
        Collections.sort(exchanges, stringComparator);
		return (CollectionUtils.reverseMapOf(this.getTemplateText(), "templateText", getName(), "name",
				exchanges, "activeExchanges", getReplacements(),
				"exchangeTemplateReplacements"));
	}

	/**
	 * The JSON must be a top-level list of objects. Each one goes through fromMap, and list order
	 * is kept.
	 */
	public static List<LinkTemplate> parseList(String json) {
		ArrayList<LinkTemplate> container = new ArrayList<LinkTemplate>(10);
		List<Map> list = (List<Map>) ValueCodec.parse(json);
		for (Map m : list) {
            container.add(fromMap(m));
        }
		return (container);
	}

	/**
	 * activeExchanges must be a list and exchangeTemplateReplacements a map in the input, because
	 * both are converted without a null check.
	 */
	public static LinkTemplate fromMap(Map m) {
		LinkTemplate template = new LinkTemplate();
		template.setTemplateText((String) m.get("templateText"));
		template.setName((String) m.get("name"));
		template.setActiveExchanges(new HashSet<String>((List<String>)m.get("activeExchanges")));
        // exchangeTemplateReplacements maps each exchange to a list of replacements.
        template.setReplacements(parseReplacements((Map)m.get("exchangeTemplateReplacements")));
		return (template);
	}

    /**
     * Turns each exchange's list of name/value maps into NameValue objects and keeps the exchange
     * keys unchanged. The input map must be non-null.
     */
    public static Map parseReplacements(Map map) {
        Map<String, List<NameValue>> result = new HashMap<String, List<NameValue>>(10);
        ArrayList<String> exchanges = new ArrayList<String>(map.keySet()); // get keys
        for (String exchange : exchanges){
            List<Map> maps = (List<Map>) map.get(exchange);
            List<NameValue> nameValues = NameValue.fromMaps(maps);
            result.put(exchange, nameValues);
        }
        return(result);
    }

    /**
     * Returns null when buildUrl does, which happens when the symbol's exchange is not active. The
     * new link has no id, so saving it inserts a row.
     */
    public FeedLink buildLink(Symbol symbol) {
        FeedLink retval = null;
        String url = buildUrl(symbol);
        if (url != null) {
            retval = new FeedLink();
            retval.setUrl(url);
            retval.setName(getName());
        }
        return(retval);
    }

    /**
     * Holds the lock for all the deletes. A template's id is set to -1 only when execute reports
     * success.
     */
    public static void deleteAll(List<LinkTemplate> templates) {
        synchronized (StyleProvider.getDbLock()) {
            for (LinkTemplate template : templates)
                if (StyleProvider.getDb().execute("DELETE FROM linktemplate WHERE linkTemplateId=?",
                        template.getLinkTemplateId()))
                    template.setLinkTemplateId(Integer.valueOf(-1));
        }
    }

    /**
     * The list index becomes the ordinal, so loadAll returns templates in this order. Each
     * template with a null id is inserted and takes the returned row id; the others are updated.
     * The finally always ends the transaction, and setTransactionSuccessful is reached only when
     * every row was written without an exception.
     */
    public static void saveAll(List<LinkTemplate> templates) {
        synchronized (StyleProvider.getDbLock()) {
            try {
                DatabaseManager.getInstance().getDatabase().beginTransaction();
                for (int index = 0; index < templates.size(); index++) {
                    LinkTemplate template = templates.get(index);
                    Number rowId = template.getLinkTemplateId();
                    if (rowId != null)
                        StyleProvider.getDb().execute("UPDATE LinkTemplate SET template=?,activeExchanges=?,name=?,ordinal=? where linkTemplateId = ?",
                                template.getTemplateText(),
                                template.toSettingsJson(),
                                template.getName(),
                                Integer.valueOf(index),
                               rowId);
                    else {
                        long result = DatabaseManager.getInstance().getDb().insert("insert into LinkTemplate (template,activeExchanges,name,ordinal) values (?,?,?,?)",
                                template.getTemplateText(),
                                template.toSettingsJson(),
                                template.getName(),
                                Integer.valueOf(index));
                        template.setLinkTemplateId(new Integer((int) result));
                    }
                }
                DatabaseManager.getInstance().getDatabase().setTransactionSuccessful();
            } finally {
                DatabaseManager.getInstance().getDatabase().endTransaction();
            }
        }
    }



    /**
     * Builds templates in ordinal order from the stored rows, reading settings in the format
     * toSettingsJson writes.
     */
    public static List<LinkTemplate> loadAll() {
        ArrayList<LinkTemplate> container = new ArrayList<LinkTemplate>(10);
        synchronized (StyleProvider.getDbLock()) {
            CursorReader csr = StyleProvider.getDb().query("select linkTemplateId, template, activeExchanges, name from LinkTemplate ORDER BY ordinal", new Object[0]);
            while (csr.next()) {
                LinkTemplate template = new LinkTemplate();
                template.setName(csr.getString("name"));
                template.setLinkTemplateId(new Integer(csr.getInt("linkTemplateId")));
                template.setTemplateText(csr.getString("template"));
                String settings = csr.getString("activeExchanges");
                // An empty settings string gives an empty exchange set and no replacements, so
                // buildUrl treats the template as active for every exchange and only fills in the
                // symbol. The column must not be null, since length() is called on it.
                if (settings.length() == 0) {
                    template.setActiveExchanges(new HashSet<String>());
                    template.setReplacements(new HashMap<String, List<NameValue>>());
                } else {
                    Map m = (Map) ValueCodec.parse(settings);
                    template.setActiveExchanges(new HashSet((List<String>) m.get("activeExchanges")));
                    template.setReplacements(parseReplacements((Map) m.get("replacements")));
                }
                container.add(template);
            }
            csr.close();
        }
        return container;
    }

    /**
	 * @return the replacements
	 */
	public Map<String, List<NameValue>> getReplacements() {
		return replacements;
	}

	/**
	 * @param replacements
	 *            the replacements to set
	 */
	public void setReplacements(Map<String, List<NameValue>> replacements) {
		this.replacements = replacements;
	}

	/**
	 * @return the activeExchanges
	 */
	public Set<String> getActiveExchanges() {
		return activeExchanges;
	}

	/**
	 * @param activeExchanges
	 *            the activeExchanges to set
	 */
	public void setActiveExchanges(Set<String> activeExchanges) {
		this.activeExchanges = activeExchanges;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name
	 *            the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the linkTemplateId
	 */
	public Number getLinkTemplateId() {
		return linkTemplateId;
	}

	/**
	 * @param linkTemplateId
	 *            the linkTemplateId to set
	 */
	public void setLinkTemplateId(Number linkTemplateId) {
		this.linkTemplateId = linkTemplateId;
	}

	/**
	 * @return the template
	 */
	public String getTemplateText() {
		return templateText;
	}

	/**
	 * @param template
	 *            the template to set
	 */
	public void setTemplateText(String template) {
		this.templateText = template;
	}

}
