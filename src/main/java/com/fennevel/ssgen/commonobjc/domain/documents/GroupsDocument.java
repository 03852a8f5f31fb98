/*
 * Serializes the symbol groups to settings text and rebuilds them from incoming settings.
 * getGroups builds a map whose "groups" list holds, for each group in manager order, its id, name,
 * symbols and an optional "default" flag, and getSavedOptions formats that map with ValueCodec.
 * onSettingChanged parses the new text and acts only when it differs from getGroups. In that case
 * it deletes every stored group and recreates the list inside one database transaction under the
 * shared database lock, creating any unknown symbols with feeds from the feed templates. It then
 * calls notifyReloaded on the UI thread.
 */
package com.fennevel.ssgen.commonobjc.domain.documents;

import com.fennevel.ssgen.EventBus;
import com.fennevel.ssgen.AppContext;
import com.fennevel.ssgen.NumberUtils;
import com.fennevel.ssgen.ValueCodec;
import com.fennevel.ssgen.commonobjc.domain.DatabaseManager;
import com.fennevel.ssgen.commonobjc.domain.Feed;
import com.fennevel.ssgen.commonobjc.domain.FeedTemplate;
import com.fennevel.ssgen.commonobjc.domain.StyleProvider;
import com.fennevel.ssgen.commonobjc.domain.Symbol;
import com.fennevel.ssgen.commonobjc.domain.SymbolGroup;
import com.fennevel.ssgen.commonobjc.domain.SymbolGroupManager;
import com.fennevel.ssgen.commonobjc.domain.SymbolRepository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GroupsDocument implements SettingsObserver {
    
    public GroupsDocument() {}
    
    @Override
    public String getSavedOptions(String securityOptions) {
        return ValueCodec.format(getGroups());
    }
    
    public Map getGroups() {
        
        HashMap hm = new HashMap(10);
        
        ArrayList<Map> allGroups = new ArrayList<Map>(SymbolGroupManager.getInstance().getGroups().size());
        hm.put("groups",allGroups);
        
        for (SymbolGroup g : SymbolGroupManager.getInstance().getGroups() ) {
            
            HashMap grouphm = new HashMap();
            grouphm.put("groupId", new Integer(g.getGroupId()));
            grouphm.put("name", g.getName());
            grouphm.put("symbols", g.getSymbols());
            
            // "default" is written only for the default group, so a missing key means not default;
            // an incoming entry with "default": false therefore makes the maps unequal and
            // triggers a full rewrite.
            if (g.isDefaultGroup()) {
                grouphm.put("default", Boolean.TRUE);
            }
            
            allGroups.add(grouphm);
        }
        
        return hm;
    }
    
    /**
     * On setting updated
     * @param newSettings the serialized settings
     * @param optionsName the options name
     * @return always true
     */
    @Override
    public boolean onSettingChanged(String newSettings, String optionsName)  {
        String strNewSettings = newSettings.toString();
        // An empty settings string skips all work and still returns true.
        if (strNewSettings.length()>0) {
            Map hm = (Map)ValueCodec.parse(strNewSettings);
            
            // The parsed map is compared with the live form from getGroups, so identical settings
            // cause no database writes and no reload event.
            if (hm!=null && !hm.equals(getGroups())) {
                List<Map> newGroups = (List<Map>)hm.get("groups");
                
                synchronized(StyleProvider.getDbLock()) {
                    try {
                        
                        DatabaseManager.getInstance().getDatabase().beginTransaction();
                        
                        // Every existing group is deleted first, so the incoming list replaces the
                        // stored one rather than being merged into it.
                        SymbolGroup.deleteGroups(SymbolGroupManager.getInstance().getGroups());
                        // Sequence follows position in the incoming list: the first group gets 0,
                        // the second 1, and so on.
                        int sequence=0;
                        
                        //Load the feed templates
                        List<FeedTemplate> templates = FeedTemplate.loadAll2();
                        // If several groups carry "default": true the last one wins; if none does,
                        // null is passed to setDefaultGroup.
                        SymbolGroup def = null;
                        
                        for (Map groupMap : newGroups) {
                            SymbolGroup grp = new SymbolGroup();
                            grp.setSequence(sequence++);
                            
                            grp.setGroupId(NumberUtils.toInt((Number)groupMap.get("groupId")));
                            grp.setName((String)groupMap.get("name"));
                            
                            List<String> symbols = (List<String>)groupMap.get("symbols");
                            grp.addSymbols(symbols);
                            
                            Boolean isDef = (Boolean)groupMap.get("default");
                            
                            if (isDef!=null && isDef.booleanValue()) {
                                def = grp;
                            }
                            
                            grp.save();
                            
                            for (String symbolName : symbols) {
                                
                                // Only names the repository does not know get a new Symbol. Its
                                // ticker is upper-cased, e.g. "abc" becomes "ABC", and it starts
                                // with the feeds built from the templates loaded once above, or
                                // with none when feedsForSymbol returns null.
                                if (!SymbolRepository.getInstance().containsSymbolName(symbolName)) {
                                    
                                    Symbol symbol = new Symbol();
                                    symbol.setTicker(org.apache.commons.lang3.StringUtils.upperCase(symbolName));
                                    
                                    ArrayList<Feed> feeds = new ArrayList<Feed>(10);
                                    
                                    List<Feed> defaultFeeds = FeedTemplate.feedsForSymbol(symbol,templates);
                                    
                                    if (defaultFeeds!=null) {
                                        feeds.addAll(defaultFeeds);
                                    }
                                    
                                    symbol.setQuotes(feeds);
                                    
                                    SymbolRepository.getInstance().addSymbolFirst(symbol);
                                }
                            }
                        }
                        
                        SymbolGroupManager.getInstance().setDefaultGroup(def);
                        
                        // Reached only if nothing above threw; endTransaction runs in the finally
                        // either way, so an exception ends the transaction without the success
                        // mark.
                        DatabaseManager.getInstance().getDatabase().setTransactionSuccessful();
                        
                    } finally {
                        DatabaseManager.getInstance().getDatabase().endTransaction();
                    }
                }
                
                // The reload is queued on the UI thread after the database lock is released;
                // notifyReloaded calls loadGroups before posting the event, so listeners run after
                // the group reload.
                AppContext.getInstance().runOnUiThread(new Runnable() {
                    
                    @Override
                    public void run () {
                        notifyReloaded();
                    }
                    
                });
                
                
                
            }
        }
        
        return true;
    }
    public void notifyReloaded() {
        SymbolGroupManager.getInstance().loadGroups();
        EventBus.getInstance().post("SymbolGroupsDocumentReloadedNotification", this);
    }

    @Override
    public boolean restoreState(HashMap<String, Map> state) {
        // Nothing is restored from the given map; false is returned for every input.
        return false;
    }
    
}
