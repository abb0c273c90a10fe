// Stand-in for the cocos2d-x engine's Java helper (the engine is not here): the members the game's Java side calls.
package org.cocos2dx.lib;

import android.content.Intent;
import android.net.Uri;

public class Cocos2dxHelper {
    public interface Cocos2dxHelperListener {
        void runOnGLThread(Runnable runnable);
    }

    public static void openURL(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        Cocos2dxActivity.getContext().startActivity(intent);
    }
}
