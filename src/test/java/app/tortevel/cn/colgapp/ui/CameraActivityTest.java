/*
 * Robolectric test of CameraActivity and its CameraFragment. It creates the preview surface by
 * hand, pauses and resumes, then checks through reflection that the reopened camera is previewing.
 * Pressing the shutter must leave one file in the pictures directory and replace the shutter with
 * the photo preview. Retake swaps the two back, and back finishes the activity.
 */
package app.tortevel.cn.colgapp.ui;

import android.hardware.Camera;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.lang.reflect.Field;

import app.tortevel.cn.colgapp.R;
import app.tortevel.cn.colgapp.ui.camera.CameraFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The camera: the preview on Robolectric's camera (again after a pause), the shutter saves a picture and the preview screen
 * shows it; retake; back leaves.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {

    @Test
    public void takesAPictureAndShowsItThenRetakes() throws Exception {
        ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class).setup();
        CameraActivity activity = controller.get();
        SurfaceView preview = (SurfaceView) activity.findViewById(R.id.camera_preview);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        // The holder's callbacks are called by hand so the fragment sees a created surface before
        // the pause.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // paused and resumed with the surface kept (a dialog on top): the camera opened again previews on it
        controller.pause().resume();
        // The fragment's camera field is read through reflection; renaming that field breaks this
        // lookup.
        Field camera = CameraFragment.class.getDeclaredField("camera");
        camera.setAccessible(true);
        Object fragment = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(shadowOf((Camera) camera.get(fragment)).isPreviewing());

        activity.findViewById(R.id.camera_shutter).performClick();
        // Runs pending main-thread work after the shutter, before the files and views are checked.
        ShadowLooper.idleMainLooper();
        File[] pictures = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles();
        // Exactly one picture is expected in the app's external pictures directory.
        assertEquals(1, pictures.length);
        assertNotNull(activity.findViewById(R.id.photo_preview));
        assertNull(activity.findViewById(R.id.camera_shutter));

        activity.findViewById(R.id.photo_retake).performClick();
        ShadowLooper.idleMainLooper();
        assertNotNull(activity.findViewById(R.id.camera_shutter));
        assertNull(activity.findViewById(R.id.photo_preview));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
