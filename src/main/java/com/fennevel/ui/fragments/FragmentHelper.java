package com.fennevel.ui.fragments;

import android.support.v4.app.h;
import android.support.v4.app.i;

public class FragmentHelper {

    /**
     * Instances of h are closed through their own a(); any other fragment goes through j().b().
     */
    public static void closeFragment(i fragment) {
        if (fragment instanceof h) {
            h df = (h) fragment;
    			df.a();
        } else {
            fragment.j().b();
        }
    }

}
