/*
 * Game activity on top of Cocos2dx that logs lifecycle steps and releases FMOD on the render
 * thread before the Java side closes it. onDestroy posts nativeDestroyFmod to the GL thread and
 * blocks the main thread on a latch for at most three seconds. FMOD.close runs only if the wait
 * ended in time and native code reported success. discardedInstance records whether the activity
 * was already finishing after onCreate.
 */
package com.selvotro.selvotro_ext;

import android.os.Bundle;
import android.util.Log;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.fmod.FMOD;

public class SelvotroActivity extends Cocos2dxActivity {
    private static final String TAG = "SelvotroActivity";

    private boolean discardedInstance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read after super.onCreate, so a finish() made during that call is reflected.
        discardedInstance = isFinishing();
    }

    protected final boolean isDiscardedInstance() {
        return discardedInstance;
    }

    @Override
    protected void onResume() {
        Log.i(TAG, "onResume");
        super.onResume();
        Log.i(TAG, "onResume complete");
    }

    @Override
    protected void onPause() {
        Log.i(TAG, "onPause");
        super.onPause();
        Log.i(TAG, "onPause complete");
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy");

        // Block the Java main thread while the native render thread destroys FMOD.
        final AtomicBoolean nativeReleased = new AtomicBoolean(false);
        boolean fmodReleasedCompleted = false;
        // Without a loaded native library or a GL view there is no render thread to run the
        // release on, so both the wait and FMOD.close are skipped.
        if (nativeLibraryLoaded && getGLSurfaceView() != null) {
            final CountDownLatch latch = new CountDownLatch(1);
            runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The finally block counts down even if the native call throws, so the
                        // main thread is not held for the full timeout.
                        nativeReleased.set(nativeDestroyFmod());
                    } finally {
                        latch.countDown();
                    }
                }
            });
            try {
                // await returns false on timeout. nativeReleased is trusted only after a true
                // return, since a late native call may still be running.
                fmodReleasedCompleted = latch.await(3000, TimeUnit.MILLISECONDS);
                if (!fmodReleasedCompleted) {
                    Log.e(TAG, "onDestroy: timed out waiting for FMOD release on the render thread");
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag; fmodReleasedCompleted stays false, so FMOD.close is
                // skipped.
                Thread.currentThread().interrupt();
                Log.e(TAG, "onDestroy: interrupted waiting for FMOD release on the render thread");
            }
        }
        if (fmodReleasedCompleted && nativeReleased.get()) {
            FMOD.close();
        }

        // Runs after the FMOD steps, so base class teardown starts only once the wait is over or
        // was skipped.
        super.onDestroy();
        Log.i(TAG, "onDestroy complete");
    }

    private static native boolean nativeDestroyFmod();

}
