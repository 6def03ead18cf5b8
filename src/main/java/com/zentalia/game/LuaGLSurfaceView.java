/*
 * Adds nothing to Cocos2dxGLSurfaceView beyond exposing its context constructor.
 */
package com.zentalia.game;

import android.content.Context;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

/**
 * The game's GL view.
 */
public class LuaGLSurfaceView extends Cocos2dxGLSurfaceView {

    public LuaGLSurfaceView(Context context) {
        super(context);
    }
}
