// Stand-in for the Umeng self-update SDK's UmengUpdateAgent (umeng.com jar, discontinued, not served).
// Checks nothing over the network: it keeps what the app set and how often it asked for a check.
package com.umeng.update;

import android.content.Context;

public class UmengUpdateAgent {

    public static boolean deltaUpdate = true;
    public static int updateChecks;

    public static void setDeltaUpdate(boolean delta) {
        deltaUpdate = delta;
    }

    public static void update(Context context) {
        updateChecks++;
    }
}
