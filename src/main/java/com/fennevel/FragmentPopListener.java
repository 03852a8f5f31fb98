/*
 * Calls a callback once the back stack entry with a given name has been popped. At registration it
 * looks up that entry's index; if the entry is not on the stack yet, the listener takes the index
 * at which an entry with that name later appears on top. After that, any change that leaves the
 * top below that index fires onPopped, and the listener then removes itself on a later turn of the
 * message loop.
 */
package com.fennevel;

import android.os.Handler;
import android.util.Log;

public class FragmentPopListener {
    public static void listenForPop(final PopCallback callback, final android.support.v4.app.FragmentManager manager, final String tag) {
        // -1 means the tag is not on the stack yet; a null tag keeps it at -1 and, since
        // name.equals(null) is false, the callback then never fires.
        int initialIndex = -1;
        for (int i = 0; i < manager.getBackStackEntryCount(); i++) {
            android.support.v4.app.FragmentManager.BackStackEntry backStackEntry = manager.getBackStackEntryAt(i);
            if (backStackEntry != null && tag != null && backStackEntry.getName() != null && backStackEntry.getName().equals(tag)) {
                initialIndex = i;
                break;
            }
        }

        final int initialIndex2 = initialIndex;
        manager.addOnBackStackChangedListener(new android.support.v4.app.FragmentManager.OnBackStackChangedListener() {
            // Example: stack [a, b, tag] gives 2; popping tag leaves two entries, currentLevel 1 <
            // 2, so onPopped runs.
            int targetIndex = initialIndex2;
            @Override
            public void onBackStackChanged() {
                int currentLevel = manager.getBackStackEntryCount()-1;
                if (targetIndex == -1) {
                    // Only the top entry is checked, so the tagged entry must be the newest one
                    // pushed in order to be picked up.
                    if (currentLevel > -1) {
                        String name = manager.getBackStackEntryAt(currentLevel).getName();
                        if (name != null && name.equals(tag)) {
                            targetIndex = currentLevel;
                        }
                    }
                } else {
                    if (currentLevel < targetIndex) {
                        callback.onPopped();
                        if (Log.isLoggable("FragmentPopListener", Log.INFO)) {
                            Log.i("FragmentPopListener", "Popped");
                        }
                        final android.support.v4.app.FragmentManager.OnBackStackChangedListener listener = this;
                        // Remove the listener after the current back stack callback has finished
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                if (Log.isLoggable("FragmentPopListener", Log.INFO)) {
                                    Log.i("FragmentPopListener", "Listener removed");
                                }
                                manager.removeOnBackStackChangedListener(listener);
                            }
                        });
                    }
                }
            }
        });
    }

    public interface PopCallback {
        void onPopped();
    }
}
