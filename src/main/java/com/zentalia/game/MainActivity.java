/*
 * Runs the game's Android activity. On creation it shows a launch image for two seconds, copies
 * the bundled assets.pak into internal storage when the app is new or updated, and sets up ads and
 * analytics from manifest metadata, plus App Indexing if enabled. Lifecycle callbacks notify
 * Helper, broadcast the state, and pause or resume any camera preview. showTakePhotoView builds a
 * camera overlay from Bundle values scaled to screen density; its buttons drive whichever camera
 * view was created, and removeTakePhotoView reports the result through Helper. The overlay, the
 * lifecycle callbacks and MsgHandler all share the camera fields.
 */
package com.zentalia.game;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.common.android.ads.AdsManager;
import com.common.android.analyticscenter.AnalyticsCenterJni;
import com.common.android.analyticscenter.utils.AppPlateform;
import com.common.android.jni.JniAppIndexing;
import com.zentalia.common.Helper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

/**
 * The main activity of the application.
 * <p/>
 * 自定义LuaGLSurfaceVies,使用pak为基本资源
 */
public class MainActivity extends GZCocos2dxActivity {

    private static final String LOG_TAG = "Rios";
    /**
     * Preference key holding the package lastUpdateTime recorded after the last successful pak
     * copy; checkPAK compares against it.
     */
    private static final String PAK_VERSION = "RiosPAKVersion";

    /**
     * Request code passed to requestPermissions when asking for camera access in
     * createTextureView.
     */
    private static final int REQUEST_CAMERA_RESULT = 1;

    @Override
    public int getPlatformCode() {
        // Passed to AnalyticsCenterJni.setPlateform in initAdsdk.
        return 32;
    }

    @Override
    public boolean getDebugMode() {
        // Also passed to AdsManager setup, so ads are configured in non-debug mode.
        return false;
    }

