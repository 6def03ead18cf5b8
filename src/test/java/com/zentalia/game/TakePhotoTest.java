/*
 * Robolectric tests that drive Helper.takePhoto on a MainActivity which has a back camera "0" and
 * a front camera "1", and check the overlay it adds to the content view. The takePhoto helper
 * records how many children the content view has before the call, so the overlay is the first new
 * child. Each test reads the overlay's children by index and clicks the buttons, then checks the
 * camera events logged under the tag "CameraTextureView" and the result reported to the game under
 * the tag "cocos2dlua". The shared log is cleared before each step whose log output is checked.
 */
package com.zentalia.game;

import static com.zentalia.game.HelperTest.image;
import static com.zentalia.game.MainActivityTest.logs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Environment;
import android.os.Build;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zentalia.common.Helper;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TakePhotoTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ViewGroup content;
    private File dir;

    /**
     * The camera feature and mounted external storage are in place before any test calls
     * takePhoto. The log is cleared last, so nothing that setup logs appears in a test's log
     * assertions.
     */
    @Before
    public void startGameOnADeviceWithTwoCameras() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        content = activity.findViewById(android.R.id.content);
        dir = activity.getFilesDir();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        CameraManager cameras = activity.getSystemService(CameraManager.class);
        addCamera(cameras, "0", CameraCharacteristics.LENS_FACING_BACK);
        addCamera(cameras, "1", CameraCharacteristics.LENS_FACING_FRONT);
        ShadowLog.clear();
    }

    /**
     * Registers a camera2 device whose only set characteristic is the given lens facing.
     */
    private static void addCamera(CameraManager cameras, String id, int facing) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facing);
        shadowOf(cameras).addCamera(id, characteristics);
    }

    /**
     * Helper.takePhoto, the frame change and the message handler post their work to the main
     * looper, so tests idle before they inspect views or logs.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // called as the game calls it: frame at (0, 0), take / change / return buttons below it
    private ViewGroup takePhoto(boolean fullScreen, boolean front) throws Exception {
        // Because the count is taken before the call, the child at this index is the new overlay;
        // the helper returns null when no view was added.
        int views = content.getChildCount();
        String button = image(dir, "button.png").getPath();
        // The same button.png is used for all three buttons, at x 10, 60 and 110 and y 500.
        Helper.takePhoto(fullScreen, front, 0, 0, 1f, 640, 480, 0f, 0f, button, 10, 500, button, 60, 500, button, 110, 500, 1f,
                image(dir, "frame.png").getPath(), 0, 0, new File(dir, "photo.jpg").getPath());
        idle();
        return content.getChildCount() > views ? (ViewGroup) content.getChildAt(views) : null;
    }

    @Test
    public void takePhotoPreviewsChangesAndReturns() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ViewGroup overlay = takePhoto(false, true);
        CameraTextureView preview = (CameraTextureView) overlay.getChildAt(0);
        assertEquals(5, overlay.getChildCount());
        // The button's y of 500 is scaled by densityDpi / 420; for example, 420 dpi keeps 500 px
        // and 160 dpi gives about 190.5 px, within the 1 px tolerance.
        assertEquals(500f * activity.getResources().getDisplayMetrics().densityDpi / 420, overlay.getChildAt(4).getY(), 1f);
        // the host makes the texture available
        SurfaceTexture texture = new SurfaceTexture(0);
        // Robolectric renders nothing, so the test hands the texture to the view and calls its
        // listener itself; with front set to true, camera 1 opens.
        preview.setSurfaceTexture(texture);
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 640, 480);
        idle();
        assertEquals(List.of("camera 1 opened", "preview started"), logs("CameraTextureView"));

        ImageView frame = (ImageView) overlay.getChildAt(1);
        Object before = ((BitmapDrawable) frame.getDrawable()).getBitmap();
        // Loading a new frame must replace the frame view's bitmap object, which is what
        // assertNotSame checks.
        Helper.changeTakePhotoFrame(image(dir, "frame2.png").getPath());
        idle();
        assertNotSame(before, ((BitmapDrawable) frame.getDrawable()).getBitmap());

        ShadowLog.clear();
        overlay.getChildAt(3).performClick();
        idle();
        overlay.getChildAt(2).performClick();
        // Pausing and resuming close camera 0 and open it again, so the camera that was switched
        // to is kept.
        controller.pause();
        controller.resume();
        idle();
        assertEquals(List.of("camera 1 closed", "camera 0 opened", "preview started", "still capture requested",
                "camera 0 closed", "camera 0 opened", "preview started"), logs("CameraTextureView"));

        // Clicking return detaches the overlay and reports false, because no photo was taken.
        overlay.getChildAt(4).performClick();
        assertFalse(overlay.isAttachedToWindow());
        assertEquals(List.of("nativeTakePhoto(false)"), logs("cocos2dlua"));
    }

    @Test
    public void savedPhotoClosesTheViewAndTellsTheGame() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ViewGroup overlay = takePhoto(true, false);
        DisplayMetrics screen = activity.getResources().getDisplayMetrics();
        // With fullScreen set, the preview's layout size equals the screen's pixel size.
        assertEquals("full screen preview", screen.widthPixels, overlay.getChildAt(0).getLayoutParams().width);
        assertEquals(screen.heightPixels, overlay.getChildAt(0).getLayoutParams().height);
        // The message with what 2 closes the overlay and reports true, as the assertions show.
        new MainActivity.MsgHandler(activity).sendEmptyMessage(2);
        idle();
        assertFalse(overlay.isAttachedToWindow());
        assertEquals(List.of("nativeTakePhoto(true)"), logs("cocos2dlua"));
    }

    @Test
    public void takePhotoAsksForTheCameraOrSaysThereIsNone() throws Exception {
        // Without the camera permission, takePhoto requests it with request code 1, and the first
        // child is not a camera preview.
        ViewGroup overlay = takePhoto(false, false);
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertFalse(overlay.getChildAt(0) instanceof CameraTextureView);
        overlay.getChildAt(3).performClick();
        assertFalse("return closes the view", overlay.isAttachedToWindow());
        assertEquals(List.of("nativeTakePhoto(false)"), logs("cocos2dlua"));

        // With the camera feature off, no overlay is added and a toast is shown instead.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
        int views = content.getChildCount();
        takePhoto(false, false);
        assertEquals(views, content.getChildCount());
        assertEquals("摄像头不存在", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void olderAndroidTakesThePhotoThroughCameraSurfaceView() throws Exception {
        // The older code path uses the legacy Camera API, so the same two cameras are registered
        // through ShadowCamera.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        ViewGroup overlay;
        int sdk = Build.VERSION.SDK_INT;
        // Setting SDK_INT to KITKAT makes Helper choose CameraSurfaceView; the finally block
        // restores the real value even if takePhoto throws.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.KITKAT);
        try {
            overlay = takePhoto(false, false);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        CameraSurfaceView view = (CameraSurfaceView) overlay.getChildAt(0);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());

        // On this path, child 3 switches to camera 1, the front camera.
        overlay.getChildAt(3).performClick();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(view.isFrontCamera());
        overlay.getChildAt(2).performClick();
        idle();
        // The capture writes photo.jpg, then the overlay closes and the result is reported as
        // true.
        assertTrue(new File(dir, "photo.jpg").isFile());
        assertFalse(overlay.isAttachedToWindow());
        assertEquals(List.of("nativeTakePhoto(true)"), logs("cocos2dlua"));
    }
}
