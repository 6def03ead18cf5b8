/*
 * Shows a live preview from the legacy camera API and saves a still JPEG to the path given at
 * construction, then sends message 1 carrying the bytes to the caller's handler. The preview
 * starts from whichever event comes last: the camera opening while a surface already exists, or
 * surfaceCreated with a camera already open. _hasSurface tracks the surface between those
 * callbacks. changeCamera flips the facing, releases the camera and reopens it. savePhoto is
 * shared with the camera2 view.
 */
package com.zentalia.game;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.FileOutputStream;

/**
 * Camera preview below API 21 (android.hardware.Camera): takes a JPEG to savePath, then sends message 1.
 */
@SuppressWarnings("deprecation")
public class CameraSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

    static final int MSG_PHOTO_SAVED = 1;

    private String _savePath;
    private Handler _handler;
    private boolean _useFront;
    private Camera _camera = null;
    private boolean _hasSurface = false;

    public CameraSurfaceView(Activity activity, String savePath, Handler handler, boolean isDefaultUseFront) {
        super(activity);
        _savePath = savePath;
        _handler = handler;
        _useFront = isDefaultUseFront;
        setupCameraAndHolder();
    }

    public void setupCameraAndHolder() {
        // Opens the first camera whose facing matches; if none matches, _camera stays null and the
        // later calls return without effect.
        if (_camera == null) {
            int facing = _useFront ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
            Camera.CameraInfo info = new Camera.CameraInfo();
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == facing) {
                    _camera = Camera.open(i);
                    break;
                }
            }
        }
        getHolder().addCallback(this);
        // surfaceCreated will not fire again for a surface that already exists, so the preview has
        // to start here in that case.
        if (_hasSurface) {
            startPreview(getHolder());
        }
    }

    public void releaseCamera() {
        if (_camera != null) {
            _camera.stopPreview();
            _camera.release();
            _camera = null;
        }
    }

    public void takePhoto() {
        if (_camera == null) {
            return;
        }
        _camera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                savePhoto(data, _savePath, _handler, MSG_PHOTO_SAVED);
            }
        });
    }

    // writes the JPEG to savePath, then hands it to the handler
    static void savePhoto(byte[] data, String savePath, Handler handler, int message) {
        try {
            FileOutputStream fos = new FileOutputStream(savePath);
            fos.write(data);
            fos.close();
            // The message's obj is the JPEG byte array itself, and it is sent only after the file
            // write succeeds; on any failure the exception is printed and the handler hears
            // nothing.
            handler.obtainMessage(message, data).sendToTarget();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void changeCamera() {
        _useFront = !_useFront;
        // Release must come first, because setupCameraAndHolder opens a camera only when _camera
        // is null.
        releaseCamera();
        setupCameraAndHolder();
    }

    public boolean isFrontCamera() {
        return _useFront;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        _hasSurface = true;
        startPreview(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Only the preview stops here; the camera stays open until releaseCamera, so a later
        // surfaceCreated can restart the preview with it.
        _hasSurface = false;
        if (_camera != null) {
            _camera.stopPreview();
        }
    }

    private void startPreview(SurfaceHolder holder) {
        if (_camera == null) {
            return;
        }
        // A failure in setPreviewDisplay or startPreview is printed and leaves the view without a
        // preview.
        try {
            _camera.setPreviewDisplay(holder);
            _camera.startPreview();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
