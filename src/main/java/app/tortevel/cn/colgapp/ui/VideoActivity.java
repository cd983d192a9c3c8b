/*
 * Plays one video with the ijkplayer library, taking its address from the "url" intent extra or
 * falling back to a built-in default. Playback starts once the player reports it is prepared. The
 * position is saved and restored across state loss under the key "pos". onStop either moves
 * playback to the background or tears the player down, depending on whether back was pressed.
 */
package app.tortevel.cn.colgapp.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.tortevel.cn.colgapp.R;
import app.tortevel.cn.colgapp.video.AndroidMediaController;
import app.tortevel.cn.colgapp.video.IjkVideoView;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class VideoActivity extends Activity {
    /**
     * Set when the user presses back, so onStop can tell leaving the screen apart from merely
     * going to the background.
     */
    private boolean mBackPressed;
    private IjkVideoView mVideoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main_activity);
        mVideoView = (IjkVideoView) findViewById(R.id.videoview);

        // init player
        IjkMediaPlayer.loadLibrariesOnce(null);
        // Paired with native_profileEnd in onStop.
        IjkMediaPlayer.native_profileBegin("libijkplayer.so");

        String videoUrl = "http://mov.bn.netease.com/open-movie/nos/mp4/2015/09/07/SB20B84S6_sd.mp4";

        Intent intent = getIntent();
        if (intent != null && intent.getStringExtra("url") != null) {
            videoUrl = intent.getStringExtra("url");
        }

        mVideoView.setVideoPath(videoUrl);

        final AndroidMediaController mediaController = new AndroidMediaController(this, false);
        mediaController.setAnchorView(mVideoView);

        mVideoView.setMediaController(mediaController);
        mVideoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer mp) {
                mVideoView.start();
                // Playback starts only after preparation; the controller is then shown with a
                // timeout of 6000.
                mediaController.show(6000);
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Without a back press and with background play enabled, playback continues in the
        // background; otherwise the player is stopped, released and its background play stopped.
        if (!mBackPressed && mVideoView.isBackgroundPlayEnabled()) {
            mVideoView.enterBackground();
        } else {
            mVideoView.stopPlayback();
            mVideoView.release(true);
            mVideoView.stopBackgroundPlay();
        }
        IjkMediaPlayer.native_profileEnd();
    }

    @Override
    public void onBackPressed() {
        mBackPressed = true;
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Bundle.getInt gives 0 when nothing was saved, and playback resumes at once from that
        // position.
        int pos = savedInstanceState.getInt("pos");
        mVideoView.seekTo(pos);
        mVideoView.start();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("pos", mVideoView.getCurrentPosition());
    }

}
