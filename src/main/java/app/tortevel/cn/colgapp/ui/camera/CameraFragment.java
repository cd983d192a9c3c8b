/*
 * Camera screen with a live preview and a shutter button. A photo is written as a JPEG to the
 * app's pictures folder and handed to the host activity, which must implement IPhotoTaken. The
 * camera is opened in onResume and released in onPause, while the surface callbacks track the
 * preview surface. If the surface already exists at resume, surfaceCreated is replayed so the
 * newly opened camera is attached to it.
 */
package app.tortevel.cn.colgapp.ui.camera;

import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import app.tortevel.cn.colgapp.R;
import app.tortevel.cn.colgapp.ui.base.ActivitySafeFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CameraFragment extends ActivitySafeFragment implements SurfaceHolder.Callback, Camera.PictureCallback {
    /**
     * Open only between onResume and onPause.
     */
    Camera camera;
    /** The preview's surface while it exists: a camera opened again at resume shows on it */
    SurfaceHolder surfaceHolder;

    public interface IPhotoTaken {
        void onPhotoTaken(File file);
    }

    public static CameraFragment newInstance() {
        return new CameraFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        basicLayout = inflater.inflate(R.layout.camera_fragment_layout, container, false);
        SurfaceView preview = (SurfaceView) basicLayout.findViewById(R.id.camera_preview);
        preview.getHolder().addCallback(this);
        basicLayout.findViewById(R.id.camera_shutter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the JPEG callback is given, so onPictureTaken receives compressed bytes.
                camera.takePicture(null, null, CameraFragment.this);
            }
        });
        return basicLayout;
    }

    @Override
    public void onResume() {
        super.onResume();
        camera = Camera.open();
        if (surfaceHolder != null) {
            // A surface that survived the pause gets no new surfaceCreated call, so it is invoked
            // here by hand.
            surfaceCreated(surfaceHolder);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Frees the camera while paused; onResume opens it again.
        camera.release();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Cleared so that onResume does not attach the camera to a surface that no longer exists.
        surfaceHolder = null;
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        // Timestamp names keep each photo in its own file.
        File file = new File(mActivity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), System.currentTimeMillis() + ".jpg");
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(data);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            // A partly written file is removed, and the activity is not told about it.
            file.delete();
            return;
        }
        ((IPhotoTaken) mActivity).onPhotoTaken(file);
    }
}
