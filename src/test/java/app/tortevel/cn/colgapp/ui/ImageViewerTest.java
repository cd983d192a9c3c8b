/*
 * Robolectric tests of image handling with native graphics. The first opens a thread from
 * StubServer, waits until its first image span holds a bitmap, clicks it into the full-screen
 * viewer and saves it. It expects a toast, one png in the external files directory and a
 * MediaStore insert carrying that file's name; back then hides the viewer. The second puts a
 * bitmap into DiskLruManager, closes the cache, reads the bitmap back and clears it. The settings
 * tests reuse image().
 */
package app.tortevel.cn.colgapp.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.text.Spanned;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import app.tortevel.cn.colgapp.R;
import app.tortevel.cn.colgapp.StubServer;
import app.tortevel.cn.colgapp.ui.customui.ClickableImageSpan;
import app.tortevel.cn.colgapp.util.DiskLruManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 12, the image viewer: a thread's image opens full screen and is saved. Native graphics: Robolectric's legacy
 * ImageDecoder cannot read the saved file back, which MediaStore.Images.Media.insertImage does. Also the disk cache
 * that the images go through.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageViewerTest {

    @Before
    public void server() throws Exception {
        StubServer.start();
    }

    /** The first image of a text, or null. */
    static ClickableImageSpan image(TextView view) {
        CharSequence text = view.getText();
        ClickableImageSpan[] spans = text instanceof Spanned
                ? ((Spanned) text).getSpans(0, text.length(), ClickableImageSpan.class) : new ClickableImageSpan[0];
        return spans.length > 0 ? spans[0] : null;
    }

    @Test
    public void aThreadsImageOpensInTheViewerAndIsSaved() throws Exception {
        Intent intent = new Intent().putExtra("tid", "5001").putExtra("title", "心情咖啡屋");
        final ViewThreadActivity activity = Robolectric.buildActivity(ViewThreadActivity.class, intent).setup().get();
        StubServer.waitUntil(() -> StubServer.shows(activity, "1楼"));
        final TextView post = (TextView) activity.findViewById(R.id.webview);
        // The span can exist before its picture arrives, so the wait also requires a
        // BitmapDrawable.
        StubServer.waitUntil(() -> image(post) != null && image(post).getDrawable() instanceof BitmapDrawable);
        image(post).onClick();

        ImageView viewer = (ImageView) activity.findViewById(R.id.image_view);
        // Visibility is read from the viewer's parent, the container that opening shows and back
        // hides.
        assertEquals(View.VISIBLE, ((View) viewer.getParent()).getVisibility());
        assertTrue(viewer.getDrawable() instanceof BitmapDrawable);
        // Runs pending main-thread work before the save button is pressed.
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.download_img).performClick();
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        File[] saved = activity.getExternalFilesDir(null).listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".png") && saved[0].length() > 0);
        // The first recorded insert is the picture's: it uses the external images URI and the
        // saved file's name as the display name.
        ShadowContentResolver.InsertStatement insert = shadowOf(activity.getContentResolver()).getInsertStatements().get(0);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.getUri());
        assertEquals(saved[0].getName(), insert.getContentValues().getAsString(MediaStore.Images.Media.DISPLAY_NAME));

        activity.onBackPressed();
        assertEquals(View.GONE, ((View) viewer.getParent()).getVisibility());
    }

    @Test
    public void theImageCacheKeepsABitmapFromItsOpeningAndAfterACloseUntilCleared() {
        Context context = RuntimeEnvironment.getApplication();
        Bitmap bitmap = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        DiskLruManager cache = DiskLruManager.newInstance(context);
        // PNG keeps the 4x3 size. The read after closeCache expects height 3, so a closed cache
        // must still return the stored bitmap.
        cache.putBitmapToDiskLruCache("img", bitmap, Bitmap.CompressFormat.PNG);
        assertTrue(cache.hasBitmapCached("img"));
        cache.closeCache();
        assertEquals(3, cache.getBitmapFromDiskLruCache("img", context).getHeight());
        // clearDiskCache takes a context; afterwards the key is no longer cached.
        cache.clearDiskCache(context);
        assertFalse(cache.hasBitmapCached("img"));
    }
}