    @Override
    public boolean enableEvent() {
        return false;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // super.onCreate must run first so the content view exists before addBackground overlays
        // the launch image with addContentView.
        super.onCreate(savedInstanceState);

        // Helper is initialised before anything else here, because the steps that follow read
        // manifest metadata through Helper.getMetaData.
        Helper.init(this);
        addBackground();
        // The pak copy runs synchronously on the UI thread, so a large asset delays the rest of
        // onCreate.
        checkPAK();
        initAdsdk();
        if ("true".equals(Helper.getMetaData("Use_AppIndexing"))) {
            Log.i(LOG_TAG, "Use appIndexing and set up.");
            AppIndexingManager.setup(this);
        }

        //delay to remove background
        TimerTask addTask = new TimerTask() {
            @Override
            public void run() {
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // removeBackground detaches a view, so it must run on the UI thread; the
                        // Timer fires on its own thread, hence runOnUiThread.
                        removeBackground();
                    }
                });
            }
        };
        Timer timer = new Timer();
        //2s后执行
        timer.schedule(addTask, 2000);
        Log.i(LOG_TAG, "Main Activity Created.");
    }


    /**
     * Decides whether assets.pak must be re-extracted by comparing the stored version with the
     * package's lastUpdateTime, which changes on each install or update.
     */
    private void checkPAK() {
        long lastVersion = 0;
        long currentVersion = 0;
        try {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
            lastVersion = sharedPref.getLong(PAK_VERSION, 0);
            String pkName = this.getPackageName();
            PackageInfo info = this.getPackageManager().getPackageInfo(pkName, 0);
            // If the package lookup throws, currentVersion stays 0, so the copy below happens only
            // when no version was stored yet.
            currentVersion = info.lastUpdateTime;
        } catch (Exception e) {

            e.printStackTrace();
        }

        Log.i(LOG_TAG, "--- lastVersion [" + lastVersion + "],currentVersion[" + currentVersion + "]");
        // Example: stored 0 (first run) copies; stored 1000 and lastUpdateTime 2000 (after an
        // update) copies; equal values skip the copy.
        if (lastVersion == 0 || currentVersion > lastVersion) {
            String path = this.getContext().getFilesDir().getAbsolutePath();
            copyPAK(this.getContext(), "assets.pak", path, "assets.pak", currentVersion);
        }
    }

    private void initAdsdk() {
        // Turns on one bit of adsToSet for each ad-related metadata value that is present and
        // non-empty; missing or empty values leave their bit clear.
        AppPlateform.setPlateform(2);

        int adsToSet = 0;
        String tBanner = Helper.getMetaData("Phone Banner");
        if (tBanner != null && tBanner.length() > 0) {
            adsToSet |= 1;
        }

        String tInterstitial = Helper.getMetaData("Phone Interstitial");
        if (tInterstitial != null && tInterstitial.length() > 0) {
            adsToSet |= 4;
        }
        String tCrosspromotion = Helper.getMetaData("Crosspromotion AppID");
        if (tCrosspromotion != null && tCrosspromotion.length() > 0) {
            adsToSet |= 8;
        }

        String tRewarded = Helper.getMetaData("Rewarded AppID");
        if (tRewarded != null && tRewarded.length() > 0) {
            // Example: only "Phone Banner" and "Rewarded AppID" set gives adsToSet = 1 | 0x10 =
            // 17.
            adsToSet |= 0x10;
        }
        //开启广告开关
        AdsManager.getInstance(this).setup(adsToSet, getDebugMode());
        AnalyticsCenterJni.getInstace().setDebugMode(false);
        AnalyticsCenterJni.getInstace().setPlateform(getPlatformCode());
        AnalyticsCenterJni.getInstace().startSession(this, 7);

        setupNativeEnvironment();
    }

    /**
     * Streams an asset into savePath/saveName in 7168-byte chunks, replacing any existing file,
     * then records newVersion under PAK_VERSION.
     */
    public void copyPAK(Context myContext, String assetName, String savePath, String saveName, long newVersion) {
        // The target path is built by plain string concatenation, so savePath must not end with a
        // separator to avoid a double slash.
        String filename = savePath + "/" + saveName;
        File dir = new File(savePath);
        // 如果目录不存在，创建这个目录
        if (!dir.exists())
            dir.mkdir();
        try {
            InputStream is = myContext.getResources().getAssets().open(assetName);
            FileOutputStream fos = new FileOutputStream(filename);
            byte[] buffer = new byte[7168];
            int count = 0;
            while ((count = is.read(buffer)) > 0) {
                fos.write(buffer, 0, count);
            }
            fos.close();
            is.close();
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
            // The version is saved only after both streams close without an exception, so a failed
            // copy leaves the old value and checkPAK will try again on the next launch.
            sharedPref.edit().putLong(PAK_VERSION, newVersion).apply();
            Log.i(LOG_TAG, "--- set PAK_VERSION [" + newVersion + "]");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The launch-image overlay; set by addBackground and detached by removeBackground.
     */
    private RelativeLayout _backgroundLayout = null;

    private void addBackground() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        RelativeLayout layout = new RelativeLayout(this);
        RelativeLayout.LayoutParams layout_param = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layout.setLayoutParams(layout_param);
        String uri = "drawable/launch_image_portrait";
        // The drawable is looked up by name at runtime, so the app must ship a drawable named
        // launch_image_portrait, or getIdentifier yields 0 and getDrawable fails.
        int imageResource = getResources().getIdentifier(uri, null, getPackageName());
        Drawable res = getResources().getDrawable(imageResource);
        ImageView img = new ImageView(this);
        img.setImageDrawable(res);
        // FIT_XY stretches the image to fill the whole screen, ignoring its aspect ratio.
        img.setScaleType(ImageView.ScaleType.FIT_XY);
        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        img.setLayoutParams(param);
        layout.addView(img);
        // addContentView stacks the layout above the existing content view, so the image covers
        // the game until it is removed.
        addContentView(layout, layout_param);
        _backgroundLayout = layout;
    }

    private void removeBackground() {
        if (_backgroundLayout != null) {
            ((ViewGroup) _backgroundLayout.getParent()).removeView(_backgroundLayout);
        }
    }

    @Override
    public Cocos2dxGLSurfaceView onCreateView() {
        // Supplies the GL view that the base activity renders into.
        return new LuaGLSurfaceView(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Helper.destroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Helper.onResume();
        // Each lifecycle callback broadcasts this action with a "life_circle" extra naming the
        // callback, so receivers elsewhere can follow the activity state.
        Intent intent = new Intent("com.ssc.broadcast.life_cricle");
        intent.putExtra("life_circle", "onResume");
        this.sendBroadcast(intent);
        // Reopens the camera that onPause released, only while the photo overlay is shown.
        if (_cameraSurfaceView != null) {
            _cameraSurfaceView.setupCameraAndHolder();
        }

        if (_cameraTextureView != null) {
            _cameraTextureView.viewStart();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Helper.onPause();
        Intent intent = new Intent("com.ssc.broadcast.life_cricle");
        intent.putExtra("life_circle", "onPause");
        this.sendBroadcast(intent);
        // Releases the camera while the activity is paused so other apps can use it; onResume
        // restores it.
        if (_cameraSurfaceView != null) {
            _cameraSurfaceView.releaseCamera();
        }

        if (_cameraTextureView != null) {
            _cameraTextureView.viewEnd();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Helper.onStart();
        Intent intent = new Intent("com.ssc.broadcast.life_cricle");
        intent.putExtra("life_circle", "onStart");
        this.sendBroadcast(intent);
        Log.i(LOG_TAG, "Main Activity onStart");
        if ("true".equals(Helper.getMetaData("Use_AppIndexing"))) {
            Log.i(LOG_TAG, "appIndexing connect");
            // send deep link data to native
            if (!AppIndexingData.getData().equals("")) {
                this.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        JniAppIndexing.sendInfo(AppIndexingData.getData());
                        AppIndexingData.setData("");
                    }
                });
            }
            AppIndexingManager.getInstance().connect();
            AppIndexingManager.getInstance().startViewAction(Helper.getMetaData("APPINDEXING_TITLE"), Helper.getMetaData("APPINDEXING_WEB_URL"), Helper.getMetaData("APPINDEXING_APP_URI"));
        }
    }
    @Override
    protected void onStop() {
        // Helper, the broadcast and App Indexing are handled before super.onStop; the session end
        // call comes after it.
        Helper.onStop();
        Intent intent = new Intent("com.ssc.broadcast.life_cricle");
        intent.putExtra("life_circle", "onStop");
        this.sendBroadcast(intent);
        if ("true".equals(Helper.getMetaData("Use_AppIndexing"))) {
            Log.i(LOG_TAG, "appIndexing disconnect");

            AppIndexingManager.getInstance().endViewAction(Helper.getMetaData("APPINDEXING_TITLE"), Helper.getMetaData("APPINDEXING_WEB_URL"), Helper.getMetaData("APPINDEXING_APP_URI"));
            AppIndexingManager.getInstance().disconnect();
        }
        super.onStop();
        Helper.flurryEndSession();
    }
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.i(LOG_TAG, "Main Activity onNewIntent.");
        // Replaces the stored intent so later getIntent calls see the newest launch intent.
        setIntent(intent);
    }

    // Take Photo
    private RelativeLayout _takePhotoLayout = null;
    /**
     * At most one of the two camera views is created per overlay: the surface view below Lollipop,
     * the texture view on Lollipop and above.
     */
    private CameraSurfaceView _cameraSurfaceView = null;
    private CameraTextureView _cameraTextureView = null;
    /**
     * Set by saveImageSuccessCallback and reset by each button press; removeTakePhotoView passes
     * it to Helper for the texture-view path.
     */
    private boolean _cameraTextureViewPhotoSaved = false;
    private ImageView _takePhotoFrame;

    /**
     * Bundle coordinates are given for this density; showTakePhotoView scales them by densityDpi /
     * 420 for the current screen.
     */
    private static final int DEFAULT_DENSITY_DPI = 420;

    /**
     * Decodes image bytes from Helper, places them at (x, y) in vg as a button with a transparent
     * background and returns it, or returns null and adds nothing if decoding fails.
     */
    private ImageButton addImageButton(ViewGroup vg, int x, int y, float dpiRatio, String path, View.OnClickListener listener) {
        byte[] bdata = Helper.nativeGetImageData(path);
        Bitmap bm = BitmapFactory.decodeByteArray(bdata, 0, bdata.length);
        if (bm == null) return null;
        // Marking the bitmap as 420 dpi makes it draw scaled to the screen density, matching the
        // scaled positions.
        bm.setDensity(DEFAULT_DENSITY_DPI);
        ImageButton btn = new ImageButton(this);
        btn.setImageBitmap(bm);
        // set transparent
        btn.setBackgroundColor(Color.TRANSPARENT);

        Log.d(LOG_TAG, "addImageView path[" + path + "], bitmap size[" + bm.getWidth() + "][" + bm.getHeight() + "], x:" + x + ", y:" + y);
        btn.setX(x);
        btn.setY(y);
        btn.setOnClickListener(listener);
        vg.addView(btn);
        return btn;
    }

    /**
     * Same as addImageButton but adds a plain ImageView; showTakePhotoView uses this for the frame
     * and all three buttons.
     */
    private ImageView addImageView(ViewGroup vg, int x, int y, float dpiRatio, String path, View.OnClickListener listener) {
        byte[] bdata = Helper.nativeGetImageData(path);
        Bitmap bm = BitmapFactory.decodeByteArray(bdata, 0, bdata.length);
        if (bm == null) return null;
        bm.setDensity(DEFAULT_DENSITY_DPI);
        Log.d(LOG_TAG, "addImageView bitmap density[" + bm.getDensity() + "], size[" + bm.getWidth() + "][" + bm.getHeight() + "]");
        ImageView imageView = new ImageView(this);
        imageView.setImageBitmap(bm);
        Log.d(LOG_TAG, "addImageView path[" + path + "], x:" + x + ", y:" + y);
        imageView.setX(x);
        imageView.setY(y);
        // Setting a listener makes the view clickable, so taps on it are not passed to the views
        // beneath.
        imageView.setOnClickListener(listener);
        vg.addView(imageView);
        return imageView;
    }

    /**
     * Receives camera completion messages on the thread it was created on; it holds the activity
     * through a WeakReference so a queued message does not keep the activity alive.
     */
    static class MsgHandler extends Handler {
        WeakReference<MainActivity> outerClass;

        MsgHandler(MainActivity activity) {
            outerClass = new WeakReference<MainActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MainActivity ac = outerClass.get();
            switch (msg.what) {
                // Both constants are case labels of one switch, so the compiler requires them to
                // be distinct.
                case CameraSurfaceView.MSG_PHOTO_SAVED:
                    // The surface-view path delivers the photo bytes in msg.obj; the texture-view
                    // path only signals that the photo was saved.
                    ac.removeTakePhotoView((byte[]) msg.obj);
                    break;
                case CameraTextureView.MSG_PHOTO_SAVED:
                    ac.saveImageSuccessCallback();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Forwards to whichever camera view exists; with none, as while permission is pending, the
     * button does nothing.
     */
    private void takePhoto() {
        if (_cameraSurfaceView != null) {
            _cameraSurfaceView.takePhoto();
        } else if (_cameraTextureView != null) {
            _cameraTextureView.takePhoto();
        }
    }

    private void changeCamera() {
        if (_cameraSurfaceView != null) {
            _cameraSurfaceView.changeCamera();
        } else if (_cameraTextureView != null) {
            _cameraTextureView.changeCamera();
        }
    }



    private void actionReturn() {

        removeTakePhotoView(null);
    }

    /**
     * Closes the camera, detaches the overlay, clears the overlay fields and reports to Helper;
     * data is null except when MsgHandler passes the bytes from the surface view.
     */
    private void removeTakePhotoView(byte[] data) {
        if (_takePhotoLayout != null) {
            boolean isFrontCamera;
            if (_cameraSurfaceView != null) {
                // The front-camera flag is read before release, since the view is discarded right
                // after.
                isFrontCamera = _cameraSurfaceView.isFrontCamera();
                _cameraSurfaceView.releaseCamera();
                _cameraSurfaceView = null;
                ((ViewManager) _takePhotoLayout.getParent()).removeView(_takePhotoLayout);
                _takePhotoLayout = null;
                _takePhotoFrame = null;
                // Helper is told only after the overlay fields are cleared, so a new overlay can
                // be shown from the callback.
                Helper.takePhotoResult(data, isFrontCamera);
            } else if (_cameraTextureView != null) {
                _cameraTextureView.close();
                _cameraTextureView = null;
                ((ViewManager) _takePhotoLayout.getParent()).removeView(_takePhotoLayout);
                _takePhotoLayout = null;
                _takePhotoFrame = null;
                // Reports whether the texture view signalled a saved photo; after the return
                // button this is false, because every button press resets the flag.
                Helper.takePhotoResultByCamera2(_cameraTextureViewPhotoSaved);
            } else {
                // no camera view while the camera permission is asked for
                ((ViewManager) _takePhotoLayout.getParent()).removeView(_takePhotoLayout);
                _takePhotoLayout = null;
                _takePhotoFrame = null;
                Helper.takePhotoResultByCamera2(false);
            }

        }
    }

    /**
     * Creates the pre-Lollipop preview at the given position and size inside rl.
     */
    private void createSurfaceView(RelativeLayout rl, String savePath, float cameraViewX, float cameraViewY, int cameraViewWidth, int cameraViewHeight, boolean isDefaultUseFront) {
        MsgHandler msgHandler = new MsgHandler(MainActivity.this);
        RelativeLayout.LayoutParams csViewParams = new RelativeLayout.LayoutParams(cameraViewWidth, cameraViewHeight);
        _cameraSurfaceView = new CameraSurfaceView(MainActivity.this, savePath, msgHandler, isDefaultUseFront);

        _cameraSurfaceView.setX(cameraViewX);
        _cameraSurfaceView.setY(cameraViewY);
        _cameraSurfaceView.setLayoutParams(csViewParams);

        // Media-overlay Z order draws this surface above the game's GL surface while still below
        // the window's normal views, so the frame and buttons stay visible.
        _cameraSurfaceView.setZOrderMediaOverlay(true);
        rl.addView(_cameraSurfaceView);
    }

    private void createTextureView(RelativeLayout rl, String savePath, float cameraViewX, float cameraViewY, int cameraViewWidth, int cameraViewHeight, boolean isDefaultUseFront) {

        // From Marshmallow on, camera access needs a runtime grant; without one, permission is
        // requested and no view is created, so removeTakePhotoView takes its third branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (this.shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {

                Log.d(LOG_TAG, "need permission to use the camera services");
            }
            this.requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_RESULT);
        } else {
            MsgHandler msgHandler = new MsgHandler(MainActivity.this);
            RelativeLayout.LayoutParams csViewParams = new RelativeLayout.LayoutParams(cameraViewWidth, cameraViewHeight);
            _cameraTextureView = new CameraTextureView(MainActivity.this, savePath, msgHandler, isDefaultUseFront);
            _cameraTextureView.setX(cameraViewX);
            _cameraTextureView.setY(cameraViewY);
            _cameraTextureView.setLayoutParams(csViewParams);
            _cameraTextureView.bringToFront();
            _cameraTextureView.requestLayout();
            _cameraTextureView.requestFocus();
            rl.addView(_cameraTextureView);
        }
    }

    /**
     * Runs via MsgHandler once the texture view has saved the photo; the flag must be set before
     * the overlay is closed so Helper receives true.
     */
    private void saveImageSuccessCallback() {
        Log.d(LOG_TAG, "saveImageSuccessCallback");
        _cameraTextureViewPhotoSaved = true;
        removeTakePhotoView(null);
    }

    /**
     * Plays the button-click sound from assets with a new player on each click.
     */
    private void playClickBtnSound() {
        MediaPlayer m = new MediaPlayer();
        try {
            if (m.isPlaying()) {
                m.stop();
                m.release();
                m = new MediaPlayer();
            }
            AssetFileDescriptor descriptor = this.getAssets().openFd("sfx/common/1_menu_item_click.mp3");
            // Asset files are read through a descriptor with start offset and length because they
            // sit inside the APK rather than as separate files.
            m.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            descriptor.close();

            // prepare is synchronous, so the sound is loaded before start is called.
            m.prepare();
            m.setVolume(1f, 1f);
            m.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the photo overlay from Bundle values given at 420 dpi; missing ints and floats
     * default to 0 and missing paths to null. savePath is handed to the camera view.
     */
    public void showTakePhotoView(Bundle bundle, final String savePath) {

        boolean isFullScreen = bundle.getBoolean("isFullScreen");
        boolean isDefaultUseFront = bundle.getBoolean("isDefaultUseFront");

        int x = bundle.getInt("x");
        int y = bundle.getInt("y");

        int previewWidth = bundle.getInt("previewWidth");
        int previewHeight = bundle.getInt("previewHeight");
        float previewX = bundle.getFloat("previewX");
        float previewY = bundle.getFloat("previewY");

        String btnTakePath = bundle.getString("btnTakePath");
        int btnTakeX = bundle.getInt("btnTakeX");
        int btnTakeY = bundle.getInt("btnTakeY");
        String btnChangePath = bundle.getString("btnChangePath");
        int btnChangeX = bundle.getInt("btnChangeX");
        int btnChangeY = bundle.getInt("btnChangeY");
        String btnReturnPath = bundle.getString("btnReturnPath");
        int btnReturnX = bundle.getInt("btnReturnX");
        int btnReturnY = bundle.getInt("btnReturnY");

        String bgPath = bundle.getString("bgPath");
        int bgX = bundle.getInt("bgX");
        int bgY = bundle.getInt("bgY");

        // Add translate rule
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int widthPixels = metrics.widthPixels;
        int heightPixels = metrics.heightPixels;
        float density = metrics.density;
        float densityDpi = metrics.densityDpi;
        float xDpi = metrics.xdpi;
        float yDpi = metrics.ydpi;
        Log.d(LOG_TAG, "showTakePhotoView widthPixels[" + widthPixels + "]heightPixels[" + heightPixels + "]density[" + density + "]densityDpi[" + densityDpi + "]xDpi[" + xDpi + "]yDpi[" + yDpi + "]");

        // positions are given for DEFAULT_DENSITY_DPI, scale them to the device density
        float dpiRatio = densityDpi / DEFAULT_DENSITY_DPI;
        btnTakeX *= dpiRatio;
        btnTakeY *= dpiRatio;
        btnChangeX *= dpiRatio;
        btnChangeY *= dpiRatio;
        btnReturnX *= dpiRatio;
        btnReturnY *= dpiRatio;
        bgX *= dpiRatio;
        bgY *= dpiRatio;

        previewX *= dpiRatio;
        previewY *= dpiRatio;
        previewWidth *= dpiRatio;
        previewHeight *= dpiRatio;

        // Full screen replaces the scaled preview size with the raw screen size; the preview
        // position is still taken from the scaled previewX and previewY.
        if (isFullScreen) {
            previewWidth = widthPixels;
            previewHeight = heightPixels;
        }

        // Create Add Content View
        RelativeLayout rl = new RelativeLayout(this);
        // The overlay root always spans the full screen, offset by the scaled x and y.
        final RelativeLayout.LayoutParams relLayoutParams = new RelativeLayout.LayoutParams(widthPixels, heightPixels);
        rl.setX(x * dpiRatio);
        rl.setY(y * dpiRatio);

        // The camera view is added first, so the frame and buttons added after it are drawn above
        // it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Log.d(LOG_TAG, "use Texture view");
            createTextureView(rl, savePath, previewX, previewY, previewWidth, previewHeight, isDefaultUseFront);
        } else {
            Log.d(LOG_TAG, "use surface view");
            createSurfaceView(rl, savePath, previewX, previewY, previewWidth, previewHeight, isDefaultUseFront);
        }

        // background
        _takePhotoFrame = addImageView(rl, bgX, bgY, dpiRatio, bgPath, new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

            }
        });

        // take photo button
        addImageView(rl, btnTakeX, btnTakeY, dpiRatio, btnTakePath, new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Each button clears the saved flag first, so only a later save callback can
                // report success.
                _cameraTextureViewPhotoSaved = false;
                playClickBtnSound();
                takePhoto();
            }
        });

        // change camera button
        addImageView(rl, btnChangeX, btnChangeY, dpiRatio, btnChangePath, new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                _cameraTextureViewPhotoSaved = false;
                playClickBtnSound();
                changeCamera();
            }
        });

        // return button
        addImageView(rl, btnReturnX, btnReturnY, dpiRatio, btnReturnPath, new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                _cameraTextureViewPhotoSaved = false;
                playClickBtnSound();
                actionReturn();
            }
        });

        addContentView(rl, relLayoutParams);
        // Stored last; until now removeTakePhotoView would treat the overlay as absent.
        _takePhotoLayout = rl;
    }

    /**
     * Swaps the overlay frame image for bgPath at the same 420 dpi density; does nothing when no
     * overlay frame is shown.
     */
    public void changeTakePhotoFrame(String bgPath) {
        if (_takePhotoFrame != null) {
            byte[] bdata = Helper.nativeGetImageData(bgPath);
            Bitmap bm = BitmapFactory.decodeByteArray(bdata, 0, bdata.length);
            bm.setDensity(DEFAULT_DENSITY_DPI);
            _takePhotoFrame.setImageBitmap(bm);
        }
    }

    // Video Player
    public void showVideoPlayer(Bundle bundle) {
        // Missing position values default to 0 and rotation to false.
        String filePath = bundle.getString("filePath");
        boolean isDoRotate = bundle.getBoolean("isDoRotate", false);
        String btnClose = bundle.getString("btnClose");
        int x = bundle.getInt("x", 0);
        int y = bundle.getInt("y", 0);

        new VideoPlayer(this, filePath, isDoRotate, btnClose, x, y, new VideoPlayerCallbackHandler() {
            @Override
            public void onCompletion(boolean isFinish) {
                Log.d(LOG_TAG, "showVideoPlayer onCompletion [" + isFinish + "]");
                // Hands the player's finished flag to Helper once playback ends.
                Helper.playVideoResult(isFinish);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(LOG_TAG, "enter MainActivity onActivityResult");
        // Forwards every activity result to Helper, after the base class has handled it.
        Helper.onActivityResult(requestCode, resultCode, data);
    }




//////// Load
    static {
        // Loads libcocos2dlua when the class is first initialised, before any instance exists, so
        // the native code is in place by onCreate.
        System.loadLibrary("cocos2dlua");
    }
}
