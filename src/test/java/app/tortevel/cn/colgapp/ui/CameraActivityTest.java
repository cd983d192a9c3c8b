package app.tortevel.cn.colgapp.ui;

import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;

import app.tortevel.cn.colgapp.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The camera: the preview on Robolectric's camera, the shutter saves a picture and the preview screen shows it; retake. */
@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {

    @Test
    public void takesAPictureAndShowsItThenRetakes() throws Exception {
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
        SurfaceView preview = (SurfaceView) activity.findViewById(R.id.camera_preview);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }

        activity.findViewById(R.id.camera_shutter).performClick();
        ShadowLooper.idleMainLooper();
        File[] pictures = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles();
        assertEquals(1, pictures.length);
        assertNotNull(activity.findViewById(R.id.photo_preview));
        assertNull(activity.findViewById(R.id.camera_shutter));

        activity.findViewById(R.id.photo_retake).performClick();
        ShadowLooper.idleMainLooper();
        assertNotNull(activity.findViewById(R.id.camera_shutter));
        assertNull(activity.findViewById(R.id.photo_preview));
    }
}
