/*
 * Stand-in for Google's App Indexing service, which is not served (and play-services-basement's
 * GoogleApiClient takes no stand-in API). It sends nothing: it keeps the client's connection and
 * reports the actions started and ended through android.util.Log, tag "AppIndex".
 */
package com.google.android.gms.appindexing;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

public class AppIndex {

    public static final String TYPE_VIEW = "http://schema.org/ViewAction";
    private static final String TAG = "AppIndex";

    private boolean mConnected = false;

    public AppIndex(Context context) {
    }

    public void connect() {
        mConnected = true;
    }

    public void disconnect() {
        mConnected = false;
    }

    public void start(String type, String title, Uri webUrl, Uri appUri) {
        report("start", type, title, webUrl, appUri);
    }

    public void end(String type, String title, Uri webUrl, Uri appUri) {
        report("end", type, title, webUrl, appUri);
    }

    private void report(String what, String type, String title, Uri webUrl, Uri appUri) {
        if (!mConnected) {
            Log.w(TAG, what + " refused: not connected");
            return;
        }
        Log.i(TAG, what + " " + type + " " + title + " " + webUrl + " " + appUri);
    }
}
