/*
 * Image overlay fragment that starts hidden and is shown by showImage. When no drawable is given
 * yet it shows a progress bar, and onImgLoaded fills in the image only if its URL still matches
 * the one last requested, so late results for earlier images are dropped. A shown image gets
 * pinch-zoom through PhotoViewAttacher and a button that saves it as a PNG and adds it to the
 * media store. Tapping the root layout hides the overlay again.
 */
package app.tortevel.cn.colgapp.ui;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import app.tortevel.cn.colgapp.R;
import app.tortevel.cn.colgapp.ui.base.ActivitySafeFragment;
import app.tortevel.cn.colgapp.util.CommonUtil;
import app.tortevel.cn.colgapp.util.ToastUtil;

import java.io.File;
import java.io.FileOutputStream;

import uk.co.senab.photoview.PhotoViewAttacher;

public class ImageViewer extends ActivitySafeFragment {
    ProgressBar downloadProgress;
    ImageButton downloadImgBtn;
    /**
     * Tracks whether the overlay is showing, for callers through isShowImg.
     */
    boolean isShowImg;
    /**
     * URL from the latest showImage call, compared in onImgLoaded.
     */
    String currentURL;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        basicLayout= inflater.inflate(R.layout.image_viewer_layout,container,false);
        basicLayout.setVisibility(View.GONE);
        basicLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideImageViewer();
            }
        });
      return basicLayout;
    }
    public boolean isShowImg(){
        return isShowImg;
    }
    public void showImage(String url,Drawable drawable){
        currentURL=url;
        // The button and progress bar are looked up on the first showImage call and showImg uses
        // them, so showImage must run before onImgLoaded.
        if(downloadImgBtn==null) {
            downloadImgBtn = (ImageButton) basicLayout.findViewById(R.id.download_img);
            downloadProgress=(ProgressBar)basicLayout.findViewById(R.id.img_download_progressbar);
        }
        basicLayout.setVisibility(View.VISIBLE);
        isShowImg=true;
        final ImageView imageView=(ImageView)basicLayout.findViewById(R.id.image_view);
        // Null means the image is still loading, so only the progress bar shows until onImgLoaded
        // supplies it.
        if(drawable==null){
            downloadProgress.setVisibility(View.VISIBLE);
            downloadImgBtn.setVisibility(View.GONE);
            imageView.setVisibility(View.GONE);
            //需要加载图片
        }else {
            showImg(drawable);
        }
    }
    public void onImgLoaded(String url,Drawable drawable){
        // url must be non-null; a mismatch means another image was requested since.
        if(url.equals(currentURL)){
            showImg(drawable);
        }
    }
    void showImg(Drawable drawable){
        final ImageView imageView=(ImageView)basicLayout.findViewById(R.id.image_view);
        imageView.setVisibility(View.VISIBLE);
        downloadImgBtn.setVisibility(View.VISIBLE);
        downloadProgress.setVisibility(View.GONE);
        // A new drawable from the constant state means the bounds the ImageView sets apply to a
        // separate instance, not to the drawable passed in, which may be shared with a cache.
        imageView.setImageDrawable(drawable.getConstantState().newDrawable());
        downloadImgBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveImg(imageView);
            }
        });
        // Attaches zoom and pan handling each time an image is shown.
        new PhotoViewAttacher(imageView, true);
    }
    public void hideImageViewer(){
        basicLayout.setVisibility(View.GONE);
        isShowImg=false;
    }
    /**
     * Saves what the view currently draws via its drawing cache, not the source bitmap, into the
     * app's external files folder under a date-based name, then inserts a copy into the media
     * store; any exception shows the failure toast.
     */
    void saveImg(ImageView imageView){
        try {
            String filename = CommonUtil.getCurrentDateSigniture() + ".png";
            File sd = mActivity.getExternalFilesDir(null);
            imageView.setDrawingCacheEnabled(true);
            Bitmap bitmap = imageView.getDrawingCache();
            File file = new File(sd, filename);
            FileOutputStream out = new FileOutputStream(file);
            // PNG is lossless, so the quality value 100 has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG,100,out);
            out.flush();
            out.close();
            MediaStore.Images.Media.insertImage(mActivity.getContentResolver(), file.getAbsolutePath(), file.getName(),file.getName());
            ToastUtil.showMessage("保存成功",mActivity);
        }catch (Exception e){
            e.printStackTrace();
            ToastUtil.showMessage("保存失败",mActivity);
        }
    }
}
