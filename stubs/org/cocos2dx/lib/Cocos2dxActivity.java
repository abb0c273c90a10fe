// Stand-in for the cocos2d-x engine's Java activity (the engine and the C++ game are not here): it loads the game's
// native library, holds the game's GL view and runs tasks on a render thread of its own, as the engine's GL thread.
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;

import androidx.activity.ComponentActivity;

public class Cocos2dxActivity extends ComponentActivity implements Cocos2dxHelper.Cocos2dxHelperListener {
    private static Context sContext = null;

    protected boolean nativeLibraryLoaded = false;
    private GLSurfaceView mGLSurfaceView;
    private HandlerThread mGLThread;

    public static Context getContext() {
        return sContext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A launch into a task where the game already runs is dropped, so the running game stays on top.
        if (!isTaskRoot()) {
            finish();
            return;
        }
        sContext = this;

        // An UnsatisfiedLinkError leaves nativeLibraryLoaded false and reaches the caller of onCreate.
        onLoadNativeLibraries();
        nativeLibraryLoaded = true;

        mGLThread = new HandlerThread("GLThread");
        mGLThread.start();
        mGLSurfaceView = new GLSurfaceView(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mGLThread != null)
            mGLThread.quitSafely();
    }

    protected void onLoadNativeLibraries() {
        System.loadLibrary("game");
    }

    public GLSurfaceView getGLSurfaceView() {
        return mGLSurfaceView;
    }

    @Override
    public void runOnGLThread(Runnable runnable) {
        new Handler(mGLThread.getLooper()).post(runnable);
    }
}
