/*
 * Counts in-flight network operations and logs when the count returns to zero. Each beginActivity
 * needs exactly one matching endActivity.
 */
package com.fennevel.ssgen.commonobjc.utils;

import android.util.Log;

public class NetworkActivity {
    private static int activeCount = 0;

    public static void beginActivity() {
        activeCount++;
    }

    public static void endActivity() {
        activeCount--;
        if (activeCount==0) {
            Log.i("STD", "Network activity complete");
        }
    }
}
