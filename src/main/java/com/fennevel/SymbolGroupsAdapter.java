/*
 * Feeds symbol groups to a ListView from a GroupDataSource. The default source reads
 * SymbolGroupManager's group list on every call. Each row's layout depends on the
 * EditModeProvider. In edit mode rows use the platform single-choice layout and show only the
 * name. Otherwise they use the two-line layout with the name and the group's symbols text. The
 * default group's name gets a " (Default)" suffix.
 */
package com.fennevel;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fennevel.ssgen.commonobjc.domain.SymbolGroup;
import com.fennevel.ssgen.commonobjc.domain.SymbolGroupManager;

public class SymbolGroupsAdapter extends BaseAdapter {
    
    public interface EditModeProvider { boolean isEditMode(); }
    
    public interface GroupDataSource {
        SymbolGroup getGroup(int pos);
        /**
         * Backs getCount, so the count it returns must match the positions getGroup accepts.
         */
        int getCount2();
    }
    
    private final LayoutInflater inflater;
    private final EditModeProvider editModeProvider;
    private GroupDataSource dataSource;

    public SymbolGroupsAdapter(final LayoutInflater inflater, EditModeProvider editModeProvider) {
        // The default source takes no snapshot, so count and rows always reflect the manager's
        // current list once notifyDataSetChanged is called.
        this(inflater, editModeProvider, new GroupDataSource() {
            
            @Override
            public SymbolGroup getGroup(int pos) {
                return  SymbolGroupManager.getInstance().getGroups().get(pos);
            }
            
            @Override
            public int getCount2() {
                return SymbolGroupManager.getInstance().getGroups().size();
            }
        });
    }
    
    public SymbolGroupsAdapter(LayoutInflater inflater, EditModeProvider editModeProvider,
            GroupDataSource dataSource) {
        this.inflater = inflater;
        this.editModeProvider = editModeProvider;
        this.dataSource = dataSource;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // The layout is chosen only when a row is inflated. Recycled rows keep the layout they
        // were inflated with, so a change of edit mode needs a new adapter, which
        // SymbolGroupsFragment.setEditMode creates.
        if (view == null) {
            int layout = this.editModeProvider.isEditMode() ? 
                    android.R.layout.simple_list_item_single_choice :
                        android.R.layout.simple_list_item_2;
            view = this.inflater.inflate(layout, parent, false);
        }
    
        SymbolGroup group = getDataSource().getGroup(position);
    
        ((TextView) view.findViewById(android.R.id.text1))
            .setText(group.isDefaultGroup() ? String.format("%s (Default)", group.getName()) : group.getName());
        
        // The single-choice layout has only text1, so the symbols text is set only in normal mode.
        if (!this.editModeProvider.isEditMode()) {
            String text = group.getSymbolsText();
            ((TextView) view.findViewById(android.R.id.text2)).setText(text);
        }
        
        return view;
    }
    
    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids change whenever groups are reordered or deleted.
        return position;
    }
    
    public Object getItem(int position) {
        return getDataSource().getGroup(position);
    }
    
    public int getCount() {
        return getDataSource().getCount2();
    }

    public GroupDataSource getDataSource() {
        return this.dataSource;
    }
}
