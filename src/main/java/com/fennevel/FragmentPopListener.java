package com.fennevel;

import android.os.Handler;
import android.util.Log;

public class FragmentPopListener {
    public static void listenForPop(final PopCallback callback, final android.support.v4.app.n manager, final String tag) {
        // -1 means no back stack entry with this tag exists yet; the listener then waits for one
        // to be pushed.
        int initialIndex = -1;
        for (int i = 0; i < manager.d(); i++) {
            android.support.v4.app.n.a_2 backStackEntry = manager.b(i);
            if (backStackEntry != null && tag != null && backStackEntry.c() != null && backStackEntry.c().equals(tag)) {
                initialIndex = i;
                break;
            }
        }

        final int initialIndex2 = initialIndex;
        manager.a(new android.support.v4.app.n.b_2() {
            int targetIndex = initialIndex2;
            @Override
            public void a() {
                // Index of the top entry, -1 when the back stack is empty.
                int currentLevel = manager.d()-1;
                if (targetIndex == -1) {
                    if (currentLevel > -1) {
                        String name = manager.b(currentLevel).c();
                        if (name != null && name.equals(tag)) {
                            targetIndex = currentLevel;
                        }
                    }
                } else {
                    // Fires once the stack drops below the tagged entry's index, meaning that
                    // entry was popped.
                    if (currentLevel < targetIndex) {
                        callback.onPopped();
                        if (Log.isLoggable("FragmentPopListener", Log.INFO)) {
                            Log.i("FragmentPopListener", "Popped");
                        }
                        final android.support.v4.app.n.b_2 listener = this;
                        // Remove the listener after the current back stack callback has finished
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                if (Log.isLoggable("FragmentPopListener", Log.INFO)) {
                                    Log.i("FragmentPopListener", "Listener removed");
                                }
                                manager.b(listener);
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
