/*
 * Fragment that shows a photo file shrunk to about screen size, plus a retake button that goes
 * back through the activity's back action. setImageFile must be called before onCreateView; with
 * no file set, the image view stays empty.
 */
package app.tortevel.cn.colgapp.ui.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import app.tortevel.cn.colgapp.R;
import app.tortevel.cn.colgapp.ui.base.ActivitySafeFragment;

import java.io.File;

public class PhotoPreview extends ActivitySafeFragment {
    File previewFile;

    public static PhotoPreview newInstance() {
        return new PhotoPreview();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        basicLayout=inflater.inflate(R.layout.camera_photo_preview_layout,container,false);
        if(previewFile!=null) {
            // decoded at about the screen's size: a full-size photo may not fit in memory
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass only fills outWidth and outHeight, without decoding any pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(previewFile.getAbsolutePath(), options);
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            // Integer ratios, larger one wins. Example: a 4000x3000 photo on a 1080x1920 screen
            // gives 4000/1080=3 and 3000/1920=1, so the sample size is 3. max(1, ...) keeps photos
            // smaller than the screen at full size.
            options.inSampleSize = Math.max(1, Math.max(options.outWidth / metrics.widthPixels, options.outHeight / metrics.heightPixels));
            options.inJustDecodeBounds = false;
            Bitmap bitmap = BitmapFactory.decodeFile(previewFile.getAbsolutePath(), options);
            ImageView preview = (ImageView) basicLayout.findViewById(R.id.photo_preview);
            preview.setImageBitmap(bitmap);
        }
        Button retakeButton=(Button)basicLayout.findViewById(R.id.photo_retake);
        retakeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses mActivity, which ActivitySafeFragment sets in onAttach.
                mActivity.onBackPressed();
            }
        });

        return basicLayout;
    }

    public void setImageFile(File previewFile) {
        this.previewFile=previewFile;
    }
}
