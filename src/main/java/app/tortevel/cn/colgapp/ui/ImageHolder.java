/*
 * Supplies drawables for image URLs, with an in-memory map from URL to drawable in front of a
 * shared disk cache. A lookup checks the map, then reads the disk cache when wifi mode is on, the
 * URL was queued through loadDrawable, or the disk already holds it; otherwise it returns a
 * tap-to-load image. When the lookup yields null, the listener overload starts an
 * AsycImageLoadingTask and returns a placeholder. The disk cache and screen size are static,
 * shared by all instances and set up by the first constructor call.
 */
package app.tortevel.cn.colgapp.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import app.tortevel.cn.colgapp.R;
import app.tortevel.cn.colgapp.util.DiskLruManager;
import app.tortevel.cn.colgapp.util.ToMD5StringUtil;
import app.tortevel.cn.colgapp.util.UserSettingManager;

import java.util.ArrayList;
import java.util.HashMap;

public class ImageHolder {
    /**
     * Static and overwritten from user settings by each constructor, so the latest holder decides
     * it for all.
     */
    public static boolean wifiMode=true;
    Activity mActivity;
    /**
     * A URL mapped to null marks one that was given the manual-load image.
     */
    HashMap<String,Drawable> drawableHashMap=new HashMap<>();
    /**
     * URLs the user asked to load; being listed lets a lookup read the disk cache even with wifi
     * mode off, and an entry is removed once its bitmap is read.
     */
    ArrayList<String> loadingQueue=new ArrayList<>();
    static DiskLruManager diskLruManager;
    static Point screenSize=null;
    /**
     * Passed to AsycImageLoadingTask along with this holder when a lookup yields no drawable.
     */
    public interface ImageHolderListener {
         void  onAsyncTaskComplete(String url,Drawable result);
         Bitmap onBitmapLoaded(Bitmap originalBmp);
         void  onProgress(int length);
         boolean isThreadCanceled( );
    }
    public ImageHolder(Activity activity){
        mActivity=activity;
        wifiMode= UserSettingManager.getWifiMode(activity);
        if(diskLruManager==null) {
            diskLruManager = DiskLruManager.newInstance(mActivity);
        }
        if(screenSize==null){
            screenSize=new Point();
            mActivity.getWindowManager().getDefaultDisplay().getSize(screenSize);
        }
    }
    public void loadDrawable(String source){
        loadingQueue.add(source);
    }
    public boolean hasDrawableFromLoadedQueue(Drawable drawable){
        return drawableHashMap.containsValue(drawable);
    }

    public static DiskLruManager getDiskLruManager(){
        return diskLruManager;
    }
    /**
     * Because the cache is static, this closes it for every holder; the next constructor call
     * creates a new one.
     */
    public void clearHolder(){

        if(diskLruManager!=null)diskLruManager.closeCache();
        diskLruManager=null;
        if(drawableHashMap!=null)drawableHashMap.clear();
        drawableHashMap=null;
    }
    /**
     * Returns the cached or manual-load drawable when there is one; on null it starts a load task
     * and returns the placeholder sized to its intrinsic bounds, or null without an activity.
     */
    public Drawable getDrawable(final String source,final ImageHolderListener listener){
        final Drawable drawable=getDrawable(source,mActivity);
        if(drawable==null){
            new AsycImageLoadingTask(mActivity,this,listener).execute(source);
        }
        if(drawable==null&&mActivity!=null){
            Drawable imgLoadPlaceHolder=mActivity.getResources().getDrawable(R.drawable.avatar_placeholder);
            assert imgLoadPlaceHolder!=null;
            imgLoadPlaceHolder.setBounds(0,0,imgLoadPlaceHolder.getIntrinsicWidth(),imgLoadPlaceHolder.getIntrinsicHeight());
            return imgLoadPlaceHolder;
        }
        return drawable;
    }
    public Drawable getDrawable(String source, Context context){
        if(source==null) return null;
        Drawable mDra=drawableHashMap.get(source);

        if(mDra == null) {
            // Disk is read in three cases: wifi mode on, the URL queued by loadDrawable, or a file
            // already cached under its MD5-based key.
            if(wifiMode||loadingQueue.contains(source)||diskLruManager.hasBitmapCached(ToMD5StringUtil.hashKeyForDisk(source))) {
                //尝试从磁盘缓存读取
                Bitmap bmp=diskLruManager.getBitmapFromDiskLruCache(ToMD5StringUtil.hashKeyForDisk(source),context);
                // If no bitmap comes back, mDra stays null and nothing is stored, so the caller
                // starts a network load.
                if(bmp!=null) {
                    //获取成功
                    mDra =createDrawableFromBitmap(bmp,mActivity);
                    drawableHashMap.put(source,mDra);
                    loadingQueue.remove(source);
                }
            }else {
                //需要手动加载的设置
                mDra=mActivity.getResources().getDrawable(R.drawable.btn_load_img);
                assert mDra != null;
                mDra.setBounds(0,0,mDra.getIntrinsicWidth(),mDra.getIntrinsicHeight());
                // Storing null keeps later lookups landing in this branch until the URL is queued
                // with loadDrawable.
                drawableHashMap.put(source,null);
            }
        }
        return mDra;
    }
    public void putDrawable(String url,Drawable drawable){
       drawableHashMap.put(url,drawable);
    }
    public  static BitmapDrawable createDrawableFromBitmap(Bitmap bitmap,Activity  mActivity){
        if(mActivity==null)return null;
        Resources res=mActivity.getResources();
        BitmapDrawable mDrawable=new BitmapDrawable(res, bitmap);
        int height,width;
        width=mDrawable.getIntrinsicWidth();
        height=mDrawable.getIntrinsicHeight();

        float minRatioToScreen=0.2f;
        float maxRatioToScreen=0.5f;
        // screenSize is read without a check, so a constructor must have run first.
        float toScreenRatio=(float)width/screenSize.x;
        float ratio=(float)width/height;
        // Images between 20% and 50% of screen width grow to half the screen, keeping aspect
        // ratio; e.g. on a 1080 px screen a 300x200 image (ratio about 0.28) becomes 540x360.
        if(minRatioToScreen<toScreenRatio&&maxRatioToScreen>toScreenRatio){
            width=(int)(0.5f*screenSize.x);
           height=(int) (width/ratio);
        }else
        if(width>screenSize.x){
            float mW=screenSize.x-40;
            width =(int)mW;
            height=(int)(mW/ratio);
        }

        mDrawable.setBounds(0,0,width,height);
        return mDrawable;
    }
}
