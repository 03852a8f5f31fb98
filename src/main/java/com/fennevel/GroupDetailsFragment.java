/*
 * Thin dialog wrapper that owns a GroupDetailsController from construction and delegates
 * onCreateView to it, so callers configure the dialog through getController before showing it. A
 * fragment rebuilt by the system gets a fresh controller with no group, and that controller closes
 * the dialog.
 */
package com.fennevel;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class GroupDetailsFragment extends android.support.v4.app.DialogFragment {
    private GroupDetailsController controller;

    public GroupDetailsFragment() {
        controller = new GroupDetailsController(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Removes the dialog's title bar; 0 keeps the default theme.
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return controller.createView(inflater, container, savedInstanceState, this);
    }

    public GroupDetailsController getController() {
        return controller;
    }
}
