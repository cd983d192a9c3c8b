// Stand-in for the Umeng analytics SDK's MobclickAgent (umeng.com jar, not served).
// Sends nothing: it keeps the screen calls the app makes, in order.
package com.umeng.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class MobclickAgent {

    /** "onResume SimpleClassName" / "onPause SimpleClassName", one per call. */
    public static final List<String> calls = new ArrayList<>();

    public static void onResume(Context context) {
        calls.add("onResume " + context.getClass().getSimpleName());
    }

    public static void onPause(Context context) {
        calls.add("onPause " + context.getClass().getSimpleName());
    }
}
