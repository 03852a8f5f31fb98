/*
 * Drives the group edit dialog: the hosting fragment calls createView, which fills a name field
 * and a default-group toggle from the SymbolGroup passed to setGroup. Save writes the name
 * straight into that group object, records the toggle state, marks the controller saved and posts
 * GROUP_SAVED with the controller as sender, so subscribers read the outcome through getGroup,
 * isDefaultChecked and isSaved. Cancel closes without touching the group. setGroup must be called
 * before the view is created, and hideKeyboard depends on host and rootView, which only createView
 * sets.
 */
package com.fennevel;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ToggleButton;

import com.fennevel.ssgen.EventBus;
import com.fennevel.ssgen.commonobjc.domain.SymbolGroup;
import com.fennevel.ui.fragments.FragmentHelper;

public class GroupDetailsController {
    private android.support.v4.app.Fragment host;

    private View rootView;

    private EditText nameField;
    private ToggleButton defaultToggle;
    private boolean defaultChecked;

    private SymbolGroup group;

    private boolean saved;
    private boolean editable;

    public GroupDetailsController(android.support.v4.app.Fragment host) {
    }

    /**
     * When no group is set, the method closes the host and returns null, so the fragment has no
     * view.
     */
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, android.support.v4.app.Fragment host) {
        this.host = host;
        // A dialog that the system recreated (after a rotation or a restore) has no group to edit.
        if (group == null) {
            FragmentHelper.closeFragment(host);
            return null;
        }
        rootView = inflater.inflate(R.layout.group_details, container, false);
        nameField = (EditText) rootView.findViewById(R.id.groupDetails_name);
        defaultToggle = (ToggleButton) rootView.findViewById(R.id.groupDetails_defaultToggle);

        // setGroup is called before createView when the groups list opens the dialog.
        populateFields();

        Button cancel = (Button) rootView.findViewById(R.id.groupDetailsCancel);
        cancel.setOnClickListener(createCancelListener(host));

        Button save = (Button) rootView.findViewById(R.id.groupDetailsSave);
        save.setOnClickListener(createSaveListener(host));

        return rootView;
    }

    /**
     * The toggle is disabled for the default group, so a default group cannot be unchecked here,
     * while other groups can be switched on.
     */
    private void populateFields() {
        nameField.setText(group.getName());
        defaultToggle.setChecked(group.isDefaultGroup());
        defaultToggle.setEnabled(!group.isDefaultGroup());
    }

    /**
     * The name is changed on the group instance itself, so the caller's object already holds the
     * new name; the toggle value is kept only in defaultChecked and is not written to the group.
     */
    protected SymbolGroup applyChanges() {
        group.setName(nameField.getText().toString());
        defaultChecked = defaultToggle.isChecked();
        return group;
    }

    private View.OnClickListener createSaveListener(final android.support.v4.app.Fragment host) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applyChanges();
                // Set before the event is posted, so listeners that check isSaved see true.
                saved = true;
                FragmentHelper.closeFragment(host);
                hideKeyboard();
                EventBus.getInstance().post("GROUP_SAVED", GroupDetailsController.this, null);
            }
        };
    }

    private View.OnClickListener createCancelListener(final android.support.v4.app.Fragment host) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saved = false;
                FragmentHelper.closeFragment(host);
                hideKeyboard();
            }
        };
    }

    public SymbolGroup getGroup() {
        return group;
    }

    public boolean isDefaultChecked() {
        return defaultChecked;
    }

    /**
     * Uses the host's activity and rootView's window token, so it only works after createView has
     * built a view.
     */
    protected void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager)host.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
    }

    public void setGroup(SymbolGroup group) {
        this.group = group;
    }

    public boolean isSaved() {
        return saved;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public boolean isEditable() {
        return editable;
    }
}
