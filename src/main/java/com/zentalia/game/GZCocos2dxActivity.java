package com.zentalia.game;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The base activity of the game: hands the platform, debug mode and event switch to the game.
 */
public abstract class GZCocos2dxActivity extends Cocos2dxActivity {

    public abstract int getPlatformCode();

    public abstract boolean getDebugMode();

    public abstract boolean enableEvent();

    protected void setupNativeEnvironment() {
        // Passes the three subclass values to native code in one call, e.g.
        // nativeSetupEnvironment(32,false,false).
        nativeSetupEnvironment(getPlatformCode(), getDebugMode(), enableEvent());
    }

    /**
     * Implemented in the native library; calling it before that library is loaded throws
     * UnsatisfiedLinkError.
     */
    private native void nativeSetupEnvironment(int platformCode, boolean debugMode, boolean enableEvent);
}
