// Stand-in for Play Games Services v2 (not served): sign-in through a sign-in screen started for a result.
package com.google.android.gms.games;

import android.app.Activity;
import android.content.Intent;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public final class GamesSignInClient {
    private static final String ACTION_SIGN_IN = "com.google.android.gms.games.SIGN_IN";
    private static final String EXTRA_STATUS_CODE = "com.google.android.gms.games.extra.STATUS_CODE";

    private final Activity activity;

    GamesSignInClient(Activity activity) {
        this.activity = activity;
    }

    public Task<AuthenticationResult> isAuthenticated() {
        return Tasks.forResult(new AuthenticationResult(PlayGamesSdk.signedIn));
    }

    public Task<AuthenticationResult> signIn() {
        TaskCompletionSource<AuthenticationResult> source = new TaskCompletionSource<>();
        ActivityResultLauncher<?>[] registered = new ActivityResultLauncher<?>[1];
        // Starts an activity for a custom action through the result registry, rather than the Play
        // Games sign-in screen.
        ActivityResultLauncher<Intent> launcher = ((ComponentActivity) activity).getActivityResultRegistry().register(
                ACTION_SIGN_IN, new ActivityResultContracts.StartActivityForResult(), result -> {
                    registered[0].unregister();
                    Intent data = result.getData();
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        PlayGamesSdk.signedIn = true;
                        source.setResult(new AuthenticationResult(true));
                    } else if (result.getResultCode() == Activity.RESULT_CANCELED) {
                        source.setResult(new AuthenticationResult(false));
                    } else {
                        int code = data == null ? CommonStatusCodes.INTERNAL_ERROR
                                : data.getIntExtra(EXTRA_STATUS_CODE, CommonStatusCodes.INTERNAL_ERROR);
                        source.setException(new ApiException(new Status(code)));
                    }
                });
        registered[0] = launcher;
        launcher.launch(new Intent(ACTION_SIGN_IN));
        return source.getTask();
    }

    public Task<String> requestServerSideAccess(String serverClientId, boolean forceRefreshToken) {
        if (!PlayGamesSdk.signedIn) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
        }
        // Returns a random UUID, whereas Play Games Services returns an authorization code issued
        // by Google's server.
        return Tasks.forResult(UUID.randomUUID().toString());
    }
}
