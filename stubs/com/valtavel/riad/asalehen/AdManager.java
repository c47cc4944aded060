// Stand-in for the ad service, which is not rebuilt: no ads are loaded and the container stays empty.
package com.valtavel.riad.asalehen;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdManager {

    public static void loadContentAd(Activity activity, LinearLayout container) {
    }

    public static void onActivityRestart() {
    }
}
