/*
 * Bridges native game code and the Android host activity through static methods. The native side
 * calls in to show dialogs, take or pick photos, play video, save or share images, open store
 * pages, schedule notifications and log analytics. Requests that need the UI are packed into
 * Messages and posted to the Handler built by init, which switches on the message code and works
 * on the activity's UI thread. Answers such as button presses and photo results go back to native
 * methods, mostly by posting with runOnGLThread. init must run first, because sContext and
 * sHandler start null and most methods use them. The camera and gallery flows share photoSavePath:
 * it is set when a request is handled and read later in onActivityResult to save the chosen
 * bitmap.
 */
package com.zentalia.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.Rect;
import android.media.FaceDetector;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.common.android.utils.UDID;
import com.common.android.utils.Utils;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.zentalia.game.MainActivity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Helper
{
  private static final String TAG = "Rios";
  
  /**
   * Message codes read by the switch in init's handler; each request method below sets one of them
   * as msg.what.
   */
  public static final int HANDLER_SHOW_DIALOG = 1;
  public static final int HANDLER_SHOW_MESSAGEBOX = 2;
  public static final int HANDLER_TAKE_PHOTO = 3;
  public static final int HANDLER_PICK_PHOTO = 4;
  public static final int HANDLER_CHANGE_TAKE_PHOTO_FRAME = 5;
  public static final int HANDLER_PLAY_VIDEO = 6;
  
  /**
   * Set by init and cast to MainActivity in many methods, so passing any other Context makes those
   * casts throw ClassCastException.
   */
  private static Context sContext = null;
  /**
   * Created in init; the request methods send to it without a null check, so calling them before
   * init throws NullPointerException.
   */
  private static Handler sHandler = null;
  /**
   * Analytics tracker created by startWithTrackId; sendScreenName and sendEvent do nothing while
   * it is still null.
   */
  private static Tracker mTracker = null;
  
  /**
   * The Handler's no-argument constructor binds to the calling thread's Looper, so init must run
   * on a thread that has one, normally the main thread.
   */
  public static void init(Context context) {
    sContext = context;
    sHandler = new Handler() {
      public void handleMessage(final Message msg) {
        // The cast runs for each message, so a context that is not a MainActivity fails here when
        // the first message arrives.
        final MainActivity activity = (MainActivity) context;
        // only dialog messages carry a DialogMessage; pick photo carries the save path
        final DialogMessage dm = msg.obj instanceof DialogMessage ? (DialogMessage) msg.obj : null;
        // runOnUiThread runs the work at once when called on the UI thread and posts it otherwise.
        activity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            switch (msg.what) {
              // Both buttons forward the DialogInterface value, which is BUTTON_POSITIVE (-1) for
              // yes and BUTTON_NEGATIVE (-2) for no, so native code tells the buttons apart by
              // that number.
              case HANDLER_SHOW_DIALOG: {
                  // setCancelable(false) stops the back key and outside touches from closing the
                  // dialog, so it closes through a button and a click is reported.
                  new AlertDialog.Builder(sContext)
                  .setCancelable(false)
                  .setTitle(dm.title)
                  .setMessage(dm.message)
                  .setPositiveButton(dm.yesButton,new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, final int which) {
                      // The click listener runs on the UI thread; native code is called on the GL
                      // thread instead.
                      activity.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                          nativeDialogOnClick(which);
                        }});
                    }
                  })
                  .setNegativeButton(dm.noButton, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, final int which) {
                      activity.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                          nativeDialogOnClick(which);
                        }});
                    }
                  })
                  .create()
                  .show();
                }
                break;
              case HANDLER_SHOW_MESSAGEBOX:
                // Single-button variant: noButton is null in the DialogMessage built by
                // showMessageBox and is never read here.
                new AlertDialog.Builder(sContext)
                .setCancelable(false)
                .setTitle(dm.title)
                .setMessage(dm.message)
                .setPositiveButton(dm.yesButton,new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, final int which) {
                    activity.runOnGLThread(new Runnable() {
                      @Override
                      public void run() {
                        nativeDialogOnClick(which);
                      }});
                  }
                })
                .create()
                .show();
                break;
               
              case HANDLER_TAKE_PHOTO:
                Bundle bundle = msg.getData();
                // The path is kept in photoSavePath as well as passed to the view, because
                // onActivityResult reads it when a PHOTO_GRAPH result comes back.
                photoSavePath = bundle.getString("savePath");
                
                // Each failing check only shows a short toast; no native callback is sent on these
                // two paths.
                if (!activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                  Toast.makeText(activity, "摄像头不存在", Toast.LENGTH_SHORT).show();
                } else if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))  {
                  Toast.makeText(activity, "不可写入", Toast.LENGTH_SHORT).show();
                } else {
                  activity.showTakePhotoView(bundle, photoSavePath);
                }
                break;
              
              case HANDLER_PICK_PHOTO:
                // The path arrives in msg.obj as a String, set by pickPhoto.
                photoSavePath = (String)msg.obj;
                Intent intent = new Intent(Intent.ACTION_PICK,null);
                intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,IMAGE_UNSPECIFIED);
                // The picked image returns through onActivityResult with request code
                // PHOTO_GALLERY (2) and is handled by the gallery branch there.
                activity.startActivityForResult(intent, PHOTO_GALLERY);
                break;
               
              case HANDLER_CHANGE_TAKE_PHOTO_FRAME:
                String bgPath = msg.getData().getString("bgPath");
                activity.changeTakePhotoFrame(bgPath);
                break;
                
              case HANDLER_PLAY_VIDEO:
                activity.showVideoPlayer(msg.getData());
                break;
            }
          }
        });
      }
    };
  }
  
  /**
   * Empty lifecycle hooks: nothing in this class is released, paused or resumed by them.
   */
  public static void destroy() {}
  
  public static void onResume() {}
  
  public static void onPause() {}
  
  public static void onStart() {}
  
  public static void onStop() {}
  
  /**
   * The Bundle is handed whole to showVideoPlayer, so these key names must match the ones the
   * activity reads.
   */
  public static void playVideo(String filePath, boolean isDoRotate, String btnClose, int x, int y) {
    Message msg = new Message();
    msg.what = HANDLER_PLAY_VIDEO;
    Bundle bundle = new Bundle();
    bundle.putString("filePath", filePath);
    bundle.putBoolean("isDoRotate", isDoRotate);
    bundle.putString("btnClose", btnClose);
    bundle.putInt("x", x);
    bundle.putInt("y", y);
    msg.setData(bundle);
    sHandler.sendMessage(msg);
  }
  
  /**
   * Reports the playback outcome to native code on the GL thread.
   */
  public static void playVideoResult(boolean isFinish) {
    final MainActivity activity = (MainActivity) sContext;
    activity.runOnGLThread(new Runnable() {
      @Override
      public void run() {
        nativePlayVideoResult(isFinish);
      }});
  }
  
  /**
   * Every layout and button value goes into one Bundle that the handler passes whole to
   * showTakePhotoView. The handler itself reads only savePath, so renaming that key breaks the
   * later save in onActivityResult.
   */
  public static void takePhoto(boolean isFullScreen, boolean isDefaultUseFront,
      int x, int y, float scale, int previewWidth, int previewHeight,
      float previewX, float previewY, String btnTakePath, int btnTakeX,
      int btnTakeY, String btnChangePath, int btnChangeX, int btnChangeY,
      String btnReturnPath, int btnReturnX, int btnReturnY, float bgAlpha,
      String bgPath, int bgX, int bgY, String savePath) {
    Message msg = new Message();
    msg.what = HANDLER_TAKE_PHOTO;
    Bundle bundle = new Bundle();
    bundle.putBoolean("isFullScreen", isFullScreen);
    bundle.putBoolean("isDefaultUseFront", isDefaultUseFront);
    bundle.putInt("x", x);
    bundle.putInt("y", y);
    bundle.putFloat("scale", scale);
    bundle.putInt("previewWidth", previewWidth);
    bundle.putInt("previewHeight", previewHeight);
    bundle.putFloat("previewX", previewX);
    bundle.putFloat("previewY", previewY);
    bundle.putString("btnTakePath", btnTakePath);
    bundle.putInt("btnTakeX", btnTakeX);
    bundle.putInt("btnTakeY", btnTakeY);
    bundle.putString("btnChangePath", btnChangePath);
    bundle.putInt("btnChangeX", btnChangeX);
    bundle.putInt("btnChangeY", btnChangeY);
    bundle.putString("btnReturnPath", btnReturnPath);
    bundle.putInt("btnReturnX", btnReturnX);
    bundle.putInt("btnReturnY", btnReturnY);
    bundle.putFloat("bgAlpha", bgAlpha);
    bundle.putString("bgPath", bgPath);
    bundle.putInt("bgX", bgX);
    bundle.putInt("bgY", bgY);
    bundle.putString("savePath", savePath);
    msg.setData(bundle);
    sHandler.sendMessage(msg);
  }
  
  /**
   * Asks the open camera view to swap its frame image; the handler calls changeTakePhotoFrame on
   * the UI thread.
   */
  public static void changeTakePhotoFrame(String bgPath) {
    Message msg = new Message();
    msg.what = HANDLER_CHANGE_TAKE_PHOTO_FRAME;
    Bundle bundle = new Bundle();
    bundle.putString("bgPath", bgPath);
    msg.setData(bundle);
    sHandler.sendMessage(msg);
  }
  
  public static void takePhotoResult(byte []data, boolean isFrontCamera) {
    // Success means only that data is non-null; the bytes and isFrontCamera are not passed on, so
    // native code gets just a flag.
    final boolean isSuccess = data != null;
    MainActivity activity = (MainActivity) sContext;
    activity.runOnGLThread(new Runnable() {
      @Override
      public void run() {
        nativeTakePhoto(isSuccess);
      }});
  }
  
  public static void takePhotoResultByCamera2(boolean result) 
  {
    // Calls native code directly on whatever thread invokes this, unlike takePhotoResult, which
    // posts to the GL thread.
    nativeTakePhoto(result);
  }
  
  public static void pickPhoto(String savePath) {
    Message msg = new Message();
    msg.what = HANDLER_PICK_PHOTO;
    // The path travels in msg.obj rather than a Bundle, matching the HANDLER_PICK_PHOTO case that
    // casts msg.obj to String.
    msg.obj = savePath;
    sHandler.sendMessage(msg);
  }
  
  /**
   * Returns a flat int array: element 0 is the face count n, followed by n groups of left, top,
   * width and height. An image that cannot be decoded gives an empty array of length 0, not {0},
   * so callers must check the length before reading the count.
   */
  static public int[] detectFaceInImage(String imagePath) {
    int[] retArray = new int[0];
    Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
    if (bitmap != null) {
      // FaceDetector works only on RGB_565 bitmaps, so the decoded image is copied into that
      // format.
      Bitmap srcFace = bitmap.copy(Bitmap.Config.RGB_565, true);
      int width = srcFace.getWidth();
      int height = srcFace.getHeight();
      // At most two faces are found; any further faces in the image are ignored.
      final int MAX_DETECT_FACE = 2;
      FaceDetector faceDetector = new FaceDetector(width, height, MAX_DETECT_FACE);
      FaceDetector.Face[] faceArray = new FaceDetector.Face[MAX_DETECT_FACE];
      int totalFace = faceDetector.findFaces(srcFace, faceArray);
      Log.d(TAG, "detectFaceInImage total face[" + totalFace + "]");
      // Two faces, for example, need 2 * 4 + 1 = 9 slots.
      retArray = new int[totalFace * 4 + 1];
      int index = 0;
      retArray[index ++] = totalFace;
      for (int i = 0; i < totalFace; i ++) {
        FaceDetector.Face f = faceArray[i];
        PointF midPoint = new PointF();
        float eyesDistance = f.eyesDistance();
        f.getMidPoint(midPoint); 
        // The square's half side equals the eye distance. With midpoint (100, 80) and eyes 30
        // apart the rect is (70, 50)-(130, 110), so the entry is 70, 50, 60, 60.
        int halfSize = (int)eyesDistance;
        Rect faceRect = new Rect((int) (midPoint.x - halfSize), (int) (midPoint.y - halfSize), (int) (midPoint.x + halfSize), (int) (midPoint.y + halfSize));
        //0,0点的位置要减去宽高/2
        retArray[index ++] = faceRect.centerX() - faceRect.width() / 2;
        retArray[index ++] = faceRect.centerY() - faceRect.height() / 2;
        retArray[index ++] = faceRect.width();
        retArray[index ++] = faceRect.height();
      }
    }
    return retArray;
  }
  
  static public native byte[] nativeGetImageData(String imagePath);
  
  /**
   * Holds only the latest request's path, shared by the handler cases and onActivityResult; a
   * second request before the first result comes back overwrites it.
   */
  private static String photoSavePath = null;
  /**
   * Request codes tested in onActivityResult; PHOTO_GALLERY is also the code used to launch the
   * picker.
   */
  public static final int PHOTO_GRAPH = 1;// 拍照
  public static final int PHOTO_GALLERY = 2;
  public static final String IMAGE_UNSPECIFIED = "image/*";
  /**
   * Deletes any existing file, then writes the bitmap as PNG whatever the path's extension is; the
   * quality value is ignored for PNG. Errors are only printed, and the caller is not told.
   */
  private static void saveBitmap(Bitmap bm, String path) {
    Log.e(TAG, "saveBitmap save:" + path);
    File f = new File(path);
    if (f.exists()) {
      f.delete();
    }
    try {
      FileOutputStream out = new FileOutputStream(f);
      if (bm.compress(Bitmap.CompressFormat.PNG, 100, out)) {
        out.flush();
        out.close();
      }
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }
  
  /**
   * Each branch ends in one nativePickPhoto call on the GL thread. It passes false for a cancel,
   * missing data or an image that does not decode, and true after saving to photoSavePath. Other
   * request codes are ignored.
   */
  public static void onActivityResult(int requestCode, int resultCode, Intent data) {
    MainActivity activity = (MainActivity) Helper.sContext;
    if (requestCode == PHOTO_GRAPH) {
      if (resultCode == Activity.RESULT_CANCELED) {
        activity.runOnGLThread(new Runnable() {
          @Override
          public void run() {
            nativePickPhoto(false);
          }
        });
        return;
      }
      if (data == null) {
        Log.e(TAG, "onActivityResult TakePhotoActivity data is null");
        activity.runOnGLThread(new Runnable() {
          @Override
          public void run() {
            nativePickPhoto(false);
          }
        });
        return;
      }
      // The camera screen returns the picture as a byte array extra under the key photo.
      byte[] bdata = data.getByteArrayExtra("photo");
      if (bdata == null) {
        Log.e(TAG, "onActivityResult TakePhotoActivity bdata is null");
        activity.runOnGLThread(new Runnable() {
          @Override
          public void run() {
            nativePickPhoto(false);
          }
        });
        return;
      }
      // decodeByteArray returns null for bytes it cannot read as an image, which is handled as a
      // failure.
      Bitmap photo = BitmapFactory.decodeByteArray(bdata, 0, bdata.length);
      if (photo == null) {
        Log.e(TAG, "onActivityResult TakePhotoActivity photo is null");
        activity.runOnGLThread(new Runnable() {
          @Override
          public void run() {
            nativePickPhoto(false);
          }
        });
        return;
      }
      saveBitmap(photo, photoSavePath);
      activity.runOnGLThread(new Runnable() {
        @Override
        public void run() {
          nativePickPhoto(true);
        }
      });
    } else if (requestCode == PHOTO_GALLERY) {
      if (resultCode == Activity.RESULT_CANCELED) {
        activity.runOnGLThread(new Runnable() {
          @Override
          public void run() {
            nativePickPhoto(false);
          }
        });
        return;
      }
      if (data == null) {
        Log.e(TAG, "onActivityResult PickPhotoSystem data is null");
        activity.runOnGLThread(new Runnable() {
          @Override
          public void run() {
            nativePickPhoto(false);
          }
        });
        return;
      }
      ContentResolver resolver = Helper.sContext.getContentResolver();
      Uri uri = data.getData();
      Bitmap photo = null;
      try {
        // An IOException leaves photo null, which falls through to the failure callback below.
        photo = MediaStore.Images.Media.getBitmap(resolver, uri);
      } catch (IOException e) {
        e.printStackTrace();
      }
      
      if (photo == null) {
        Log.e(TAG, "onActivityResult PickPhotoSystem photo is null");
        activity.runOnGLThread(new Runnable() {
          @Override
          public void run() {
            nativePickPhoto(false);
          }
        });
        return;
      }
      saveBitmap(photo, photoSavePath);
      activity.runOnGLThread(new Runnable() {
        @Override
        public void run() {
          nativePickPhoto(true);
        }
      });
    }
  }
  
  /**
   * Native callbacks. The Java side runs them on the GL thread, except in takePhotoResultByCamera2
   * and the failure path of copyImageToGallery.
   */
  private static native void nativePickPhoto(boolean isSuccess);
  private static native void nativeTakePhoto(boolean isSuccess);
  private static native void nativePlayVideoResult(boolean isFinish);
  private static native void nativeOnImageSavedToGallery(boolean isSuccess);
  
  
  /**
   * Initialises the Flurry agent with the key and opens a session; flurryEndSession closes it with
   * the same stored context.
   */
  public static void flurryStartSession(String key) {
    FlurryAgent.init(sContext, key);
    FlurryAgent.onStartSession(sContext);
  }
  
  public static void flurryEndSession() {
    FlurryAgent.onEndSession(sContext);
  }
  
  public static void startWithTrackId(String key) {
    /*
     *  Get tracker.
     *  Enable Advertising Features.
     */
    GoogleAnalytics  analytics = GoogleAnalytics.getInstance(sContext);
    // Replaces any earlier tracker. Exceptions are reported and advertising ID collection is on.
    // Automatic activity tracking is off, so screens are logged only through sendScreenName.
    mTracker = analytics.newTracker(key);
    mTracker.enableExceptionReporting(true);
    mTracker.enableAdvertisingIdCollection(true);
    mTracker.enableAutoActivityTracking(false);
  }
  
  public static void sendScreenName(String name) {
    if (mTracker != null) {
      // The screen name stays set on the tracker for later hits until it is changed.
      mTracker.setScreenName(name);
      mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
  }
  
  public static void sendEvent(String category, String action) {
    if (mTracker != null) {
      // Sends an event hit with category and action only, with no label or value.
      mTracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).build());
    }
  }
  
  /**
   * Can be called from any thread; the handler builds the dialog on the UI thread.
   */
  public static void showDialog(String title, String message,  String yesButton, String noButton) {
    Message msg = new Message();
    msg.what = HANDLER_SHOW_DIALOG;
    msg.obj = new DialogMessage(title,message,yesButton,noButton);
    sHandler.sendMessage(msg);
  }
  
  public static void showMessageBox(String title, String message,  String button) {
    Message msg = new Message();
    msg.what = HANDLER_SHOW_MESSAGEBOX;
    msg.obj = new DialogMessage(title,message,button,null);
    sHandler.sendMessage(msg);
  }
  
  private static native void nativeDialogOnClick(int which);
  
  /**
   * Copies the file into a fixed subfolder of the public Pictures directory. The new name is a
   * fixed prefix, the current time in yyyyMMdd_HHmmss form and .jpg. If storage is not mounted,
   * only a log line is written and no native callback is sent.
   */
  public static void copyImageToGallery(String inFileFullPath)
  {
    String state = Environment.getExternalStorageState();
    if (!Environment.MEDIA_MOUNTED.equals(state))
    {
      Log.e("Helper.copyImageToGallery", "External storage unavailable or not writable");
    }
    else
    {
      File path = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
          "SalonGame");
      File outFile = new File(path,
          "SalonGame_" 
          + new SimpleDateFormat("yyyyMMdd_HHmmss").format( new Date())
          + ".jpg");
      try
      {
        // The result of mkdirs is not checked; if the folder cannot be made, opening the output
        // stream throws and the failure callback runs.
        path.mkdirs();
        InputStream is = new BufferedInputStream(new FileInputStream(new File(inFileFullPath)));
        OutputStream os = new FileOutputStream(outFile);
        
        // The whole file is read into one buffer sized by available().
        byte[] data = new byte[is.available()]; 
        is.read(data);
        os.write(data);
        
        is.close();
        os.close();
      }
      catch(Exception e)
      {
        e.printStackTrace();
        // Failure is reported straight away on the calling thread, while success below goes
        // through the GL thread.
        nativeOnImageSavedToGallery(false);
        return;
      }
      
      
      // Registers the new file with the media scanner so gallery apps list it; no completion
      // listener is given.
      MediaScannerConnection.scanFile(sContext,new String[] { outFile.getPath() }, new String[] { "image/jpeg" } ,null);
      
      final MainActivity activity = (MainActivity) sContext;
      activity.runOnGLThread(new Runnable() {
        @Override
        public void run() {
          nativeOnImageSavedToGallery(true);
        }});
    }
  }
  
  /**
   * Copies the file to one fixed name in the app's own external Pictures folder, so each share
   * overwrites the last copy. It then opens a share chooser. If the copy fails, it returns without
   * opening the chooser or calling native code.
   */
  public static void shareImage(String inFileFullPath)
  {
    String state = Environment.getExternalStorageState();
    if (!Environment.MEDIA_MOUNTED.equals(state))
    {
      Log.e("Helper.copyImageToGallery", "External storage unavailable or not writable");
    }
    else
    {
      File path = new File(sContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
          "SalonGame");
      File outFile = new File(path,
          "SalonGame_share"
          + ".jpg");
      try
      {
        path.mkdirs();
        InputStream is = new BufferedInputStream(new FileInputStream(new File(inFileFullPath)));
        OutputStream os = new FileOutputStream(outFile);
        
        byte[] data = new byte[is.available()]; 
        is.read(data);
        os.write(data);
        
        is.close();
        os.close();
      }
      catch(Exception e)
      {
        e.printStackTrace();
        return;
      }
      
      Intent share = new Intent(Intent.ACTION_SEND);
      // Type and stream are attached only when the copy exists as a regular file; otherwise the
      // chooser still opens with no attachment.
      if (inFileFullPath != null && outFile != null && outFile.isFile()) {
          share.setType("image/jpg");
          // Uri.fromFile gives a file scheme Uri that points to the copy in the app's external
          // files folder.
          Uri uri = Uri.fromFile(outFile);
          share.putExtra(Intent.EXTRA_STREAM, uri);
      }
      
      final MainActivity activity = (MainActivity)sContext;
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          sContext.startActivity(Intent.createChooser(share, "Share to"));
        }
      });
    }
  }
  
  /**
   * Parsing and launching run on the UI thread. Any exception, such as no app handling the Uri,
   * shows an error dialog through the activity instead of being thrown to the caller.
   */
  public static void openURL(String url)
  {
    Log.d("Helper.openURL", "open URL " + url);
    
    final MainActivity activity = (MainActivity)sContext;
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        try 
        {
          Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
          sContext.startActivity(browserIntent);
        } 
        catch (Exception e) 
        {
          e.printStackTrace();
          activity.showDialog("Oops!", "Failed to open URL: " + url);
        }
      }
    });
  }
  
  /**
   * Reads one entry from the application's manifest meta-data and returns its toString, so numbers
   * and booleans come back as text. Returns null when the key is absent.
   */
  public static String getMetaData(String name) 
  {
    // Get info from Applicatin Manifest
    String metaValue = null;
    try 
    {
        PackageManager pm = sContext.getPackageManager();
        ApplicationInfo ai = pm.getApplicationInfo(sContext.getPackageName(), PackageManager.GET_META_DATA);
        Bundle bundle = ai.metaData;
        Object rawValue = bundle.get(name);
        if (rawValue != null) 
        {
            metaValue = rawValue.toString();
        }
    } 
    catch (PackageManager.NameNotFoundException e) 
    {
    }
    return metaValue;
  }
  
  /**
   * Builds the more-games address from the Bundle_Id meta-data. For an id a.b.c the host is
   * services.b.a and the path is /more/c/. The path then gets the locale language and the device
   * id. A query follows with the model, the OS release, the app version name and the full id.
   */
  public static String getMoreGamesURL()
  {
    String realBundleId = getMetaData("Bundle_Id");
    if (realBundleId == null)
      return null;
    
    // host is built from the middle and first segments of the bundle id
    String url = null;
    try
    {
      // An id with no dot makes both index calls return -1, and substring(0, -1) throws. An id
      // with one dot, such as a.b, gives substring(2, 1), which also throws. Both cases return
      // null.
      url = String.format("http://services.%s.%s",
                realBundleId.substring(realBundleId.indexOf(".") + 1, realBundleId.lastIndexOf(".")),
                realBundleId.substring(0, realBundleId.indexOf(".")));
    }
    catch(Exception e)
    {
      e.printStackTrace();
      return null;
    }
    
    
    // Everything after the last dot; this cannot throw, because the block above already needed a
    // dot to succeed.
    String realBundleSuffix = realBundleId.substring(realBundleId.lastIndexOf(".") + 1);
    
    Resources resources = sContext.getResources();
    Configuration config = resources.getConfiguration();
    
    url = String.format("%s/more/%s/", url, realBundleSuffix);
    // config.locale.getLanguage() gives the language code alone, such as en, without a country.
    url = url + String.format("%s", config.locale.getLanguage());
    url = url + String.format("/%s", UDID.getUDID(sContext));
    try
    {
      String version = sContext.getPackageManager().getPackageInfo(sContext.getPackageName(), PackageManager.GET_CONFIGURATIONS).versionName;
      // Build.MODEL is passed through Utils.replaceSpecialSign; the other values are inserted as
      // they are.
      url = url + String.format("/?model=%s&sysVer=%s&bundleVer=%s&bundleID=%s", Utils.replaceSpecialSign(Build.MODEL), Build.VERSION.RELEASE, version, realBundleId);
    }
    catch(PackageManager.NameNotFoundException e)
    {
      e.printStackTrace();
      return null;
    }
    
    Log.d("Helper.getMoreGamesURL", url);
    return url;
  }
  
  /**
   * Opens this package's store page through openAppMarket, which falls back to the web page when
   * no app handles the market link.
   */
  public static void rateUsGP()
  {
    final MainActivity activity = (MainActivity) sContext;
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        String packageName = sContext.getPackageName();
            
        openAppMarket("market://details?id=" + packageName, "http://play.google.com/store/apps/details?id=" + packageName);
      }
    });
  }
  
  /**
   * Same flow as rateUsGP, using the Amazon app-store link and its web page.
   */
  public static void rateUsAmazon()
  {
    final MainActivity activity = (MainActivity) sContext;
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        String packageName = sContext.getPackageName();
        
        openAppMarket("amzn://apps/android?p=" + packageName, "http://www.amazon.com/gp/mas/dl/android?p=" + packageName);
      }
    });
  }
  
  /**
   * Serialises the notification as JSON for Cocos2dxAlarmManager.alarmNotify. A repeatTime of zero
   * or below sets tag to once; a positive value is stored as intervalAtMillis instead, and no tag
   * is set. delay goes in triggerOffset, and key is stored as the id string.
   */
  public static void addNoticfy(String title, String content, int delay, String key, int repeatTime)
  {
    JSONObject j = new JSONObject();
    try
    {
      j.put("ticker", content);
      j.put("title", title);
      j.put("text", content);
      if (repeatTime <= 0)
          j.put("tag", "once");
      else
          j.put("intervalAtMillis", repeatTime);
      j.put("triggerOffset", delay);
      j.put("id", key);
      j.put("packageName", sContext.getPackageName());
      Cocos2dxAlarmManager.alarmNotify(sContext, j.toString());
    }
    catch (JSONException e)
    {
        e.printStackTrace();
    }
  }
  
  public static void removeNoticfy(String key)
  {
      // Integer.valueOf runs outside the try, so a key that is not a decimal integer, such as abc,
      // throws NumberFormatException to the caller.
      int i = Integer.valueOf(key);
      try
      {
          Cocos2dxAlarmManager.cancelNotify(sContext, i);
      }
      catch (Exception e)
      {
          e.printStackTrace();
      }
  }
  
  public static void openAppMarket(String marketLink, String webPageLink)
  {
      // Try Market
      Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse(marketLink));
      // NO_HISTORY keeps the store screen off the back stack once the user leaves it.
      // MULTIPLE_TASK with NEW_DOCUMENT opens it as its own document task each time.
      goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
      try 
      {
          sContext.startActivity(goToMarket);
      } catch (ActivityNotFoundException e) 
      {
          // Market (Google Play) app seems not installed, let's try to open a
          // webbrowser
          Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(webPageLink));
          // Only an ActivityNotFoundException from the market link leads here; other exceptions
          // from the first start pass to the caller.
          sContext.startActivity(browserIntent);
      }
  }

  /**
   * Plain holder for the dialog texts passed in msg.obj; noButton is null for message boxes.
   */
  public static class DialogMessage {
    public String title;
    public String message;
    public String yesButton;
    public String noButton;
    public DialogMessage(String title,String message,String yesButton,String noButton) {
      this.title = title;
      this.message = message;
      this.yesButton = yesButton;
      this.noButton = noButton;
    }
  }
}
