// Stand-in for android-gif-drawable's pl.droidsonroids.gif.GifDrawable (served, but it decodes only through
// an Android native library that cannot load here). It holds the GIF's first frame, decoded by
// BitmapFactory, at the GIF's size; start/stop are kept, the frame does not change.
package pl.droidsonroids.gif;

import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.BitmapDrawable;

import java.io.IOException;
import java.io.InputStream;

public class GifDrawable extends BitmapDrawable implements Animatable {

    private boolean mRunning = true;

    public GifDrawable(AssetManager assets, String assetName) throws IOException {
        super(null, decode(assets.open(assetName)));
    }

    public GifDrawable(Resources res, int id) throws IOException {
        super(res, decoded(BitmapFactory.decodeResource(res, id)));
    }

    private static Bitmap decode(InputStream stream) throws IOException {
        try {
            return decoded(BitmapFactory.decodeStream(stream));
        } finally {
            stream.close();
        }
    }

    private static Bitmap decoded(Bitmap bitmap) throws IOException {
        if (bitmap == null) {
            throw new IOException("not an image");
        }
        return bitmap;
    }

    @Override
    public void start() {
        mRunning = true;
    }

    @Override
    public void stop() {
        mRunning = false;
    }

    @Override
    public boolean isRunning() {
        return mRunning;
    }

    /** One frame: nothing to loop. */
    public void setLoopCount(int loopCount) {
    }

    /** One frame: nothing to pace. */
    public void setSpeed(float factor) {
    }
}
