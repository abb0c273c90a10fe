/*
 * Handles Play Games sign-in and achievements and reports each outcome to native code. Public
 * calls hop onto the UI thread, then chain Play Games tasks. Silent sign-in checks the existing
 * authentication, interactive sign-in shows the sign-in flow, and both continue into a server-side
 * access request. The resulting auth code goes to native code as UTF-8 bytes, with a flag telling
 * which path led there. Failures become status codes through extractStatusCode, and onStart and
 * onStop track a flag that only silent sign-in consults.
 */
package com.selvotro.google;

import android.content.Intent;
import android.view.View;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.games.AuthenticationResult;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.PlayGamesSdk;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.nio.charset.StandardCharsets;

import org.cocos2dx.lib.Cocos2dxActivity;

public class GooglePlayGamesHelper {
    private final String TAG = "GooglePlayGamesHelper";
    private final Cocos2dxActivity activity;
    private final View gamesContentView;
    /**
     * Starts true and is flipped by onStart and onStop, which the owning wrapper forwards from the
     * activity lifecycle.
     */
    private boolean activityAlive = true;

    /**
     * Request code for the achievements screen; onActivityResult receives its result but does
     * nothing with it.
     */
    private static final int RC_ACHIEVEMENT_UI = 9003;
    
    GooglePlayGamesHelper( Cocos2dxActivity activity, View gamesContentView ) {
        this.activity = activity;
        this.gamesContentView = gamesContentView;
        // The SDK is initialized as soon as the helper exists, before any sign-in call.
        PlayGamesSdk.initialize(activity);
    }

    public void signInSilently() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                signInSilentlyInternal();
            }
        });
    }

    public void signInInteractive() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                signInInteractiveInternal();
            }
        });
    }

    public void signOut() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // No Play Games call is made here; the method only reports completion to native
                // code on the UI thread.
                nativeSignOutComplete();
            }
        });
    }

    /**
     * The answer arrives only through nativeIsSignedIn, since the method itself returns nothing.
     */
    public void isSignedIn() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PlayGames.getGamesSignInClient(activity)
                        .isAuthenticated()
                        .addOnCompleteListener(new OnCompleteListener<AuthenticationResult>() {
                            @Override
                            public void onComplete(Task<AuthenticationResult> task) {
                                // A failed task counts as not authenticated, so native code gets
                                // false for errors too. The short-circuit keeps getResult from
                                // being called on a failed task.
                                boolean authenticated = task.isSuccessful() &&
                                        task.getResult().isAuthenticated();
                                Logd("isSignedIn=" + authenticated);
                                nativeIsSignedIn(authenticated);
                            }
                        });
            }
        });
    }

    private void signInSilentlyInternal() {
        Logd("signInSilently start");

        // While the activity is stopped, the attempt ends here with no native callback at all.
        if( !activityAlive )
        {
            Logd("signInSilently activity not alive");

            return;
        }

        PlayGames.getGamesSignInClient(activity)
                .isAuthenticated()
                .addOnCompleteListener(new OnCompleteListener<AuthenticationResult>() {
                    @Override
                    public void onComplete(Task<AuthenticationResult> task) {
                        boolean authenticated = task.isSuccessful() &&
                                task.getResult().isAuthenticated();

                        if (authenticated) {
                            Logd("signInSilently authenticated");
                            // Continue with Play Games Services
                            requestServerSideAccess(true);
                        } else {
                            Logd("signInSilently not authenticated, need interactive");
                            // Let the native side decide on an interactive sign-in
                            nativeSignSilentlyNeedInteractive();
                        }
                    }
                });
    }

    private void signInInteractiveInternal() {
        Logd("signInInteractive start");

        PlayGames.getGamesSignInClient(activity)
                .signIn()
                .addOnCompleteListener(new OnCompleteListener<AuthenticationResult>() {
                    @Override
                    public void onComplete(Task<AuthenticationResult> task) {
                        // There are three outcomes. An authenticated result goes on to server
                        // access, a successful task without authentication is reported as a
                        // cancel, and a failed task is reported as an error code.
                        boolean authenticated = task.isSuccessful() &&
                                task.getResult().isAuthenticated();

                        if (authenticated) {
                            Logd("signInInteractive authenticated");
                            // Continue with Play Games Services
                            requestServerSideAccess(false);
                        } else if (task.isSuccessful()) {
                            Logd("signInInteractive cancelled by user");
                            nativeSignCancelled();
                        } else {
                            int error = extractStatusCode(task);

                            Logd("signInInteractive error = " + error + ", exception = " + task.getException());
                            nativeSignError(error);
                        }
                    }
                });
    }

    private void requestServerSideAccess(final boolean silently) {
        // The server client id comes from the app's string resources, and the existing token is
        // not force-refreshed.
        final String serverClientId = activity.getResources().getString(R.string.server_client_id);
        final boolean forceRefreshToken = false;

        PlayGames.getGamesSignInClient(activity)
                .requestServerSideAccess(serverClientId, forceRefreshToken)
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        if (task.isSuccessful()) {
                            String authCode = task.getResult();

                            // A null code is sent as an empty array instead of failing on
                            // getBytes.
                            if (authCode == null)
                                authCode = "";

                            Logd("requestServerSideAccess authCode=" + authCode);

                            // silently is true when reached from silent sign-in and false from
                            // interactive sign-in, so native code can tell the two apart.
                            nativeSignSucceeded(authCode.getBytes(StandardCharsets.UTF_8), silently);
                        } else {
                            int error = extractStatusCode(task);

                            Logd("requestServerSideAccess error = " + error + ", exception = " + task.getException());
                            nativeSignError(error);
                        }
                    }
                });
    }

    /**
     * Gives the ApiException status code when the task failed with one. Any other exception, or
     * none, maps to CommonStatusCodes.INTERNAL_ERROR.
     */
    private int extractStatusCode(Task<?> task) {
        Exception e = task.getException();

        if (e instanceof ApiException) {
            ApiException apiException = (ApiException) e;
            return apiException.getStatusCode();
        }

        return CommonStatusCodes.INTERNAL_ERROR;
    }

    public void onStart()
    {
        activityAlive = true;
    }

    public void onStop()
    {
        activityAlive = false;
    }

    public void showAchievements()
    {
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // The achievements screen opens only when the intent is obtained. A failure has no
                // listener, so native code hears nothing.
                PlayGames.getAchievementsClient(activity)
                         .getAchievementsIntent()
                         .addOnSuccessListener(new OnSuccessListener<Intent>()
                         {
                             @Override
                             public void onSuccess(Intent intent)
                             {
                                activity.startActivityForResult(intent, RC_ACHIEVEMENT_UI);
                             }
                         });
            }
        });
    }

    public void unlockAchievement(final String achievement_id)
    {
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // The unlock task is not observed, and no native callback follows.
                PlayGames.getAchievementsClient(activity)
                         .unlock( achievement_id );
            }
        });
    }

    /**
     * Has an empty body, so every Logd call in this class writes nothing, including the auth code
     * log.
     */
    private void Logd(String msg)
    {
    }

    void onActivityResult(int requestCode, int resultCode, Intent data) {
        // noop
    }

    private static native void nativeSignSucceeded(byte[] authCode, boolean silently);

    private static native void nativeSignCancelled();

    private static native void nativeSignSilentlyNeedInteractive();

    private static native void nativeSignError(int errorCode);

    private static native void nativeSignOutComplete();

    private static native void nativeIsSignedIn(boolean authenticated);

}
