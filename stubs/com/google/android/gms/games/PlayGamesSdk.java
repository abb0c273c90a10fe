// Stand-in for Play Games Services v2 (not served): keeps the sign-in state and unlocked achievements of this process.
package com.google.android.gms.games;

import android.content.Context;

import java.util.LinkedHashSet;
import java.util.Set;

public final class PlayGamesSdk {
    private static Context application;
    static boolean signedIn;
    static final Set<String> unlocked = new LinkedHashSet<>();

    private PlayGamesSdk() {
    }

    public static void initialize(Context context) {
        // A new application object is a new process: the service starts signed out there.
        if (context.getApplicationContext() != application) {
            application = context.getApplicationContext();
            signedIn = false;
            unlocked.clear();
        }
    }
}
