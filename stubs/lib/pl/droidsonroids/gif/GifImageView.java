// Stand-in for android-gif-drawable's pl.droidsonroids.gif.GifImageView (see GifDrawable):
// an android:src given in XML becomes a GifDrawable.
package pl.droidsonroids.gif;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.IOException;

public class GifImageView extends ImageView {

    public GifImageView(Context context) {
        super(context);
    }

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGifSource(this, attrs);
    }

    /** Replaces the drawable of android:src with a GifDrawable; keeps it when the source does not decode. */
    static void setGifSource(ImageView view, AttributeSet attrs) {
        // Only src is read here; the library also converts android:background.
        int id = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "src", 0);
        if (id != 0) {
            try {
                view.setImageDrawable(new GifDrawable(view.getResources(), id));
            } catch (IOException e) {
                // not a bitmap (e.g. a shape): the ImageView's own drawable stays
            }
        }
    }
}
