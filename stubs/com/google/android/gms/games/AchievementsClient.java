// Stand-in for Play Games Services v2 (not served): records unlocks and opens them in an achievements screen.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class AchievementsClient {
    private static final String ACTION_SHOW_ACHIEVEMENTS = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";
    private static final String EXTRA_UNLOCKED = "com.google.android.gms.games.extra.UNLOCKED";

    AchievementsClient() {
    }

    public Task<Intent> getAchievementsIntent() {
        if (!PlayGamesSdk.signedIn) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
        }
        return Tasks.forResult(new Intent(ACTION_SHOW_ACHIEVEMENTS)
                .putExtra(EXTRA_UNLOCKED, PlayGamesSdk.unlocked.toArray(new String[0])));
    }

    /**
     * Unlocks only go into this process's set, while Play Games Services saves them to the
     * player's account.
     */
    public void unlock(String id) {
        PlayGamesSdk.unlocked.add(id);
    }
}
