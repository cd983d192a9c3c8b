/*
 * Passes an alpha value straight to View.setAlpha, where 0 is transparent and 1 opaque.
 */
package app.tortevel.cn.colgapp.util;

import android.view.View;

public class ViewHelper {

    public static void setAlpha(View view, float alpha) {
        view.setAlpha(alpha);
    }
}
