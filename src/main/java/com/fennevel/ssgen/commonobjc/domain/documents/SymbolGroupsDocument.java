/*
 * Serializes the group manager's symbol groups into a map of name, symbols and default entries,
 * and rebuilds every group in the database when handed a serialized copy that differs from it.
 * SyncManager registers it as the legacy "symbolgroups" document until the server reports a
 * "symbolgroups2" version, and restoreState is the check that drops it. Incoming changes are
 * written in one database transaction under the shared style-provider lock. The group manager is
 * then reloaded and a reload event is posted on the UI thread.
 */
package com.fennevel.ssgen.commonobjc.domain.documents;

import com.fennevel.ssgen.AppContext;
import com.fennevel.ssgen.EventBus;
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

public class SymbolGroupsDocument implements SettingsObserver {

    /**
     * Returns true once the server map's "symbolgroups2" entry has a version of 0 or more, which
     * tells the caller to drop this document. For example, version 3 gives true and version -1
     * gives false. The entry and its "version" key must be present.
     */
    @Override
    public boolean restoreState(HashMap<String, Map> allSettings) {
        Map state = allSettings.get("symbolgroups2");
        int version = NumberUtils.toInt(state.get("version").toString());
        return version > -1;
    }


    /**
     * Ignores the key and returns the current groups encoded by ValueCodec, the same text that is
     * posted to the server.
     */
    @Override
    public String getSavedOptions(final String key) {
        return ValueCodec.format(toMap());
    }

    /**
     * Builds a fresh snapshot from the group manager on every call. The "default" key appears only
     * on the default group, so other groups carry just a name and symbols.
     */
    public Map toMap() {
        Map map = new HashMap(10);
        List groups = new ArrayList(SymbolGroupManager.getInstance().getGroups().size());
        map.put("groups", groups);
        for (SymbolGroup grp : SymbolGroupManager.getInstance().getGroups()) {
            Map grpData = new HashMap();
            grpData.put("name", grp.getName());
            grpData.put("symbols", grp.getSymbols());
            if (grp.isDefaultGroup()) grpData.put("default", Boolean.TRUE);
            groups.add(grpData);
        }
        return map;
    }

    @Override
    public boolean onSettingChanged(final String saved, final String key) {
        // An empty string leaves the groups untouched but still reports true.
        if (saved.toString().length() > 0) {
            Map map = (Map) ValueCodec.parse(saved.toString());
            // Comparing against the current snapshot skips the whole rebuild when the incoming
            // copy matches what is already stored.
            if (map != null && !map.equals(toMap())) {
                List groups = (List) map.get("groups");
                synchronized (StyleProvider.getDbLock()) {
                    try {
                        {
                            DatabaseManager.getInstance().getDatabase().beginTransaction();
                            // Ids and sequences are reassigned from list order, because every
                            // existing group is deleted just below. Three incoming groups get ids
                            // 1, 2, 3 and sequences 0, 1, 2.
                            int nextGrpId = 1;
                            int nextSequence = 0;
                            SymbolGroup.deleteGroups(SymbolGroupManager.getInstance().getGroups());
                            List<FeedTemplate> templates = FeedTemplate.loadAll2();
                            SymbolGroup defaultGroup = null;
                            for (Object obj : groups) {
                                Map grpData = (Map) obj;
                                SymbolGroup grp = new SymbolGroup();
                                grp.setSequence(nextSequence++);
                                grp.setGroupId(nextGrpId++);
                                grp.setName((String)grpData.get("name"));
                                List symbolnames = (List) grpData.get("symbols");
                                grp.addSymbols(symbolnames);
                                // If several groups carry the flag, the last one wins. If none
                                // does, null is passed to setDefaultGroup.
                                Boolean isDef = (Boolean) grpData.get("default");
                                if (isDef != null && isDef) {
                                    defaultGroup = grp;
                                }
                                grp.save();
                                for (final String symname : (List<String>) symbolnames) {
                                    // Only names missing from the repository get a new symbol. It
                                    // is stored with an upper-cased ticker, seeded with the feeds
                                    // that the templates loaded before the loop produce for it,
                                    // and placed first in the repository.
                                    if (!SymbolRepository.getInstance().containsSymbolName(symname)) {
                                        final Symbol newSymbol = new Symbol();
                                        newSymbol.setTicker(symname.toUpperCase());
                                        ArrayList<Feed> quotes = new ArrayList<Feed>(10);
                                        List<Feed> templateQuotes = FeedTemplate.feedsForSymbol(newSymbol, templates);
                                        if (templateQuotes != null) {
                                            quotes.addAll(templateQuotes);
                                        }
                                        newSymbol.setQuotes(quotes);
                                        SymbolRepository.getInstance().addSymbolFirst(newSymbol);
                                    }
                                }
                            }
                            SymbolGroupManager.getInstance().setDefaultGroup(defaultGroup);
                            // Reached only when every group and symbol was written, so an
                            // exception skips the success mark before endTransaction runs in the
                            // finally block.
                            DatabaseManager.getInstance().getDatabase().setTransactionSuccessful();
                        }
                    } finally {
                        DatabaseManager.getInstance().getDatabase().endTransaction();
                    }
                }
                // The reload runs on the UI thread after the database lock has been released.
                AppContext.getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        notifyReloaded();
                    }
                });
            }
        }
        return true;
    }

    /**
     * Reloads the group manager from storage before posting, so listeners of the reload event read
     * the rebuilt groups.
     */
    public void notifyReloaded() {
        SymbolGroupManager.getInstance().loadGroups();
        // broadcast notification of reload
        EventBus.getInstance().post("SymbolGroupsDocumentReloadedNotification", this);
    }
}
