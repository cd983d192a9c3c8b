/*
 * Reports whether the platform's Build class exposes a public hasSmartBar method, found by
 * reflection; any lookup failure yields false.
 */
package app.tortevel.cn.colgapp.util;

import android.os.Build;

import java.lang.reflect.Method;

public class FlymeUtils {


    public static boolean isFlyme() {
        try {
            // Look up Build.hasSmartBar()
            final Method method = Build.class.getMethod("hasSmartBar");
            return method != null;
        } catch (final Exception e) {
            return false;
        }
    }
}
