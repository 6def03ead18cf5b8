/*
 * Stand-in for Flurry's analytics agent: the served versions (12.x and later) have no
 * init(Context, String). It sends nothing; it keeps the session open between onStartSession and
 * onEndSession and reports both through android.util.Log, tag "FlurryAgent".
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public class FlurryAgent {

    private static String sApiKey = null;
    private static boolean sSessionOpen = false;

    public static void init(Context context, String apiKey) {
        sApiKey = apiKey;
    }

    public static void onStartSession(Context context) {
        if (sApiKey != null && !sSessionOpen) {
            sSessionOpen = true;
            Log.i("FlurryAgent", "session started (" + sApiKey + ")");
        }
    }

    public static void onEndSession(Context context) {
        if (sSessionOpen) {
            sSessionOpen = false;
            Log.i("FlurryAgent", "session ended (" + sApiKey + ")");
        }
    }
}
