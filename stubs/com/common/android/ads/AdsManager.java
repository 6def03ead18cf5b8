/*
 * Stand-in for the maker's ads SDK (com.common.android, not to be had): ads are not rebuilt.
 * setup() reports which ads were switched on (bit 1 banner, 4 interstitial, 8 cross-promotion,
 * 0x10 rewarded) through android.util.Log, tag "AdsManager".
 */
package com.common.android.ads;

import android.app.Activity;
import android.util.Log;

public class AdsManager {

    private static AdsManager sInstance = null;

    public static AdsManager getInstance(Activity activity) {
        if (sInstance == null) {
            sInstance = new AdsManager();
        }
        return sInstance;
    }

    public void setup(int adsToSet, boolean debug) {
        Log.i("AdsManager", "setup(0x" + Integer.toHexString(adsToSet) + ", " + debug + ")");
    }
}
