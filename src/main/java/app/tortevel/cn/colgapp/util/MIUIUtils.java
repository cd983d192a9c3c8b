/*
 * Reports whether the system property ro.miui.ui.version.name holds a non-empty value, read by
 * reflection because android.os.SystemProperties is hidden from the public SDK.
 */
package app.tortevel.cn.colgapp.util;

import android.text.TextUtils;

import java.lang.reflect.Method;

public class MIUIUtils {


    public static boolean isMIUI() {
        try {
            // Look up the system property ro.miui.ui.version.name
            final Method method = Class.forName("android.os.SystemProperties").getMethod("get", String.class);
            return !TextUtils.isEmpty((String) method.invoke(null, "ro.miui.ui.version.name"));
        } catch (final Exception e) {
            // Any reflection or invocation failure is treated as the property being absent.
            return false;
        }
    }
}
