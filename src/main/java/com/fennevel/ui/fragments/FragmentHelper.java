package com.fennevel.ui.fragments;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

public class FragmentHelper {

    /**
     * Dialog fragments are closed through their own dismiss(); any other fragment goes through getFragmentManager().popBackStack().
     */
    public static void closeFragment(Fragment fragment) {
        if (fragment instanceof DialogFragment) {
            DialogFragment df = (DialogFragment) fragment;
    			df.dismiss();
        } else {
            fragment.getFragmentManager().popBackStack();
        }
    }

}
