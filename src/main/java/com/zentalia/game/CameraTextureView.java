/*
 * Shows a camera2 preview in this TextureView and captures one JPEG still on request, writing it
 * through CameraSurfaceView.savePhoto and sending message 2 with the bytes. The flow is
 * asynchronous. The texture becoming available stores its size and calls openCamera, which builds
 * a single-image ImageReader and opens the device. onOpened stores the device, and startPreview
 * then creates a session with two outputs: the preview surface and the reader. onConfigured stores
 * the session and starts the repeating preview. takePhoto targets the reader, whose listener saves
 * the image. close tears everything down in the reverse order.
 */
package com.zentalia.game;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Camera preview for API 21 and up (camera2): takes a JPEG to savePath, then sends message 2.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class CameraTextureView extends TextureView implements TextureView.SurfaceTextureListener {

    private static final String TAG = "CameraTextureView";
    static final int MSG_PHOTO_SAVED = 2;

    private String _savePath;
    private Handler _handler;
    /**
     * The device, session and reader callbacks are all delivered on the main looper through this
     * handler.
     */
    private Handler _cameraHandler = new Handler(Looper.getMainLooper());
    private boolean _useFront;
    private CameraManager _cameraManager;
    private CameraDevice _camera = null;
    private CameraCaptureSession _session = null;
    private ImageReader _imageReader = null;
    /**
     * Holds the size last reported by onSurfaceTextureAvailable; onSurfaceTextureSizeChanged
     * leaves it unchanged.
     */
    private int _width;
    private int _height;

    public CameraTextureView(Activity activity, String savePath, Handler handler, boolean isDefaultUseFront) {
        super(activity);
        _savePath = savePath;
        _handler = handler;
        _useFront = isDefaultUseFront;
        _cameraManager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        setSurfaceTextureListener(this);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        _width = width;
        _height = height;
        openCamera();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning true lets TextureView release the texture itself; the camera is closed first
        // so it stops drawing into it.
        close();
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    public void viewStart() {
        // Reopens only when the texture exists and no device is held; if the texture is not
        // available yet, onSurfaceTextureAvailable opens the camera instead.
        if (isAvailable() && _camera == null) {
            openCamera();
        }
    }

    public void viewEnd() {
        close();
    }

    public void changeCamera() {
        _useFront = !_useFront;
        // close runs before openCamera so the old session, device and reader are gone before new
        // ones are made; openCamera reads the flipped facing.
        close();
        openCamera();
    }

    public void takePhoto() {
        // _session is set only in onConfigured, so calls are ignored until the preview session is
        // configured.
        if (_session == null) {
            return;
        }
        try {
            CaptureRequest.Builder builder = _camera.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            builder.addTarget(_imageReader.getSurface());
            // No capture callback is passed; the picture arrives only through the ImageReader
            // listener.
            _session.capture(builder.build(), null, _cameraHandler);
            Log.d(TAG, "still capture requested");
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    private void openCamera() {
        try {
            int facing = _useFront ? CameraCharacteristics.LENS_FACING_FRONT : CameraCharacteristics.LENS_FACING_BACK;
            for (String id : _cameraManager.getCameraIdList()) {
                CameraCharacteristics characteristics = _cameraManager.getCameraCharacteristics(id);
                Integer lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
                // The first camera id with the wanted facing is used, and the method returns as
                // soon as opening starts; if no id matches, nothing is opened.
                if (lensFacing != null && lensFacing == facing) {
                    Size size = new Size(_width, _height);
                    StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                    if (map != null) {
                        // The still uses the first JPEG output size the device lists; the view
                        // size is the fallback only when no configuration map is reported.
                        size = map.getOutputSizes(ImageFormat.JPEG)[0];
                    }
                    // With maxImages 1, the reader holds a single image at a time, so each image
                    // must be closed before the next can be acquired.
                    _imageReader = ImageReader.newInstance(size.getWidth(), size.getHeight(), ImageFormat.JPEG, 1);
                    _imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
                        @Override
                        public void onImageAvailable(ImageReader reader) {
                            savePhoto(reader.acquireLatestImage());
                        }
                    }, _cameraHandler);
                    _cameraManager.openCamera(id, new CameraDevice.StateCallback() {
                        @Override
                        public void onOpened(CameraDevice camera) {
                            Log.d(TAG, "camera " + camera.getId() + " opened");
                            // _camera is set only here, after the device opens, and startPreview
                            // relies on it being non-null.
                            _camera = camera;
                            startPreview();
                        }

                        @Override
                        public void onDisconnected(CameraDevice camera) {
                            camera.close();
                        }

                        @Override
                        public void onError(CameraDevice camera, int error) {
                            Log.e(TAG, "camera error " + error);
                            camera.close();
                        }
                    }, _cameraHandler);
                    return;
                }
            }
        } catch (CameraAccessException | SecurityException e) {
            // openCamera throws SecurityException when the camera permission is missing; it is
            // printed just like an access error.
            e.printStackTrace();
        }
    }

    private void startPreview() {
        try {
            SurfaceTexture texture = getSurfaceTexture();
            // The preview buffer takes the view's size, for example 1080x1920 from
            // onSurfaceTextureAvailable, independently of the JPEG size chosen for the reader.
            texture.setDefaultBufferSize(_width, _height);
            Surface surface = new Surface(texture);
            final CaptureRequest.Builder builder = _camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            builder.addTarget(surface);
            // A capture request may only target surfaces the session was created with, so the
            // reader surface is listed here; this is what lets takePhoto target it later.
            _camera.createCaptureSession(Arrays.asList(surface, _imageReader.getSurface()), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    // close may have run while the session was being configured; in that case the
                    // new session is not kept.
                    if (_camera == null) {
                        return;
                    }
                    _session = session;
                    try {
                        // The repeating request targets only the preview surface, so the reader
                        // receives frames only from takePhoto's single capture.
                        session.setRepeatingRequest(builder.build(), null, _cameraHandler);
                        Log.d(TAG, "preview started");
                    } catch (CameraAccessException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    Log.e(TAG, "preview session not configured");
                }
            }, _cameraHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    private void savePhoto(Image image) {
        // A JPEG image has one plane holding the compressed bytes; they are copied out before
        // close because the buffer is no longer valid afterwards.
        ByteBuffer buffer = image.getPlanes()[0].getBuffer();
        byte[] data = new byte[buffer.remaining()];
        buffer.get(data);
        image.close();
        CameraSurfaceView.savePhoto(data, _savePath, _handler, MSG_PHOTO_SAVED);
    }

    /**
     * Each member is closed and then nulled, so a second call does nothing, and viewStart and
     * openCamera can tell that nothing is held.
     */
    public void close() {
        if (_session != null) {
            _session.close();
            _session = null;
        }
        if (_camera != null) {
            Log.d(TAG, "camera " + _camera.getId() + " closed");
            _camera.close();
            _camera = null;
        }
        if (_imageReader != null) {
            _imageReader.close();
            _imageReader = null;
        }
    }
}
