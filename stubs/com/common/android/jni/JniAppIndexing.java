/*
 * Stand-in for the maker's SDK (com.common.android, not to be had): hands the app-indexing deep
 * link to the game, whose native side is stubs/cocos2dlua.c.
 */
package com.common.android.jni;

public class JniAppIndexing {

    public static native void sendInfo(String info);
}
