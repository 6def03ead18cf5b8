/*
 * Stand-in for the maker's analytics center (com.common.android, not to be had): it sends
 * nothing and reports the session it starts through android.util.Log, tag "AnalyticsCenter".
 */
package com.common.android.analyticscenter;

import android.app.Activity;
import android.util.Log;

public class AnalyticsCenterJni {

    private static final AnalyticsCenterJni sInstance = new AnalyticsCenterJni();
    private boolean mDebugMode = false;
    private int mPlateform = 0;

    public static AnalyticsCenterJni getInstace() {
        return sInstance;
    }

    public void setDebugMode(boolean debugMode) {
        mDebugMode = debugMode;
    }

    public void setPlateform(int plateform) {
        mPlateform = plateform;
    }

    public void startSession(Activity activity, int flags) {
        Log.i("AnalyticsCenter", "startSession(" + activity.getPackageName() + ", platform " + mPlateform + ", flags " + flags + ", debug " + mDebugMode + ")");
    }
}
