/*
 * Tests VideoActivity on Robolectric's ShadowMediaPlayer. Each test registers media info for the
 * expected URL so the shadow player can prepare it, and collects every created shadow player
 * through a create listener. Each test also fires the surface callbacks by hand, because playback
 * starts only once a surface exists. One test checks playing the intent's URL and releasing the
 * player when the screen stops. The other checks the default URL used when the intent has none.
 */
package app.tortevel.cn.colgapp.ui;

import android.content.Intent;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

import app.tortevel.cn.colgapp.R;
import app.tortevel.cn.colgapp.video.IjkVideoView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 12, video: VideoActivity plays its URL (without one, its default) through IjkVideoView on the ijkplayer stand-in
 * (MediaPlayer underneath).
 */
@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest {

    @Test
    public void playsTheVideoOfItsUrlOnceTheSurfaceIsThereAndStopsWithTheScreen() throws Exception {
        String url = "http://www.colg.cn/video/demo.mp4";
        // ShadowMediaPlayer can prepare a data source only after media info is registered for it;
        // here that info gives a 60000 ms duration.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(url)),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        final List<ShadowMediaPlayer> players = new ArrayList<>();
        // The listener records each shadow as its player is created, so the list size counts the
        // players made.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoActivity.class).putExtra("url", url);
        ActivityController<VideoActivity> controller = Robolectric.buildActivity(VideoActivity.class, intent).setup();
        IjkVideoView video = (IjkVideoView) controller.get().findViewById(R.id.videoview);
        // After setup no player exists yet, because the view waits for its surface before creating
        // one.
        assertTrue(players.isEmpty());

        // Robolectric makes no surface: announce it as the system does once the window is shown
        SurfaceView surface = (SurfaceView) video.getChildAt(0);
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        // Idling the main looper lets the queued prepare and start steps run before the checks.
        ShadowLooper.idleMainLooper();
        assertEquals(1, players.size());
        assertEquals(Uri.parse(url), players.get(0).getSourceUri());
        assertTrue(players.get(0).isReallyPlaying());
        assertTrue(video.isPlaying());
        // The reported duration comes from the registered media info.
        assertEquals(60000, video.getDuration());

        // Pausing and stopping the activity must stop playback and release the player, which
        // leaves its shadow in the END state.
        controller.pause().stop();
        assertFalse(video.isPlaying());
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
    }

    @Test
    public void startedWithoutAUrlPlaysItsDefaultVideo() throws Exception {
        Uri fallback = Uri.parse("http://mov.bn.netease.com/open-movie/nos/mp4/2015/09/07/SB20B84S6_sd.mp4");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), fallback),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        final List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Built with no intent, so no url extra reaches the activity.
        VideoActivity activity = Robolectric.buildActivity(VideoActivity.class).setup().get();
        SurfaceView surface = (SurfaceView) ((IjkVideoView) activity.findViewById(R.id.videoview)).getChildAt(0);
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        // Only the source is checked, and it is already set once the callbacks return, so the
        // looper is not idled here.
        assertEquals(fallback, players.get(0).getSourceUri());
    }
}
