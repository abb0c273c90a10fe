// Stand-in for the FMOD sound library's Java side (not served; its native engine is not here): nothing to set up.
package org.fmod;

import android.content.Context;

public class FMOD {
    public static void init(Context context) {
    }

    public static void close() {
    }
}
