/*
 * Stand-in for the cocos2d-x engine's activity, which is not rebuilt here. There is no GL
 * surface, so runOnGLThread posts to the UI thread instead of the renderer's thread.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Handler;

public class Cocos2dxActivity extends Activity {
    public void runOnGLThread(Runnable runnable) {
        new Handler(getMainLooper()).post(runnable);
    }
}
