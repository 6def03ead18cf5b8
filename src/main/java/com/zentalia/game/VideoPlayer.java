/*
 * Shows a video asset as a full-screen overlay on the activity and removes it again afterwards.
 * The constructor saves the requested orientation and may flip it. It then stacks a black
 * background, a centred VideoPlayerSurfaceView that plays the asset, and a clickable close image
 * in one RelativeLayout added to the activity. Both the close image and the end of playback lead
 * to close, which restores the orientation, stops the surface view's player, tells the callback
 * handler whether playback finished, and detaches the layout.
 */
package com.zentalia.game;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewManager;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.zentalia.common.Helper;

public class VideoPlayer
	{
	private static final String TAG = "VideoPlayer";
	/**
	 * Density assigned to the close-button bitmap, so the image is scaled by screen density over
	 * 420; for example, a 210 px wide image shows 280 px wide on a 560 dpi screen.
	 */
	private static final int DEFAULT_DENSITY_DPI = 420;

	private Activity _activity = null;
	private VideoPlayerCallbackHandler _callbackHandler = null;
	private RelativeLayout _layout = null;
	private VideoPlayerSurfaceView _videoPlayerSurfaceView = null;

	/**
	 * Orientation the activity requested before the overlay opened, which close puts back;
	 * configWindow stores it before requesting a new one.
	 */
	private int _orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
	/**
	 * Picks the surface view's sizing: fill the layout when rotating, otherwise wrap the video
	 * size.
	 */
	private boolean _isRotate = false;

	//////////////////////////////////////////////////////////////////////////////////////////////////////////
	/**
	 * Plays the given video asset in a full screen overlay with a close button
	 * placed at (x, y).
	 */
	public VideoPlayer(Activity activity, String filePath, boolean isDoRotate, String btnClose, int x, int y, VideoPlayerCallbackHandler callbackHandler)
		{
		_activity = activity;
		_callbackHandler = callbackHandler;
		_isRotate = isDoRotate;

		configWindow(isDoRotate);

		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

		RelativeLayout layout = new RelativeLayout(_activity);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		layout.setLayoutParams(params);

		_activity.addContentView(layout, params);

		_layout = layout;

		// Children added later draw above earlier ones, so adding background, video and then the
		// button keeps the button visible over the video.
		addBackground(layout);

		addSurfaceView(layout, filePath);

		// A user close reports isFinish false, which tells it apart from playback running to its
		// end.
		addImageView(layout, x, y, 0, btnClose, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
				{
				playClickBtnSound();

				close(false);
				}
		});
		}

	/**
	 * Only LANDSCAPE counts as landscape here. With isDoRotate it becomes PORTRAIT, while
	 * PORTRAIT, UNSPECIFIED or any other value becomes LANDSCAPE. Without isDoRotate the current
	 * value is requested again unchanged.
	 */
	private void configWindow(boolean isDoRotate)
		{
		_orientation = _activity.getRequestedOrientation();

		Log.d(TAG, "configWindow orientation[" + _orientation + "],isDoRotate[" + isDoRotate + "]");

		int toOrientation = _orientation;

		if (_orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
			{
			if (isDoRotate)
				{
				toOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				}
			}
		else
			{
			if (isDoRotate)
				{
				toOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				}
			}

		Log.d(TAG, "configWindow toOrientation[" + toOrientation + "]");

		_activity.setRequestedOrientation(toOrientation);
		}

	/**
	 * Full-size black layer behind the surface, so any area around a wrap-sized, centred video
	 * shows black rather than the activity content.
	 */
	private void addBackground(RelativeLayout layout)
		{
		ImageView image = new ImageView(_activity);
		image.setBackgroundColor(Color.BLACK);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		image.setLayoutParams(params);

		layout.addView(image);
		}

	//////////////////////////////////////////////////////////////////////////////////////////////////////////
	private void addVideoView(RelativeLayout layout, String filePath)
		{
		VideoView videoView = new VideoView(_activity);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		videoView.setLayoutParams(params);

		layout.addView(videoView);

		Uri mediaPath = Uri.parse("android.resource://" + _activity.getPackageName() + "/" + filePath);

		// Set the video Uri to be used by the player:
		videoView.setVideoURI(mediaPath);

		// Start the Video Playback
		videoView.start();

		videoView.setZOrderMediaOverlay(true);

		// Add a MediaController to the video view
		MediaController mediaController = new MediaController(_activity);
		videoView.setMediaController(mediaController);

		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
		{

			@Override
			public void onPrepared(MediaPlayer mp)
				{
				// Make sure video is prepared to play before setting the volume
				mp.setVolume(100.0f, 100.0f);
				}
		});

		// Log playback errors
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener()
		{

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra)
				{
				Log.d(TAG, "MediaPlayer what[" + what + "], extra[" + extra + "]");

				return false;
				}
		});

		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
		{
			@Override
			public void onCompletion(MediaPlayer mp)
				{
				close(true);
				}
		});
		}

	/**
	 * Playback itself is driven by the surface view; this only sizes and centres it and keeps the
	 * reference that close needs in order to stop it.
	 */
	private void addSurfaceView(RelativeLayout layout, String filePath)
		{
		VideoPlayerSurfaceView videoPlayerSurfaceView = new VideoPlayerSurfaceView(_activity, this, filePath);

		RelativeLayout.LayoutParams params;

		if (_isRotate)
			{
			params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			}
		else
			{
			params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			}

		params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		videoPlayerSurfaceView.setLayoutParams(params);

		videoPlayerSurfaceView.setZOrderMediaOverlay(true);

		layout.addView(videoPlayerSurfaceView);

		_videoPlayerSurfaceView = videoPlayerSurfaceView;
		}

	//////////////////////////////////////////////////////////////////////////////////////////////////////////
	public void close(boolean isFinish)
		{
		// Shared end path for the close button (false) and playback completion (true). The layout
		// must still be attached when this runs, since its parent is taken from getParent and used
		// to remove it.
		_activity.setRequestedOrientation(_orientation);

		if (_videoPlayerSurfaceView != null)
			{
			_videoPlayerSurfaceView.close();
			}

		if (_callbackHandler != null)
			{
			_callbackHandler.onCompletion(isFinish);
			}

		ViewManager parent = (ViewManager) _layout.getParent();
		parent.removeView(_layout);
		}

	//////////////////////////////////////////////////////////////////////////////////////////////////////////
	private ImageView addImageView(ViewGroup layout, int x, int y, float scale, String fileName, View.OnClickListener onClickListener)
		{
		// If the bytes do not decode to a bitmap, nothing is added and null is returned, so no
		// close button appears.
		byte[] imageBytes = Helper.nativeGetImageData(fileName);
		Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);

		if (bitmap == null)
			{
			return null;
			}

		bitmap.setDensity(DEFAULT_DENSITY_DPI);

		ImageView imageView = new ImageView(_activity);

		imageView.setImageBitmap(bitmap);
		imageView.setX(x);
		imageView.setY(y);
		imageView.bringToFront();
		imageView.requestLayout();
		imageView.requestFocus();
		imageView.setOnClickListener(onClickListener);

		layout.addView(imageView);

		return imageView;
		}

	// Plays the button click sound.
	private void playClickBtnSound()
		{
		// Each click creates its own player. Any failure opening or preparing the sound is printed
		// and swallowed, so the click still goes on to close.
		MediaPlayer mediaPlayer = new MediaPlayer();

		try
			{
			if (mediaPlayer.isPlaying())
				{
				mediaPlayer.stop();
				mediaPlayer.release();
				mediaPlayer = new MediaPlayer();
				}

			String filePath = "sfx/common/1_menu_item_click.mp3";

			AssetFileDescriptor assetFileDescriptor = _activity.getAssets().openFd(filePath);
			// An asset opened with openFd is a region inside the package file, so its offset and
			// length must be passed; the descriptor may be closed once setDataSource returns.
			mediaPlayer.setDataSource(assetFileDescriptor.getFileDescriptor(),
					assetFileDescriptor.getStartOffset(),
					assetFileDescriptor.getLength());
			assetFileDescriptor.close();

			mediaPlayer.prepare();

			mediaPlayer.setVolume(1, 1);

			mediaPlayer.start();

			}
		catch (Exception ex)
			{
			ex.printStackTrace();
			}
		}
	}
