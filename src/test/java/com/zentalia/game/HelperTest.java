/*
 * Runs the static Helper entry points against a started MainActivity under Robolectric and checks
 * each effect the game would observe: dialogs, started intents, written files, overlay views,
 * alarms, notifications and analytics log lines. Callbacks into native code are observed as
 * messages logged under the cocos2dlua tag and read through MainActivityTest.logs. Each test
 * therefore asserts both the platform effect and the exact callback sequence. Work posted to the
 * UI takes effect only after idle() drains the main looper.
 */
package com.zentalia.game;

import static com.zentalia.game.MainActivityTest.logs;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.zentalia.common.Helper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaScannerConnection;

/** The calls that the game makes through Helper, each called as the engine calls it once MainActivity runs. */
@RunWith(RobolectricTestRunner.class)
public class HelperTest {

    private MainActivity activity;

    @Before
    public void startGame() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Clearing the log drops lines written during setup, such as nativeSetupEnvironment, so
        // only the test's own calls are compared.
        ShadowLog.clear();
    }

    /**
     * Writes a real 40x30 PNG, blank since a new bitmap starts with no drawn pixels, so code that
     * decodes or copies images gets valid input.
     */
    static File image(File dir, String name) throws Exception {
        File file = new File(dir, name);
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }

    /**
     * Dialog creation, click follow-ups and overlay setup are posted to the main looper, so
     * assertions must wait until this has run them.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test
    public void dialogsReportTheButtonToTheGame() {
        Helper.showDialog("T", "M", "Yes", "No");
        idle();
        assertEquals("T", shadowOf(latestDialog()).getTitle());
        assertEquals("M", shadowOf(latestDialog()).getMessage());
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Helper.showDialog("T", "M", "Yes", "No");
        idle();
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        Helper.showMessageBox("T", "M", "Ok");
        idle();
        // A message box has only one visible button: the negative button exists but is hidden.
        assertEquals(View.GONE, latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The values are DialogInterface button constants: BUTTON_POSITIVE is -1 and
        // BUTTON_NEGATIVE is -2. Positive, then negative, then the message box's only button
        // therefore give -1, -2, -1.
        assertEquals(List.of("nativeDialogOnClick(-1)", "nativeDialogOnClick(-2)", "nativeDialogOnClick(-1)"), logs("cocos2dlua"));
    }

    @Test
    public void pickPhotoSavesThePickedImageAsPng() throws Exception {
        File saved = new File(activity.getFilesDir(), "picked.png");
        Helper.pickPhoto(saved.getPath());
        idle();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        // The pick is started for result with request code 2; the receiveResult calls below
        // deliver their results to that same request.
        assertEquals(2, pick.requestCode);

        Uri picked = Uri.parse("content://media/external/images/media/1");
        // Registers the PNG as the content behind the picked URI so the activity can read it when
        // the result arrives.
        shadowOf(activity.getContentResolver()).registerInputStream(picked, new FileInputStream(image(activity.getFilesDir(), "gallery.png")));
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        // Bytes 1 to 3 of every PNG file are the ASCII letters PNG, so this shows the picked image
        // was saved in PNG form.
        assertEquals("PNG", new String(Files.readAllBytes(saved.toPath()), 1, 3));

        // A cancelled result and an OK result with no data are each expected to report false.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, null);
        assertEquals(List.of("nativePickPhoto(true)", "nativePickPhoto(false)", "nativePickPhoto(false)"), logs("cocos2dlua"));
    }

    @Test
    public void detectFaceInImageCountsTheFaces() throws Exception {
        // The blank image is expected to give an array holding 0, and a file that does not exist
        // an empty array.
        assertArrayEquals(new int[] {0}, Helper.detectFaceInImage(image(activity.getFilesDir(), "face.png").getPath()));
        assertArrayEquals(new int[0], Helper.detectFaceInImage(new File(activity.getFilesDir(), "none.png").getPath()));
    }

    @Test
    public void videoOverlayReportsHowItEnded() throws Exception {
        String closeButton = image(activity.getFilesDir(), "close.png").getPath();
        List<MediaPlayer> players = new ArrayList<>();
        // Records every MediaPlayer that Robolectric creates, so the last one belongs to the
        // latest playVideo call.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The overlay is added as the next child of the content view; counting children first
        // locates it and later shows it was removed.
        int views = content.getChildCount();

        // With the second argument true the activity is expected to lock to landscape, and 10 is
        // expected as the close button's x position.
        Helper.playVideo("video/intro.mp4", true, closeButton, 10, 20);
        idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        ViewGroup overlay = (ViewGroup) content.getChildAt(views);
        // Child 1 of the overlay is the video surface and child 2 the close button; the player is
        // reached only after createSurface fires the surface callbacks.
        createSurface((SurfaceView) overlay.getChildAt(1));
        MediaPlayer video = players.get(players.size() - 1);
        View close = overlay.getChildAt(2);
        assertEquals(10f, close.getX(), 0f);
        // Closing by hand removes the overlay, resets the orientation, releases the player to END
        // and reports false.
        close.performClick();
        assertEquals(views, content.getChildCount());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(video).getState());

        Helper.playVideo("video/intro.mp4", false, closeButton, 10, 20);
        idle();
        createSurface((SurfaceView) ((ViewGroup) content.getChildAt(views)).getChildAt(1));
        video = players.get(players.size() - 1);
        // Playback finishing on its own also removes the overlay and releases the player, but
        // reports true; this gives the false, true sequence below.
        shadowOf(video).invokeCompletionListener();
        assertEquals(views, content.getChildCount());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(video).getState());
        assertEquals(List.of("nativePlayVideoResult(false)", "nativePlayVideoResult(true)"), logs("cocos2dlua"));
    }

    // the host creates the video's surface once the overlay is shown
    private static void createSurface(SurfaceView view) {
        // Robolectric creates no real surface, so every callback registered on the fake holder is
        // invoked by hand.
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(view.getHolder());
        }
    }

    @Test
    public void copyImageToGalleryAndShareIt() throws Exception {
        // The gallery copy needs external storage reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File photo = image(activity.getFilesDir(), "photo.png");
        Helper.copyImageToGallery(photo.getPath());
        // Copying a file that does not exist adds nothing and reports false, so exactly one copy
        // is expected.
        Helper.copyImageToGallery(new File(activity.getFilesDir(), "missing.png").getPath());
        File[] copies = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "SalonGame").listFiles();
        assertEquals(1, copies.length);
        // Copy name: the fixed prefix, 8 digits, an underscore, 6 digits and .jpg; the bytes are
        // copied unchanged, even though the source is a PNG.
        assertTrue(copies[0].getName().matches("SalonGame_\\d{8}_\\d{6}\\.jpg"));
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(copies[0].toPath()));
        // Only the new copy's path must have been handed to the media scanner.
        assertEquals(Set.of(copies[0].getPath()), ShadowMediaScannerConnection.getSavedPaths());
        assertEquals(List.of("nativeOnImageSavedToGallery(true)", "nativeOnImageSavedToGallery(false)"), logs("cocos2dlua"));

        // Sharing is expected to start a chooser that wraps ACTION_SEND, with the stream pointing
        // at a file URI of a copy in the app's external pictures directory.
        Helper.shareImage(photo.getPath());
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/jpg", share.getType());
        File shared = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "SalonGame/SalonGame_share.jpg");
        assertEquals(Uri.fromFile(shared), share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(shared.toPath()));
    }

    @Test
    public void openURLViewsItOrSaysOops() {
        Helper.openURL("http://zentalia.com/news");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("http://zentalia.com/news"), view.getData());

        // checkActivities(true) makes startActivity fail when no activity resolves the intent, and
        // the Oops! dialog is expected in that case.
        shadowOf(activity.getApplication()).checkActivities(true);
        Helper.openURL("http://zentalia.com/news");
        assertEquals("Oops!", shadowOf(latestDialog()).getTitle());
    }

    @Test
    public void rateUsOpensTheMarketElseItsWebPage() {
        Helper.rateUsGP();
        // With activity checking off, every start succeeds, so the market URIs are started
        // directly.
        assertEquals(Uri.parse("market://details?id=com.zentalia.game"), shadowOf(activity).getNextStartedActivity().getData());
        Helper.rateUsAmazon();
        assertEquals(Uri.parse("amzn://apps/android?p=com.zentalia.game"), shadowOf(activity).getNextStartedActivity().getData());

        // no market app, only a browser
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.zentalia.game"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, browser);
        // Now only the browser resolves, so the market start fails and the store's web page is
        // expected instead.
        shadowOf(activity.getApplication()).checkActivities(true);
        Helper.rateUsGP();
        assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void moreGamesURLDescribesTheAppAndDevice() throws Exception {
        // Fixing ANDROID_ID makes the expected URL exact.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        assertEquals("http://services.zentalia.com/more/game/en/a1b2c3/?model=" + Build.MODEL + "&sysVer=" + Build.VERSION.RELEASE
                + "&bundleVer=1.0&bundleID=com.zentalia.game", Helper.getMoreGamesURL());
        // metaData() is the live package bundle, so removing Bundle_Id here changes what Helper
        // reads; the URL is then expected to be null.
        MainActivityTest.metaData().remove("Bundle_Id");
        assertNull(Helper.getMoreGamesURL());
    }

    @Test
    public void notificationsAreScheduledPostedAndCancelled() {
        AlarmManager alarms = activity.getSystemService(AlarmManager.class);
        long before = System.currentTimeMillis();
        // An offset of 60000 ms with interval 0 schedules a one-shot alarm. Because
        // Cocos2dxAlarmManager adds the offset to currentTimeMillis, the trigger time must lie
        // between before+60000 and now+60000.
        Helper.addNoticfy("Salon", "Come back!", 60000, "7", 0);
        ShadowAlarmManager.ScheduledAlarm once = shadowOf(alarms).peekNextScheduledAlarm();
        assertTrue(once.getTriggerAtMs() >= before + 60000 && once.getTriggerAtMs() <= System.currentTimeMillis() + 60000);
        assertEquals(0, once.getIntervalMs());

        // Firing the alarm delivers the broadcast to Cocos2dxAlarmManager.onReceive once the
        // looper idles; the string id 7 becomes notification id 7.
        shadowOf(alarms).fireAlarm(once);
        idle();
        Notification posted = shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(7);
        assertEquals("Salon", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come back!", posted.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Come back!", posted.tickerText);

        // Reusing id 7 replaces the one-shot alarm with a repeating one, so removing by that id
        // leaves no alarms.
        Helper.addNoticfy("Salon", "Daily gift", 1000, "7", 86400000);
        assertEquals(86400000, shadowOf(alarms).peekNextScheduledAlarm().getIntervalMs());
        Helper.removeNoticfy("7");
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
    }

    @Test
    public void analyticsSessionsAndHits() throws Exception {
        // Session start and end are checked only through the lines logged under the FlurryAgent
        // tag, which name the key.
        Helper.flurryStartSession("FLURRY-KEY");
        Helper.flurryEndSession();
        assertEquals(List.of("session started (FLURRY-KEY)", "session ended (FLURRY-KEY)"), logs("FlurryAgent"));

        // INTERNET and ACCESS_NETWORK_STATE are granted at install; hits are logged, not sent
        shadowOf(activity.getApplication()).grantPermissions("android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE");
        // Dry run makes the analytics library log hits instead of sending them.
        GoogleAnalytics.getInstance(activity).setDryRun(true);
        ShadowLog.setLoggable("GAv4", android.util.Log.VERBOSE);
        // These two hits come before startWithTrackId, and exactly two later hits, menu and shop,
        // are expected, so these must not appear.
        Helper.sendScreenName("before");
        Helper.sendEvent("before", "start");
        Helper.startWithTrackId("UA-1234-5");
        Helper.sendScreenName("menu");
        Helper.sendEvent("shop", "buy");
        List<String> hits = new ArrayList<>();
        // Hits appear asynchronously, so this polls up to 100 times at 100 ms each, about 10 s at
        // most, until two are logged.
        for (int i = 0; i < 100 && hits.size() < 2; i++) {
            Thread.sleep(100);
            hits.clear();
            for (String message : logs("GAv4")) {
                if (message.contains("Would have sent hit")) {
                    hits.add(message);
                }
            }
        }
        assertEquals(2, hits.size());
        // Hit strings carry URL parameters: t is the hit type, cd the screen name, tid the
        // tracking id, and ec and ea the event category and action.
        assertTrue(hits.get(0), hits.get(0).contains("t=screenview") && hits.get(0).contains("cd=menu") && hits.get(0).contains("tid=UA-1234-5"));
        assertTrue(hits.get(1), hits.get(1).contains("t=event") && hits.get(1).contains("ec=shop") && hits.get(1).contains("ea=buy"));
    }
}
