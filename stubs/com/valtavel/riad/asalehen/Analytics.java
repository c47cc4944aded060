// Stand-in for the analytics service, which is not rebuilt: events are only logged at debug level.
package com.valtavel.riad.asalehen;

import android.util.Log;

public class Analytics {

    public static void logEvent(String category, String action, String label) {
        Log.d("Analytics", category + " / " + action + " / " + label);
    }
}
