/*
 * Holds one process-wide App Indexing client built from the activity passed to setup, and stores
 * the launch intent's URI in AppIndexingData. getInstance returns null until setup has run, and
 * each setup call replaces the instance and its client.
 */
package com.zentalia.game;

import android.app.Activity;
import android.net.Uri;

import com.google.android.gms.appindexing.AppIndex;

/**
 * Keeps the App Indexing client of the app and the deep link that started it.
 */
public class AppIndexingManager {

    private static AppIndexingManager sInstance = null;

    private AppIndex _client;

    private AppIndexingManager(Activity activity) {
        _client = new AppIndex(activity);
    }

    public static void setup(Activity activity) {
        sInstance = new AppIndexingManager(activity);
        Uri data = activity.getIntent().getData();
        // With no launch URI, the stored deep link keeps whatever value it had before.
        if (data != null) {
            AppIndexingData.setData(data.toString());
        }
    }

    public static AppIndexingManager getInstance() {
        return sInstance;
    }

    public void connect() {
        _client.connect();
    }

    public void disconnect() {
        _client.disconnect();
    }

    /**
     * Both strings are parsed as given; a start and an end call with the same arguments bracket
     * the time a page is viewed.
     */
    public void startViewAction(String title, String webUrl, String appUri) {
        _client.start(AppIndex.TYPE_VIEW, title, Uri.parse(webUrl), Uri.parse(appUri));
    }

    public void endViewAction(String title, String webUrl, String appUri) {
        _client.end(AppIndex.TYPE_VIEW, title, Uri.parse(webUrl), Uri.parse(appUri));
    }
}
