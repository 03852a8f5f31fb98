/*
 * Serializes link templates and the feed links of grouped symbols, and applies incoming settings
 * by diffing them against what is stored. getSavedOptions emits "linktemplates" from
 * LinkTemplate.loadAll and "symbollinks" from getSymbolLinks. onSettingChanged parses the text
 * and, inside one database transaction under the shared database lock, handles both parts. For
 * templates it deletes those that were removed and saves the full new list, reusing entities whose
 * map form is unchanged. For links it deletes the links of symbols that were dropped, deletes
 * changed links, and saves the rest in their new order. A reload event is posted on the UI thread
 * only when either part changed.
 */
package com.fennevel.ssgen.commonobjc.domain.documents;

import com.fennevel.ssgen.AppContext;
import com.fennevel.ssgen.CollectionUtils;
import com.fennevel.ssgen.EventBus;
import com.fennevel.ssgen.ValueCodec;
import com.fennevel.ssgen.commonobjc.domain.DatabaseManager;
import com.fennevel.ssgen.commonobjc.domain.FeedLink;
import com.fennevel.ssgen.commonobjc.domain.LinkTemplate;
import com.fennevel.ssgen.commonobjc.domain.Symbol;
import com.fennevel.ssgen.commonobjc.domain.SymbolGroupManager;
import com.fennevel.ssgen.commonobjc.domain.SymbolRepository;
import com.fennevel.ssgen.commonobjc.domain.StyleProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LinksDocument implements SettingsObserver {
    
    public LinksDocument() {
        
    }
    
    @Override
    public String getSavedOptions(String securityOptions) {
        
        HashMap hm = new HashMap(10);
        hm.put("linktemplates",LinkTemplate.loadAll());
        hm.put("symbollinks",getSymbolLinks());
        
        return ValueCodec.format(hm);
    }
    /**
     * Maps each grouped symbol's name to the list of its links in toMap form, which is the same
     * shape the incoming "symbollinks" value is compared against.
     */
    public HashMap getSymbolLinks() {
        SymbolGroupManager gm = SymbolGroupManager.getInstance();
        List<Symbol> symbols = SymbolRepository.getInstance().getSymbols();
        HashMap hm = new HashMap(10);
        
        for (Symbol s: symbols) {
            
            // Symbols outside every group are left out, so the diff in onSettingChanged neither
            // reports nor touches their links.
            if (!gm.containsSymbol(s)) continue; // only process symbols that are in groups
            
            ArrayList<FeedLink> links = FeedLink.findBySymbol(s);
            
            // A symbol with no links gets no key. A symbol whose links all vanish from the new
            // settings therefore counts as a removed name, and all of its stored links are
            // deleted.
            if (links!=null && links.size()>0) {
                ArrayList<Map> ff = new ArrayList<Map>(10);
                
                for (FeedLink f: links) {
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
            Map hm = (Map)ValueCodec.parse(strNewSettings);
            // Set when either the templates or the symbol links changed; it alone decides whether
            // a reload event is posted.
            boolean evtFired = false;
            
            if (hm!=null) {
                List newTemplates = (List)hm.get("linktemplates");
                
                List<LinkTemplate> templates = LinkTemplate.loadAll();
                // The old templates are read and serialized before the transaction starts, and the
                // same entity list is used below to find existing objects.
                String oldJson = ValueCodec.format(templates);
                
                synchronized(StyleProvider.getDbLock()) {
                    try {
                        DatabaseManager.getInstance().getDatabase().beginTransaction();
                        
                        // Both sides go through format and then parse, so the comparison is
                        // between the same plain map and list forms rather than entity objects
                        // against maps.
                        Object oldSettingCmp = ValueCodec.parse(ValueCodec.format(newTemplates));
                        if (!oldSettingCmp.equals(ValueCodec.parse(oldJson))) {
                            evtFired = true;
                            
                            List oldTemplates = (List)ValueCodec.parse(oldJson);
                            // deletedTemplates ends up as the old template maps that no longer
                            // appear in the new list.
                            ArrayList<Map> deletedTemplates = new ArrayList<Map>(oldTemplates);
                            
                            CollectionUtils.removeAll(deletedTemplates,newTemplates);
                            
                            //Look up the template objects from the saved settings
                            HashMap<Map,LinkTemplate> hmTemplates = new HashMap<Map,LinkTemplate>();
                            for (LinkTemplate f: templates) {
                                // Keying entities by their parsed map form lets an unchanged
                                // template map from the settings find its existing entity.
                                hmTemplates.put((Map)ValueCodec.parse(ValueCodec.format(f)), f);
                            }
                            
                            ArrayList<LinkTemplate> toDelete = new ArrayList<LinkTemplate>();
                            for (Map m: deletedTemplates) {
                                LinkTemplate t = hmTemplates.get(m);
                                
                                // A map with no matching entity is skipped, so nothing is deleted
                                // for it.
                                if (t!=null) {
                                    toDelete.add(t);
                                }
                            }
                            
                            //So now toDelete contains the objects of templates to delete.
                            LinkTemplate.deleteAll(toDelete);
                            
                            //Added templates
                            CollectionUtils.removeAll(new ArrayList(newTemplates),oldTemplates);
                            
                            //Here comes the transformation between new feeds and database entities
                            ArrayList<LinkTemplate> forSave = new ArrayList<LinkTemplate>(10);
                            
                            // Each new template map reuses the existing entity when its map form
                            // is unchanged, and otherwise becomes a new object via fromMap;
                            // saveAll then stores the whole list. Example: old [A, B] and new [B,
                            // C] delete A, reuse B's entity, build C, and save [B, C].
                            for (Map lt: (List<Map>)newTemplates) {
                                //Here we need to create an object or we already have one
                                LinkTemplate t = hmTemplates.get(lt);
                                
                                if (t==null) {
                                    t = LinkTemplate.fromMap(lt);
                                }
                                
                                forSave.add(t);
                            }
                            
                            LinkTemplate.saveAll(forSave);
                        }                        
                        
                        HashMap newSymbolLinks = (HashMap)hm.get("symbollinks");
                        HashMap oldSymbolLinks = getSymbolLinks();
                        
                        // Compared with the live maps from getSymbolLinks, so unchanged links
                        // cause no link writes.
                        if (!newSymbolLinks.equals(oldSymbolLinks)) {
                            
                            evtFired = true;
                            
                            List<String> symbolsForRemoval = new ArrayList<String>(oldSymbolLinks.keySet());
                            List<String> symbols = new ArrayList<String>(newSymbolLinks.keySet());
                            
                            ArrayList<String> removedSymbolNames = new ArrayList<String>(symbolsForRemoval);
                            // removedSymbolNames is the old symbol names minus the new ones; every
                            // stored link of those symbols is deleted.
                            CollectionUtils.removeAll(removedSymbolNames, symbols);
                            
                            for (String smbName : removedSymbolNames) {
                                Symbol s = SymbolRepository.getInstance().getSymbolByName(smbName);
                                //Remove all links of symbols that are no longer listed
                                List<FeedLink> links = FeedLink.findBySymbol(s);
                                FeedLink.deleteAll(links);
                            }
                            
                            for (String smbName : symbols) {
                                
                                Symbol s = SymbolRepository.getInstance().getSymbolByName(smbName);
                                
                                // Names the repository does not know are skipped, so none of their
                                // links are stored.
                                if (s==null) continue;
                                
                                List<Map> oldLinks = (List<Map>)oldSymbolLinks.get(smbName);
                                List<Map> newLinks = (List<Map>)newSymbolLinks.get(smbName);
                                
                                // A symbol with no old links starts from an empty list, so none of
                                // its stored links are marked for deletion.
                                List<Map> toDelete = new ArrayList(oldLinks == null?new ArrayList<Map>(): new ArrayList<Map>(oldLinks));
                                // toDelete keeps the old link maps that do not appear unchanged in
                                // the new list.
                                CollectionUtils.removeAll(toDelete, newLinks);
                                
                                List<FeedLink> oldLinkEntities = FeedLink.findBySymbol(s);
                                HashMap<String, FeedLink> hmFeeds = new HashMap<String, FeedLink>(10);
                                
                                for (FeedLink link : oldLinkEntities) {
                                    // Stored links are indexed by URL; if two share a URL, the
                                    // later one in the list replaces the earlier in the index.
                                    hmFeeds.put(link.getUrl(), link);
                                }
                                
                                ArrayList<FeedLink> toDeleteLinkEntities = new ArrayList<FeedLink>(10);
                                //Find & delete the old stuff
                                for (Map m : toDelete) {
                                    // The entity is taken out of the map, so a link kept under the
                                    // same URL is saved below with its new values.
                                    FeedLink link = hmFeeds.remove((String)m.get("url"));
                                    if (link != null) toDeleteLinkEntities.add(link);
                                }
                                
                                FeedLink.deleteAll(toDeleteLinkEntities);
                                
                                // Each new link is saved with its position, so the stored order
                                // follows newLinks. Example: old links at u1 and u2, new links u2
                                // (unchanged) and u3: u1 is deleted, u2's entity is saved at 0,
                                // and u3 is built by fromMap and saved at 1.
                                int i=0;
                                
                                //Add new stuff from newLinks, keeping their order
                                for (Map l: newLinks) {
                                    FeedLink link = hmFeeds.get((String)l.get("url"));
                                    
                                    if (link==null) {
                                        link = FeedLink.fromMap(l);
                                    }
                                    
                                    link.save(s, i++);
                                }
                            }
                        }
                        
                        DatabaseManager.getInstance().getDatabase().setTransactionSuccessful();
                    } finally {
                        DatabaseManager.getInstance().getDatabase().endTransaction();
                    }
                }
                
                // A final copy is needed so the anonymous Runnable can read it; nothing is posted
                // when neither part changed.
                final boolean shouldNotify = evtFired;
                
                if (shouldNotify) {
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
        EventBus.getInstance().post("LinksDocumentReloadedNotification", this);
    }

    @Override
    public boolean restoreState(HashMap<String, Map> state) {
        // Nothing is restored from the given map; false is returned for every input.
        return false;
    }
    
}
