/*
 * Loads one image URL on a background thread, caches it and reports back to a listener on the UI
 * thread. doInBackground fetches the bitmap with Picasso and lets the listener replace it. It then
 * wraps the bitmap in a drawable and writes it both to the disk LRU cache and to the ImageHolder
 * store. onPostExecute calls the listener only if that whole load succeeded. A static map shared
 * by every task marks the URLs being fetched, so a task that finds its URL already marked returns
 * at once without loading.
 */
package app.tortevel.cn.colgapp.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import app.tortevel.cn.colgapp.util.ToMD5StringUtil;

import com.squareup.picasso.Picasso;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class AsycImageLoadingTask extends AsyncTask<String, Integer, Drawable> {
    String url;
    Activity mActivity;
    /**
     * Set only after a complete load and cache. It stays false for a null URL, a cancel, an
     * already-marked URL or any exception, and that suppresses the completion callback.
     */
    boolean needReload = false;
    ImageHolder.ImageHolderListener taskListener;
    /**
     * Synchronized because doInBackground adds entries on worker threads while onPostExecute
     * removes them on the UI thread; only whether a key is present matters, not its value.
     */
    static final Map<String, String> drawableLoadingQueue = Collections.synchronizedMap(new HashMap<String, String>());
    ImageHolder imageHolder;
    public AsycImageLoadingTask(Activity mActivity, ImageHolder imageHolder, ImageHolder.ImageHolderListener taskListener) {
        this.mActivity = mActivity;
        this.taskListener = taskListener;
        this.imageHolder = imageHolder;

    }

    /** 旧接口：图片载入完成时回调 */
    public interface TaskListener {
        void onTaskComplete();
        boolean isThreadCanceled();
    }

    /**
     * Adapts the older TaskListener. onBitmapLoaded returns null so the fetched bitmap is kept as
     * is, progress is ignored, and completion drops the url and the drawable.
     */
    public AsycImageLoadingTask(Activity mActivity, ImageHolder imageHolder, final TaskListener taskListener) {
        this(mActivity, imageHolder, new ImageHolder.ImageHolderListener() {
            @Override
            public void onAsyncTaskComplete(String url, Drawable result) {
                taskListener.onTaskComplete();
            }

            @Override
            public Bitmap onBitmapLoaded(Bitmap originalBmp) {
                return null;
            }

            @Override
            public void onProgress(int length) {
            }

            @Override
            public boolean isThreadCanceled() {
                return taskListener.isThreadCanceled();
            }
        });
    }

    @Override
    protected Drawable doInBackground(String... params) {
        url = params[0];
        BitmapDrawable mDrawable = null;
        if (url != null) {
            try {
                if (taskListener.isThreadCanceled()) {
                    cancel(true);
                    return mDrawable;
                }
                try {
                    String exit_tag = drawableLoadingQueue.get(url);
                    // A present key means another task is already loading this URL. This task
                    // returns null, and because needReload stays false it triggers no callback.
                    if (exit_tag != null) {
                        return mDrawable;
                    } else {
                        drawableLoadingQueue.put(url, "f");
                    }
                    Bitmap.CompressFormat format = Bitmap.CompressFormat.PNG;
                    // get() is Picasso's blocking load, which is allowed here because
                    // doInBackground runs off the UI thread; a failed load throws into the catch
                    // below.
                    Bitmap bitmap = Picasso.with(mActivity).load(url).get();
                    // A null result from the listener keeps the original bitmap.
                    Bitmap tmp = taskListener.onBitmapLoaded(bitmap);
                    if (tmp != null) {
                        bitmap = tmp;
                    }
                    mDrawable = ImageHolder.createDrawableFromBitmap(bitmap, mActivity);
                    //保存到缓存中
                    String key = ToMD5StringUtil.hashKeyForDisk(url);
                    // The key is derived from the URL, so the same URL always maps to the same
                    // disk entry, written in the PNG format chosen above.
                    ImageHolder.getDiskLruManager().putBitmapToDiskLruCache(key, bitmap, format);
                    imageHolder.putDrawable(url, mDrawable);
                    needReload = true;

                } catch (Exception e) {
                    e.printStackTrace();
                    return mDrawable;
                }
            } catch (Exception e) {
                cancel(true);
                return mDrawable;
            }


        }
        return mDrawable;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        taskListener.onProgress(values[0]);
    }

    @Override
    protected void onPostExecute(Drawable drawable) {
        // The mark is cleared before the callback so that a later task for the same URL can load
        // it again.
        drawableLoadingQueue.remove(url);
        if (needReload&&taskListener!=null&&!taskListener.isThreadCanceled()){
            taskListener.onAsyncTaskComplete(url, drawable);
        }
    }
}
