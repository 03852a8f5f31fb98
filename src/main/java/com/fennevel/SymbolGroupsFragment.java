/*
 * Shows the symbol groups in a list with two modes, switched by setEditMode. In normal mode, a tap
 * picks one group (or "view all" picks none) for the symbol list through MainActivity's master
 * listener, then pops the back stack. A long press opens read-only details, and the add button
 * opens editable details for a new group, subject to a group limit or a pro check. In edit mode
 * the list is single-choice, and the move and delete buttons act on the checked row through
 * SymbolGroupManager's shared list. After any reorder or save, every group's sequence is
 * renumbered and saved. Saves made in the details dialog come back as a "GROUP_SAVED" event.
 * "SymbolGroupsDocumentReloadedNotification" events refresh the list between onResume and onPause.
 */
package com.fennevel;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;

import com.fennevel.util.Analytics;
import com.fennevel.purchases.BillingProvider;
import com.fennevel.ssgen.SheetPosition;
import com.fennevel.ssgen.commonobjc.domain.AppProperties;
import com.fennevel.ssgen.commonobjc.domain.SymbolGroup;
import com.fennevel.ssgen.commonobjc.domain.SymbolGroupManager;

import java.util.Collections;

public class SymbolGroupsFragment extends Fragment {
    
    private ListView listView;
    private boolean editMode;
    private View rootView;
    private BaseAdapter groupAdapter;
    /**
     * A new instance is created in each onResume, and onPause unsubscribes that same instance.
     */
    private com.fennevel.ssgen.Listener documentReloadListener;
    private com.fennevel.ssgen.Listener groupSavedListener;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.symbol_groups, container, false);
        
        this.listView = (ListView) rootView.findViewById(R.id.symbolGroupsList);
        // createAdapter also stores the adapter in groupAdapter, which the move, delete and reload
        // code use.
        this.listView.setAdapter(createAdapter());
        this.listView.setOnItemClickListener(getItemClickListener());
        this.listView.setOnItemLongClickListener(getItemLongClickListener());
        
        Button moveUpButton = (Button) rootView.findViewById(R.id.symbolGroupsMoveUp);
        // -1 for the up button and 1 for the down button; both are passed to SheetPosition.move.
        moveUpButton.setOnClickListener(createMoveClickListener(-1));
        Button moveDownButton = (Button) rootView.findViewById(R.id.symbolGroupsMoveDown);
        moveDownButton.setOnClickListener(createMoveClickListener(1));

        Button deleteButton = (Button) rootView.findViewById(R.id.symbolGroupsDelete);
        deleteButton.setOnClickListener(getDeleteClickListener());
        Button doneButton = (Button) rootView.findViewById(R.id.symbolGroupsDone);
        doneButton.setOnClickListener(getDoneClickListener());
        
        Button editButton = (Button) rootView.findViewById(R.id.symbolGroupsEdit);
        editButton.setOnClickListener(getEditClickListener());
        
        Button viewAllGroupsButton = (Button) rootView.findViewById(R.id.symbolGroupsViewAllGroups);
        viewAllGroupsButton.setOnClickListener(createViewAllGroupsListener());
        
        ImageButton addButton = (ImageButton) rootView.findViewById(R.id.symbolGroupsAdd);
        addButton.setOnClickListener(getAddClickListener());
        
        Analytics.setScreenName("Symbol Groups");
        
        // Subscribed here and unsubscribed in onDestroyView(), so the listener has to be the same instance
        // both times; that is why getGroupSavedListener caches it.
        com.fennevel.ssgen.EventBus.getInstance().subscribe(getGroupSavedListener(), "GROUP_SAVED", null);
        return rootView;
    }

    private com.fennevel.ssgen.Listener getGroupSavedListener() {
        if (this.groupSavedListener == null) {
            this.groupSavedListener = new com.fennevel.ssgen.Listener() {
                @Override public void onEvent(com.fennevel.ssgen.Notification notification) {
                    // The event payload is a GroupDetailsController; a null one, or one that was
                    // not saved, is ignored.
                    GroupDetailsController controller = (GroupDetailsController)notification.getObject();
                    if (controller != null && controller.isSaved()) {
                        // isEditable is true only for details opened from the add button (readOnly
                        // false). So new groups are inserted at the top, and groups opened by long
                        // press are not.
                        boolean insertAtTop = controller.isEditable();
                        applyGroupSave(controller, insertAtTop);
                    }
                    // if not saved, do nothing
                }
            };
        }
        return this.groupSavedListener;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        com.fennevel.ssgen.EventBus.getInstance().unsubscribe(getGroupSavedListener(), "GROUP_SAVED", null);
    }

    
    private View.OnClickListener getDeleteClickListener() {
        return new View.OnClickListener() {
            @Override public void onClick(View view) {
                deleteSelectedGroup();
            }
        };
    }

    protected void deleteSelectedGroup() {
        // The checked row is used directly as an index into the manager's list, which is the list
        // the default adapter displays in the same order.
        int pos = this.listView.getCheckedItemPosition();
        SymbolGroup group = SymbolGroupManager.getInstance().getGroups().get(pos);
        
        if (group.isDefaultGroup()) {
            new AlertDialog.Builder(getActivity())
                    .setTitle("Default Group")
                    .setMessage("Set a new default group before deleting this group.")
                    .setPositiveButton("OK", null)
                    .create()
                    .show();
        } else {
            // After deleting, the groups are reloaded from storage and the choice is cleared,
            // because the old checked index no longer points to the same row. updateButtonStates
            // then disables move and delete.
            SymbolGroup.deleteGroups(Collections.singletonList(group));
            SymbolGroupManager.getInstance().loadGroups();
            this.listView.clearChoices();
            this.groupAdapter.notifyDataSetChanged();
            updateButtonStates();
        }
    }

    private AdapterView.OnItemClickListener getItemClickListener() {
        
        return new AdapterView.OnItemClickListener() {

            @Override public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
                // In edit mode a tap only checks the row, through the list's single-choice
                // handling, and updates which buttons are enabled.
                if (SymbolGroupsFragment.this.editMode) {
                    updateButtonStates();
                } else {
                    SymbolGroup group = SymbolGroupManager.getInstance().getGroups().get(pos);
                    selectGroup(group);
                }
            }
            
        };
    }

    private View.OnClickListener createMoveClickListener(final int direction) {
        return new View.OnClickListener() {
            @Override public void onClick(View view) { moveGroup(direction); }
        };
    }
    
    protected void moveGroup(int direction) {
        if (this.groupAdapter.getCount() != 1) { // don't bother moving a single item
        
            int index = this.listView.getCheckedItemPosition();

            // A one-sheet layout whose size is the group count lets SheetPosition.move work out
            // the target index.
            SheetPosition position1 = new SheetPosition(index, 0);
            SheetPosition position2 = position1.move(direction, new SheetPosition.SheetLayout() {
                
                @Override public int sheetSize(int sheet) { return SymbolGroupManager.getInstance().getGroups().size(); }
                
                @Override public int sheetCount() { return 1; }
            });
            
            // The check mark moves and the list scrolls to the target row before the data itself
            // is reordered.
            this.listView.setItemChecked(position1.getIndex(), false);
            this.listView.setItemChecked(position2.getIndex(), true);
            this.listView.setSelection(position2.getIndex());
            
            // When move returns an equal position, nothing is reordered or saved. Example: with
            // [A,B,C], B at index 1 and a target of 2, removing B gives [A,C] and inserting it at
            // 2 gives [A,C,B].
            if (!position1.equals(position2)) {
                SymbolGroup group = SymbolGroupManager.getInstance().getGroups().get(position1.getIndex());
                SymbolGroupManager.getInstance().getGroups().remove(position1.getIndex());
                SymbolGroupManager.getInstance().getGroups().add(position2.getIndex(), group);
                
                // Every group is renumbered 0..n-1 and saved, so the stored sequence matches the
                // new list order.
                int sequence = 0;
                for (SymbolGroup next : SymbolGroupManager.getInstance().getGroups()) {
                    next.setSequence(sequence);
                    next.save();
                    sequence++;
                }
                
    
                SymbolGroupManager.getInstance().notifyGroupsChanged();
                this.groupAdapter.notifyDataSetChanged();
            }
        }
    }

    private View.OnClickListener getDoneClickListener() {
        return new View.OnClickListener() {
            @Override public void onClick(View v) {
                setEditMode(false);
            }
        };
    }

    private View.OnClickListener getEditClickListener() {
        return new View.OnClickListener() {
            @Override public void onClick(View v) {
                setEditMode(true);
            }
        };
    }

    private View.OnClickListener getAddClickListener() {
        return new View.OnClickListener() {

            @Override public void onClick(View view) {
                
                // Adding is allowed directly while the count is below
                // "SymbolGroups.maxNonProGroups" (fallback 5). Because || short-circuits,
                // checkProFeature runs only at or over the limit. Example: 4 groups opens the
                // dialog at once; 5 groups asks the billing handler first.
                if (SymbolGroupManager.getInstance().getGroups().size()
                    < AppProperties.getInt("SymbolGroups.maxNonProGroups", 5)
                    || BillingProvider.getInstance().getHandler().checkProFeature("addGroupClick")) {
                    
                    showGroupDetails(new SymbolGroup(), false);
                }
                
            }
        };
    }

    private View.OnClickListener createViewAllGroupsListener() {
        return new View.OnClickListener() {

            @Override public void onClick(View view) {
                // A null group stands for all groups and reaches setSelectedAccount as null.
                selectGroup(null);
            }
        };
    }

    private AdapterView.OnItemLongClickListener getItemLongClickListener() {
        return new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
                if (!editMode) {
                    SymbolGroup group = SymbolGroupManager.getInstance().getGroups().get(pos);
                    showGroupDetails(group, true);
                }
                // Returns true to consume the long press even in edit mode, where it does nothing.
                return true;
            }

        };
    }

    private BaseAdapter createAdapter() {
        // Each call builds a new adapter whose edit-mode check reads the field live; setEditMode
        // relies on this to reinflate the rows.
        final LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        this.groupAdapter = new SymbolGroupsAdapter(inflater, new SymbolGroupsAdapter.EditModeProvider() {
            @Override public boolean isEditMode() {
                return editMode;
            }
        });

        return this.groupAdapter;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        this.documentReloadListener = createDocumentReloadListener();
        com.fennevel.ssgen.EventBus.getInstance().subscribe(this.documentReloadListener, "SymbolGroupsDocumentReloadedNotification", null);
    }
    
    @Override
    public void onPause() {
        super.onPause();
        com.fennevel.ssgen.EventBus.getInstance().unsubscribe(this.documentReloadListener, "SymbolGroupsDocumentReloadedNotification", null);
    }
    
    private com.fennevel.ssgen.Listener createDocumentReloadListener() {
        return new com.fennevel.ssgen.Listener() {
            @Override public void onEvent(com.fennevel.ssgen.Notification notification) {
                // notifyDataSetChanged is posted to the UI thread, since adapter changes must run
                // there.
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        groupAdapter.notifyDataSetChanged();
                    }
                });
            }
        };
    }

    
    public void applyGroupSave(GroupDetailsController controller, boolean insertAtTop) {

        
        // Example: a new group N with list [A,B] gets N=0, A=1, B=2, and inserting N at 0 gives
        // [N,A,B]. If the saved group is already in the list, the loop overwrites its 0 with its
        // position+1 before it is saved.
        controller.getGroup().setSequence(0);
        
        int seq = 1;
        for (SymbolGroup next : SymbolGroupManager.getInstance().getGroups()) {
            next.setSequence(seq);
            next.save();
            seq++;
        }
        
        controller.getGroup().save();
        
        // The default is only set when the box is checked; an unchecked box changes no default.
        if (controller.isDefaultChecked()) {
            SymbolGroupManager.getInstance().setDefaultGroup(controller.getGroup());
        }
        
        // Only editable saves add the group to the manager's list, at index 0, which matches the
        // sequence 0 it was given.
        if (insertAtTop) {
            SymbolGroupManager.getInstance().insertGroup(controller.getGroup(), 0);
        }

        ((BaseAdapter) this.listView.getAdapter()).notifyDataSetChanged();
        
        SymbolGroupManager.getInstance().notifyGroupsChanged();
    }
    
    private void showGroupDetails(SymbolGroup group, boolean readOnly) {
        android.support.v4.app.FragmentTransaction ft = getFragmentManager().beginTransaction();
        GroupDetailsFragment fragment = new GroupDetailsFragment();
        
        // The controller is set up before show, so the dialog opens with the group and its
        // editable flag.
        fragment.getController().setGroup(group);
        fragment.getController().setEditable(!readOnly);
        
        fragment.show(ft, "groupdetails");
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        if (editMode) {
            this.rootView.findViewById(R.id.symbolGroupsEditButtons).setVisibility(View.VISIBLE);
            this.rootView.findViewById(R.id.symbolGroupsEditBar).setVisibility(View.VISIBLE);
            this.rootView.findViewById(R.id.symbolGroupsTitleBar).setVisibility(View.GONE);
            // Rows cannot take focus in edit mode, so taps reach the list's single-choice
            // handling.
            this.listView.setItemsCanFocus(false);
            this.listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            // Clearing the choices and then updating the buttons leaves move and delete disabled
            // until a row is checked.
            this.listView.clearChoices();
            updateButtonStates();
        } else {
            this.rootView.findViewById(R.id.symbolGroupsEditButtons).setVisibility(View.GONE);
            this.rootView.findViewById(R.id.symbolGroupsEditBar).setVisibility(View.GONE);
            this.rootView.findViewById(R.id.symbolGroupsTitleBar).setVisibility(View.VISIBLE);
            this.listView.setItemsCanFocus(true);
            this.listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
        }
        // A fresh adapter drops the recycled rows so they reinflate with the layout for the new
        // mode.
        this.listView.setAdapter(this.createAdapter());
    }

    private void updateButtonStates() {
        // Any entry in the checked positions enables all three buttons; none disables them.
        boolean anySelected = this.listView.getCheckedItemPositions().size() > 0;
        this.rootView.findViewById(R.id.symbolGroupsMoveUp).setEnabled(anySelected);
        this.rootView.findViewById(R.id.symbolGroupsMoveDown).setEnabled(anySelected);
        this.rootView.findViewById(R.id.symbolGroupsDelete).setEnabled(anySelected);
    }
    
    private void selectGroup(final SymbolGroup group) {
        // getActivity() is null once the fragment is detached; in that case nothing happens.
        if (getActivity() != null) {
            ((MainActivity) getActivity()).setMasterListener(new SymbolListFragment.SymbolListListener() {
                // Sets the chosen group, or null for all groups, on the SymbolListFragment passed
                // to onAttached, after the back stack is popped.
                @Override public void onAttached(SymbolListFragment symbolListFragment) {
                    symbolListFragment.getSymbolListData().setSelectedAccount(group);
                }
            });
            getFragmentManager().popBackStack();
        }
    }

}
