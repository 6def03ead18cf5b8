/*
 * Plays a packaged video asset on its own surface on behalf of VideoPlayer. The view registers
 * itself as its holder's callback. When the surface is created, it loads the asset into a
 * MediaPlayer and prepares it. Playback starts only once both the prepared event and a non-zero
 * video size have arrived, in either order. Completion calls VideoPlayer.close(true), which in
 * turn calls close here to stop and release the player.
 */
package com.zentalia.game;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

class VideoPlayerSurfaceView extends SurfaceView implements SurfaceHolder.Callback
	{
	//////////////////////////////////////////////////////////////////////////////////////////////////////////
	private Activity _activity = null;
	private VideoPlayer _videoPlayer = null;
	private SurfaceHolder _surfaceHolder = null;
	private MediaPlayer _mediaPlayer = null;
	private String _filePath = null;

	/**
	 * Video size in pixels from the last non-zero size report, used to fix the surface buffer
	 * size.
	 */
	private int _videoWidth = 0;
	private int _videoHeight = 0;

	/**
	 * Two gates for startVideoPlayback; whichever event sets the second one starts playback.
	 */
	private boolean _isVideoReadyToBePlayed = false;
	private boolean _isVideoSizeKnown = false;

	//////////////////////////////////////////////////////////////////////////////////////////////////////////
	public VideoPlayerSurfaceView(Context context, VideoPlayer videoPlayer, String filePath)
		{
		super(context);

		// The context must be an Activity, because assets are opened through it; any other context
		// fails this cast.
		_activity = (Activity) context;
		_videoPlayer = videoPlayer;
		_filePath = filePath;

		initHolder();
		}

	//////////////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void surfaceCreated(SurfaceHolder holder)
		{
		_surfaceHolder = holder;

		if (_mediaPlayer == null)
			{
			_mediaPlayer = new MediaPlayer();
			}

		// reset returns a reused player to the idle state, so setDataSource is allowed when the
		// surface is created again.
		_mediaPlayer.reset();

		try
			{
			AssetFileDescriptor afd = _activity.getAssets().openFd(_filePath);

			_mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());

			_mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			_mediaPlayer.setDisplay(_surfaceHolder);

			_mediaPlayer.prepare();
			}
		catch (Exception ex)
			{
			ex.printStackTrace();
			}

		// Playback starts once the player is prepared and the video size is known.
		_mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
		{
			@Override
			public void onPrepared(MediaPlayer mediaplayer)
				{
				_isVideoReadyToBePlayed = true;
				if (_isVideoReadyToBePlayed && _isVideoSizeKnown)
					{
					startVideoPlayback();
					}
				}
		});

		_mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
		{
			@Override
			public void onCompletion(MediaPlayer mp)
				{
				_videoPlayer.close(true);
				}
		});

		_mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener()
		{
			@Override
			public void onVideoSizeChanged(MediaPlayer mp, int width, int height)
				{
				// Zero sizes are ignored, so playback waits for a real size.
				if (width == 0 || height == 0)
					{
					return;
					}
				_isVideoSizeKnown = true;
				_videoWidth = width;
				_videoHeight = height;
				if (_isVideoReadyToBePlayed && _isVideoSizeKnown)
					{
					startVideoPlayback();
					}
				}
		});
		}

	//////////////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
		{
		}

	//////////////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
		{
		_surfaceHolder = null;
		}

	//////////////////////////////////////////////////////////////////////////////////////////////////////////
	private void startVideoPlayback()
		{
		// The surface buffer takes the video's pixel size; under wrap-content layout params, the
		// view is also measured to that size within its parent.
		_surfaceHolder.setFixedSize(_videoWidth, _videoHeight);
		_mediaPlayer.start();
		}

	//////////////////////////////////////////////////////////////////////////////////////////////////////////
	private void initHolder()
		{
		_surfaceHolder = getHolder();
		_surfaceHolder.addCallback(this);
		}

	/////////////////////////////////////////////////////////////////////////////////////////////////////////
	public void close()
		{
		// Called from VideoPlayer.close; after release the player cannot be used again.
		_mediaPlayer.stop();
		_mediaPlayer.release();
		}
	}
