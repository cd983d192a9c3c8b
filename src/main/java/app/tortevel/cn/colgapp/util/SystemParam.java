/*
 * Reads the display's pixel width and height once, in the constructor. Because the getters return
 * those stored values, an instance made before a rotation keeps the old dimensions.
 */
package app.tortevel.cn.colgapp.util;

import android.content.Context;
import android.util.DisplayMetrics;

public class SystemParam {
    private int screenWidth;
    private int screenHeight;

    public SystemParam(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }
}
