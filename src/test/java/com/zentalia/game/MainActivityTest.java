/*
 * Starts MainActivity under Robolectric and checks its start-up contract. This covers the views it
 * shows, the asset pack it copies, the native and ads calls it logs, the life-cycle broadcasts it
 * sends, and how it handles a deep link and App Indexing. Package metadata and the update time are
 * edited before the activity is built, because the activity reads them while starting. The static
 * helpers logs, packageInfo and metaData are shared with HelperTest.
 */
package com.zentalia.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Returns the messages logged under one tag, in logging order; tests compare these with the
     * expected native and library calls.
     */
    static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    /**
     * Robolectric's mutable package info for the app, so changes made here are what the activity
     * reads later.
     */
    static PackageInfo packageInfo() {
        return shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo("com.zentalia.game");
    }

    static Bundle metaData() {
        return packageInfo().applicationInfo.metaData;
    }

    @Test
    public void startsTheGame() throws Exception {
        // An empty rewarded app id is set before start; the ads setup line below is expected to
        // reflect it.
        metaData().putString("Rewarded AppID", "");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof LuaGLSurfaceView);
        assertEquals("splash shown", 2, content.getChildCount());
        // Waits past the splash time, then drains the looper so the posted removal can run.
        Thread.sleep(2500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("splash removed after 2 s", 1, content.getChildCount());

        assertTrue(new File(activity.getFilesDir(), "assets.pak").isFile());
        assertEquals(List.of("nativeSetupEnvironment(32,false,false)"), logs("cocos2dlua"));
        assertEquals("banner, interstitial and cross-promotion only", List.of("setup(0xd, false)"), logs("AdsManager"));
        List<String> lifeCircle = new ArrayList<>();
        for (Intent intent : shadowOf(activity.getApplication()).getBroadcastIntents()) {
            lifeCircle.add(intent.getAction() + " " + intent.getStringExtra("life_circle"));
        }
        // One broadcast is expected for each of onStart and onResume, with the life-cycle step
        // carried as an extra.
        assertEquals(List.of("com.ssc.broadcast.life_cricle onStart", "com.ssc.broadcast.life_cricle onResume"), lifeCircle);
    }

    @Test
    public void copiesThePakOnlyWhenNewOrUpdated() throws Exception {
        PackageInfo info = packageInfo();
        // The pak is expected to be copied on a first start and whenever lastUpdateTime changes.
        // Deleting it after the first start shows whether later starts copy it again: not at 100,
        // but again at 200.
        info.lastUpdateTime = 100;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        File pak = new File(activity.getFilesDir(), "assets.pak");
        assertTrue("new app", pak.delete());

        Robolectric.buildActivity(MainActivity.class).setup();
        assertFalse("same version", pak.exists());

        info.lastUpdateTime = 200;
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue("updated app", pak.exists());
    }

    @Test
    public void sendsTheDeepLinkToTheGameAndIndexesTheView() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("zentalia://game/level/3"));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, link).setup();

        assertEquals(List.of("nativeSetupEnvironment(32,false,false)", "sendInfo(zentalia://game/level/3)"), logs("cocos2dlua"));
        // The launch URI is sent to the game via sendInfo, and the stored deep link is expected to
        // be empty afterwards.
        assertEquals("", AppIndexingData.getData());
        String page = "http://schema.org/ViewAction Zentalia http://zentalia.com/game android-app://com.zentalia.game/zentalia/game";
        // The view action starts once during start-up and ends when the activity pauses and stops.
        assertEquals(List.of("start " + page), logs("AppIndex"));
        controller.pause().stop();
        assertEquals(List.of("start " + page, "end " + page), logs("AppIndex"));
    }

    @Test
    public void leavesAppIndexingAloneWhenNotUsed() throws Exception {
        // With Use_AppIndexing false, the deep link is neither sent to the game nor stored, and no
        // App Indexing calls happen.
        metaData().putBoolean("Use_AppIndexing", false);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("zentalia://game/level/3"));
        Robolectric.buildActivity(MainActivity.class, link).setup().pause().stop();

        assertEquals(List.of("nativeSetupEnvironment(32,false,false)"), logs("cocos2dlua"));
        assertEquals("", AppIndexingData.getData());
        assertTrue(logs("AppIndex").isEmpty());
    }
}
