/*
 * Builds a parser for raw feed text by asking FeedTypeDetector for a parser class and calling that
 * class's public one-String constructor through reflection. Each concrete parser must therefore be
 * a FeedParser subclass with such a constructor.
 */
package com.fennevel.ssgen.commonobjc.utils.fdfeeds;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class FeedParser {
    
    public static FeedParser create(String data) {
        if (data == null || data.length() == 0)
            throw new RuntimeException("Data must not be nil or empty");
        Class c = FeedTypeDetector.detect(data);
        if (c == null)
            throw new RuntimeException("Unable to determine the contents of the data");
        
        try {
            Constructor constructor =  c.getConstructor(String.class);
            FeedParser result = (FeedParser) constructor.newInstance(data);
            return result;
        } catch (Exception e) {
            // Reflection failures, including an exception thrown by the constructor, are rethrown
            // wrapped in an unchecked RuntimeException.
            throw new RuntimeException(e);
        }
    }

    public ParsedFeed getMetadata() {

        return null;
    }

    /**
     * A shallow copy: keys and values are shared with the source map, and a null map yields null.
     */
    protected HashMap copyMap(Map map) {
        if (map == null)
            return null;
        Set set = map.keySet();
        HashMap result = new HashMap();
        Iterator ite = set.iterator();
        for ( ; ite.hasNext() ;) {
            Object key = ite.next();
            result.put(key, map.get(key));
        }
        return result;
    }
}
