/*
 * Receives a video's end: isFinish is true on completion, false on user close.
 */
package com.zentalia.game;

interface VideoPlayerCallbackHandler
	{
	public void onCompletion(boolean isFinish);
	}
