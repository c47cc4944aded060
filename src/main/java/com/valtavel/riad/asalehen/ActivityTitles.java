/*
 * Maps a screen index to the label the manifest gives that activity, naming the activity by the
 * class listed at that index.
 */
package com.valtavel.riad.asalehen;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

public class ActivityTitles {

    /** The manifest label of the screen at index of activity_000_classes, or "" for none. */
    public static String getTitle(Context context, int index) {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index < 0 || index >= classNames.length) {
            return "";
        }
        String packageName = context.getPackageName();
        PackageManager pm = context.getPackageManager();
        try {
            // A listed name such as "Main" becomes packageName + ".Main"; flags 0 ask for no extra
            // metadata.
            return pm.getActivityInfo(new ComponentName(packageName, packageName + "." + classNames[index]), 0)
                    .loadLabel(pm).toString();
        } catch (PackageManager.NameNotFoundException e) {
            // A listed class with no manifest entry reads as empty, like a bad index.
            return "";
        }
    }
}
