// Stand-in for the AdinCube ad SDK (not served by any registry): interstitials only log.
package com.adincube.sdk;

import android.app.Activity;
import android.util.Log;

public class AdinCube {
    private static final String TAG = "AdinCube";

    public static class Interstitial {
        public static void init(Activity activity) {
            Log.d(TAG, "Interstitial.init");
        }

        public static void show(Activity activity) {
            Log.d(TAG, "Interstitial.show");
        }
    }
}
