/*
 * Wraps a DiskLruCache that stores one compressed Bitmap per key, capped at 20 MB in a tortevel
 * folder under the external or internal cache directory. newInstance opens the cache, reads reopen
 * it if closeCache closed it, and clearDiskCache deletes all entries and opens a fresh empty
 * cache. IOExceptions are logged and become false, null or a skipped write.
 */
package app.tortevel.cn.colgapp.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.support.annotation.NonNull;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 对磁盘缓存的封装，用于读取Bitmap
 */

public final class DiskLruManager {
    static final String colg_image_cache_name = "tortevel";

    /**
     * Each entry holds one value, written and read at index 0.
     */
    static final int colg_image_cache_num = 1;

    /**
     * 20 * 1024 * 1024 = 20971520 bytes; beyond this the cache evicts least recently used entries.
     */
    static final long colg_image_cache_size = (1024 * 1024 * 20);

    /**
     * Stays null if opening fails, in which case getBitmapFromDiskLruCache returns null.
     */
    DiskLruCache diskLruCache;


    public static DiskLruManager newInstance(Context context) {
        final DiskLruManager diskLruManager = new DiskLruManager();
        diskLruManager.initDiskCache(context);

        return diskLruManager;
    }

    /**
     * 判断是否已保存过此Url指定的Bitmap
     */

    public boolean hasBitmapCached(String key) {

        boolean isAvailable = false;
        try {
            // Requires an open cache from newInstance.
            isAvailable = diskLruCache.get(key) != null;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return isAvailable;
    }


    public Bitmap getBitmapFromDiskLruCache(String key, Context context) {
        Bitmap bitmap = null;
        try {
            if (diskLruCache == null) {
                return bitmap;
            }

            // A cache closed by closeCache is reopened here, which is why the method needs a
            // Context.
            if (diskLruCache.isClosed()) {
                initDiskCache(context);
            }

            DiskLruCache.Snapshot snapshot = diskLruCache.get(key);
            if (snapshot != null) {
                InputStream inputStream = snapshot.getInputStream(0);
                if (inputStream != null) {
                    bitmap = BitmapFactory.decodeStream(inputStream);
                    inputStream.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bitmap;
    }


    File getDiskCacheDir(@NonNull Context context, String uniqueName) {
        String cachePath;
        // The external cache is used when storage is mounted or not removable; otherwise the
        // internal cache directory is used.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable()) {
            cachePath = context.getExternalCacheDir().getPath();
        } else {
            cachePath = context.getCacheDir().getPath();
        }
        return new File(cachePath + File.separator + uniqueName);
    }

    public void putBitmapToDiskLruCache(String key, Bitmap bitmap, Bitmap.CompressFormat format) {
        try {
            DiskLruCache.Editor editor = diskLruCache.edit(key);
            if (editor != null) {
                OutputStream outputStream = editor.newOutputStream(0);
                // Quality 0 matters only for lossy formats such as JPEG, where it gives the
                // smallest, lowest-quality output; PNG ignores it.
                bitmap.compress(format, 0, outputStream);
                editor.commit();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void closeCache() {
        try {
            if (diskLruCache != null) {
                diskLruCache.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void clearDiskCache(Context context) {
        //把里面的缓存数据全都删了，再打开一个空的缓存
        File cacheDir = getDiskCacheDir(context, colg_image_cache_name);
        try {
            if (diskLruCache == null) {
                // Opens the cache if none exists so delete() can remove the directory's contents.
                diskLruCache = DiskLruCache.open(cacheDir, 1, colg_image_cache_num, colg_image_cache_size);
            }
            diskLruCache.delete();
            // Set to null so initDiskCache reopens a new, empty cache at the same path.
            diskLruCache = null;

        } catch (IOException e) {
            e.printStackTrace();
        }
        initDiskCache(context);

    }

    void initDiskCache(Context context) {
        // Reopens only when the cache is absent or closed, so repeated calls reuse an open one.
        if (diskLruCache == null || diskLruCache.isClosed()) {
            File cacheDir = getDiskCacheDir(context, colg_image_cache_name);
            try {
                diskLruCache = DiskLruCache.open(cacheDir, 1, colg_image_cache_num, colg_image_cache_size);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

}
