package com.zentalia.game;

/**
 * The deep-link data that started the app, "" when none.
 */
public class AppIndexingData {

    /**
     * Static, so the value lasts for the whole process.
     */
    private static String sData = "";

    public static String getData() {
        return sData;
    }

    public static void setData(String data) {
        sData = data;
    }
}
