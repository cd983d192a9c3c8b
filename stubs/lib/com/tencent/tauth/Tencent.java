// Stand-in for the Tencent Open SDK's com.tencent.tauth.Tencent (open_sdk jar, not served).
// No QQ app to hand the share to: it keeps the last share (target and the Bundle as handed)
// and reports it done to the listener with an empty JSONObject, as QQ would.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;

public class Tencent {

    /** "qq" or "qzone". */
    public static String lastShareTarget;
    public static Bundle lastShare;

    private Tencent() {
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent();
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        share("qq", params, listener);
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        share("qzone", params, listener);
    }

    private static void share(String target, Bundle params, IUiListener listener) {
        lastShareTarget = target;
        lastShare = params;
        // The call runs synchronously inside the share call, while QQ would answer later.
        listener.onComplete(new JSONObject());
    }

    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        return false;
    }
}
