/*
 * Stand-in for the maker's SDK (com.common.android, not to be had): holds the store platform
 * that the app runs on.
 */
package com.common.android.analyticscenter.utils;

public class AppPlateform {

    private static int sPlateform = 0;

    public static void setPlateform(int plateform) {
        sPlateform = plateform;
    }
}
