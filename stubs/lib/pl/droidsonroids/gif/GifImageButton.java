// Stand-in for android-gif-drawable's pl.droidsonroids.gif.GifImageButton (see GifDrawable):
// an android:src given in XML becomes a GifDrawable.
package pl.droidsonroids.gif;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class GifImageButton extends ImageButton {

    public GifImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        GifImageView.setGifSource(this, attrs);
    }
}
