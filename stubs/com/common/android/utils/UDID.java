/*
 * Stand-in for the maker's SDK (com.common.android, not to be had): the device's id is its
 * ANDROID_ID.
 */
package com.common.android.utils;

import android.content.Context;
import android.provider.Settings;

public class UDID {

    public static String getUDID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
