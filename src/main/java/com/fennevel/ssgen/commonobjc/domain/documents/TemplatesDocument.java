/*
 * Serializes feed templates and each grouped symbol's pending feeds, and applies incoming settings
 * by diffing them against what is stored. getSavedOptions emits "templates" from
 * FeedTemplate.loadAll2 and "symbolfeeds" from getSymbolFeeds. onSettingChanged does all its work
 * inside one database transaction under the shared database lock. For templates it deletes those
 * that were removed and saves only those that were added. For feeds it deletes all feeds of
 * symbols that were dropped, deletes feeds whose maps changed or vanished, saves new ones, and
 * clears each symbol's cached quotes. A reload event is posted on the UI thread only when
 * something changed.
 */
package com.fennevel.ssgen.commonobjc.domain.documents;

import com.fennevel.ssgen.AppContext;
import com.fennevel.ssgen.CollectionUtils;
import com.fennevel.ssgen.EventBus;
import com.fennevel.ssgen.ValueCodec;
import com.fennevel.ssgen.commonobjc.domain.DatabaseManager;
import com.fennevel.ssgen.commonobjc.domain.Feed;
import com.fennevel.ssgen.commonobjc.domain.FeedTemplate;
import com.fennevel.ssgen.commonobjc.domain.Symbol;
import com.fennevel.ssgen.commonobjc.domain.SymbolGroupManager;
import com.fennevel.ssgen.commonobjc.domain.SymbolRepository;
import com.fennevel.ssgen.commonobjc.domain.StyleProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TemplatesDocument implements SettingsObserver {
    
    public TemplatesDocument() {}
    
    @Override
    public String getSavedOptions(String securityOptions) {
        
        HashMap hm = new HashMap(10);
        hm.put("templates",FeedTemplate.loadAll2());
        hm.put("symbolfeeds",getSymbolFeeds());
        
        return ValueCodec.format(hm);
    }
    
    /**
     * Maps each grouped symbol's name to its pending feeds in toMap form, the shape the incoming
     * "symbolfeeds" value is compared against.
     */
    public HashMap getSymbolFeeds() {
        SymbolGroupManager gm = SymbolGroupManager.getInstance();
        List<Symbol> symbols = SymbolRepository.getInstance().getSymbols();
        HashMap hm = new HashMap(10);
        
        for (Symbol s: symbols) {
            
            // Symbols outside every group are left out, so their feeds are neither reported nor
            // changed.
            if (!gm.containsSymbol(s)) continue; // only process symbols that are in groups
            
            List<Feed> feeds = s.getPendingQuotes();
            
            // A null feed list gives no key, while an empty list gives a key with an empty list;
            // the two compare differently against the new settings.
            if (feeds!=null) {
                ArrayList<Map> ff = new ArrayList<Map>(10);
                
                for (Feed f: feeds) {
                    ff.add(f.toMap());
                }
                
                hm.put(s.getSymbolName(), ff);
            }
            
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
    public boolean onSettingChanged(String newSettings, String optionsName) {
        String strNewSettings = newSettings.toString();
        if (strNewSettings.length()>0) {
            HashMap hm = (HashMap)ValueCodec.parse(strNewSettings);
            // Set when either templates or feeds changed, and it decides whether a reload event is
            // posted.
            boolean evtFired = false;
            
            if (hm!=null) {
                synchronized(StyleProvider.getDbLock()) {
                    try {
                        DatabaseManager.getInstance().getDatabase().beginTransaction();
                        
                        List newTemplates = (List)hm.get("templates");
                        // Unlike the links document, the templates are read inside the
                        // transaction, and the same entity list serves the lookup below.
                        List<FeedTemplate> templates = FeedTemplate.loadAll2();
                        String oldJson = ValueCodec.format(templates);
                        
                        // Both sides are round-tripped through format and parse, so plain maps are
                        // compared with plain maps rather than with entity objects.
                        Object oldSettingCmp = ValueCodec.parse(ValueCodec.format(newTemplates));
                        if (!oldSettingCmp.equals(ValueCodec.parse(oldJson))) {
                            evtFired = true;
                            
                            List oldTemplates = (List)ValueCodec.parse(oldJson);
                            // deletedTemplates ends up as the old template maps missing from the
                            // new list.
                            ArrayList<Map> deletedTemplates = new ArrayList<Map>(oldTemplates);
                            
                            CollectionUtils.removeAll(deletedTemplates,newTemplates);
                            
                            //Look up the template objects from the saved settings
                            HashMap<Map,FeedTemplate> hmTemplates = new HashMap<Map,FeedTemplate>();
                            for (FeedTemplate f: templates) {
                                // Entities are keyed by their parsed map form so a removed
                                // template map finds the object to delete.
                                hmTemplates.put((Map)ValueCodec.parse(ValueCodec.format(f)), f);
                            }
                            
                            ArrayList<FeedTemplate> toDelete = new ArrayList<FeedTemplate>();
                            for (Map m: deletedTemplates) {
                                FeedTemplate t = hmTemplates.get(m);
                                
                                // A map with no matching entity is skipped, so nothing is deleted
                                // for it.
                                if (t!=null) {
                                    toDelete.add(t);
                                }
                            }
                            
                            //So now toDelete contains the objects of templates to delete.
                            FeedTemplate.deleteFeedTemplates(toDelete);
                            
                            //Added templates
                            ArrayList addedTemplates = new ArrayList(newTemplates);
                            
                            CollectionUtils.removeAll(addedTemplates, oldTemplates);
                            
                            // The added maps are formatted back to text so parseFeedTemplates can
                            // turn them into template objects before saving.
                            FeedTemplate.saveFeedTemplates(FeedTemplate.parseFeedTemplates(ValueCodec.format(addedTemplates)));
                            
                        }
                        
                        HashMap newSymbolFeeds = (HashMap)hm.get("symbolfeeds");
                        HashMap oldSymbolFeeds = getSymbolFeeds();
                        
                        // Compared with the live maps from getSymbolFeeds, so unchanged feeds
                        // cause no feed writes.
                        if (!newSymbolFeeds.equals(oldSymbolFeeds)) {
                            
                            evtFired = true;
                            
                            List<String> symbolsForRemoval = new ArrayList<String>(oldSymbolFeeds.keySet());
                            List<String> symbols = new ArrayList<String>(newSymbolFeeds.keySet());
                            
                            ArrayList<String> removedSymbolNames = new ArrayList<String>(symbolsForRemoval);
                            // removedSymbolNames is the old symbol names minus the new ones.
                            CollectionUtils.removeAll(removedSymbolNames, symbols);
                            
                            for (String smbName : removedSymbolNames) {
                                Symbol s = SymbolRepository.getInstance().getSymbolByName(smbName);
                                //Remove all feeds of symbols that are no longer listed
                                for (Feed f : s.getQuotes()) {
                                    f.deleteFromDatabase(s);
                                }
                                s.clearQuotes();
                            }
                            
                            for (String smbName : symbols) {
                                
                                Symbol s = SymbolRepository.getInstance().getSymbolByName(smbName);
                                List<Map> oldFeeds = (List<Map>)oldSymbolFeeds.get(smbName);
                                List<Map> newFeeds = (List<Map>)newSymbolFeeds.get(smbName);
                                
                                // A symbol with no old feeds starts from an empty list, so nothing
                                // is marked for deletion.
                                List<Map> toDelete = new ArrayList<Map>(oldFeeds == null?Collections.emptyList(): oldFeeds);
                                CollectionUtils.removeAll(toDelete, newFeeds);
                                
                                List<Feed> oldTdlFeeds = s.getPendingQuotes();
                                // Pending feeds are indexed by URL so a removed feed map can be
                                // matched to its object.
                                HashMap<String, Feed> hmFeeds = new HashMap<String, Feed>(10);
                                
                                if (oldTdlFeeds!=null) {
                                    for (Feed feed : oldTdlFeeds) {
                                        hmFeeds.put(feed.getUrl(), feed);
                                    }
                                }
                                
                                //Find & delete the old stuff
                                for (Map m : toDelete) {
                                    Feed oldFeed = hmFeeds.get(m.get("url"));
                                    oldFeed.deleteFromDatabase(s);
                                }
                                
                                //Add new stuff from newFeeds
                                List<Map> added = new ArrayList<Map>(newFeeds);
                                CollectionUtils.removeAll(added, oldFeeds);
                                
                                
                                for (Map m : added){
                                    Feed f = Feed.fromMap(m);
                                    f.saveToDatabase(s);
                                }
                                
                                // Clears the symbol's cached quotes after its feeds change in the
                                // database.
                                s.clearQuotes();
                            }
                        }
                        
                        DatabaseManager.getInstance().getDatabase().setTransactionSuccessful();
                        
                    } finally {
                        DatabaseManager.getInstance().getDatabase().endTransaction();
                    }
                }
                
                // A final copy is needed so the anonymous Runnable can read it; nothing is posted
                // when neither part changed.
                final boolean fShouldNotify = evtFired;
                
                if (fShouldNotify) {
                    AppContext.getInstance().runOnUiThread(new Runnable() {
                        @Override
                        public void run () {
                            notifyReloaded();
                        }
                    });
                }
                
            }
        }
        
        return true;
    }
    public void notifyReloaded() {
        SymbolGroupManager.getInstance().loadGroups();
        EventBus.getInstance().post("FeedsDocumentReloadedNotification", this);
    }

    @Override
    public boolean restoreState(HashMap<String, Map> state) {
        // Nothing is restored from the given map; false is returned for every input.
        return false;
    }
}
