/*
 * Hosts a camera screen and a photo preview that take turns in the same container. CameraFragment
 * reports a taken photo through onPhotoTaken, which replaces the camera with a PhotoPreview of
 * that file. Back on the preview swaps a new CameraFragment in, and Back on the camera leaves the
 * activity. No transaction uses the back stack, so onBackPressed does this swapping itself.
 */
package app.tortevel.cn.colgapp.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import app.tortevel.cn.colgapp.R;
import app.tortevel.cn.colgapp.ui.camera.CameraFragment;
import app.tortevel.cn.colgapp.ui.camera.PhotoPreview;
import app.tortevel.cn.colgapp.util.CommonUtil;

import java.io.File;

public class CameraActivity extends AppCompatActivity implements CameraFragment.IPhotoTaken{
    static final String preview_tag = "PREVIEW_FRAGMENT";
    static final String camera_tag = "CAMERA_FRAGMENT";
    @Override
    public void onPhotoTaken(File file) {
        previewImageFile(file);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
       // Called before setContentView so that the layout is inflated under the theme this call
       // applies.
       CommonUtil.applyTheme(this);
        setContentView(R.layout.camera_activity_layout);
        getSupportFragmentManager().beginTransaction().add(R.id.container, CameraFragment.newInstance(), camera_tag).commit();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.findFragmentByTag(preview_tag) == null) {
            super.onBackPressed(); // on the camera itself: leave
            return;
        }
        // The new CameraFragment is added without a tag. Only the absence of preview_tag is
        // checked, so the next Back press leaves the activity.
        fragmentManager.beginTransaction().replace(R.id.container,CameraFragment.newInstance()).commit();
    }
    void previewImageFile(File f){
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        PhotoPreview photoPreview = PhotoPreview.newInstance();
        // The file is handed to the preview before the transaction that shows it is committed.
        photoPreview.setImageFile(f);
        transaction.replace(R.id.container,photoPreview,preview_tag);
        transaction.commit();
    }
}
