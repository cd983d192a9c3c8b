/*
 * Callback for opening an image for viewing, given its drawable and its URL.
 */
package app.tortevel.cn.colgapp.ui;

import android.graphics.drawable.Drawable;

public interface IOnImageBrowse {
    void onImageBrowse(Drawable drawable,String Url);
}
