/*
 * Plays a single video Uri on an IjkMediaPlayer drawn into a child SurfaceView, and exposes
 * MediaPlayerControl so a controller can drive it. Playback needs both a Uri from setVideoPath and
 * a live surface from surfaceCreated; whichever arrives second makes openVideo release any old
 * player and prepare a new one asynchronously. start and seekTo calls made before preparation are
 * stored and replayed in onPrepared. Destroying the surface saves the position and releases the
 * player, so a recreated surface reopens at the same point.
 */
package app.tortevel.cn.colgapp.video;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.MediaController;

import java.io.IOException;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * 播放一个地址的视频：SurfaceView + IjkMediaPlayer
 */
public class IjkVideoView extends FrameLayout implements MediaController.MediaPlayerControl, SurfaceHolder.Callback {
    private Uri mUri;
    private SurfaceView mSurfaceView;
    private SurfaceHolder mSurfaceHolder;
    private IMediaPlayer mMediaPlayer;
    private IMediaController mMediaController;
    private IMediaPlayer.OnPreparedListener mOnPreparedListener;
    /**
     * True only between onPrepared and the next release; every call into the player checks it
     * first.
     */
    private boolean mPrepared;
    /**
     * Whether playback should run; it survives reopening and is cleared by pause or stopPlayback.
     */
    private boolean mStartWhenPrepared;
    /**
     * Position in milliseconds to seek to once prepared; 0 means none.
     */
    private int mSeekWhenPrepared;

    public IjkVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSurfaceView = new SurfaceView(context);
        mSurfaceView.getHolder().addCallback(this);
        // The surface fills and centres in this frame, so the smaller size fitVideoSize sets
        // leaves even bars on two sides.
        addView(mSurfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    public void setVideoPath(String path) {
        mUri = Uri.parse(path);
        // A new path starts from the beginning, dropping any position saved for the previous
        // video.
        mSeekWhenPrepared = 0;
        openVideo();
    }

    private void openVideo() {
        if (mUri == null || mSurfaceHolder == null) {
            return;
        }
        // Passing false keeps mStartWhenPrepared, so a start requested before the surface existed
        // still happens after preparation.
        release(false);
        mMediaPlayer = new IjkMediaPlayer();
        mMediaPlayer.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer mp) {
                mPrepared = true;
                fitVideoSize(mp.getVideoWidth(), mp.getVideoHeight());
                if (mMediaController != null) {
                    mMediaController.setEnabled(true);
                }
                if (mSeekWhenPrepared != 0) {
                    // mPrepared is already true here, so seekTo seeks at once and clears the
                    // pending position.
                    seekTo(mSeekWhenPrepared);
                }
                if (mOnPreparedListener != null) {
                    mOnPreparedListener.onPrepared(mp);
                }
                // Start runs last, after the seek and the caller's listener.
                if (mStartWhenPrepared) {
                    start();
                }
            }
        });
        try {
            mMediaPlayer.setDataSource(getContext(), mUri);
        } catch (IOException e) {
            e.printStackTrace();
            // The display is not set and prepareAsync is not called, so mPrepared stays false and
            // the control methods do nothing until the next openVideo.
            return;
        }
        mMediaPlayer.setDisplay(mSurfaceHolder);
        mMediaPlayer.prepareAsync();
    }

    private void fitVideoSize(int videoWidth, int videoHeight) {
        // Sizing is skipped until both the video size and this view's laid-out size are known.
        if (videoWidth <= 0 || videoHeight <= 0 || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        LayoutParams lp = (LayoutParams) mSurfaceView.getLayoutParams();
        // Compares aspect ratios by cross-multiplying in ints. A 1920x1080 video in a 1080x1920
        // view gives 1920*1920 > 1080*1080, so it gets width 1080 and height 1080*1080/1920 = 607.
        if (videoWidth * getHeight() > getWidth() * videoHeight) {
            lp.width = getWidth();
            lp.height = getWidth() * videoHeight / videoWidth;
        } else {
            lp.width = getHeight() * videoWidth / videoHeight;
            lp.height = getHeight();
        }
        mSurfaceView.setLayoutParams(lp);
    }

    public void setMediaController(IMediaController controller) {
        mMediaController = controller;
        controller.setMediaPlayer(this);
        // A controller attached before preparation stays disabled until onPrepared enables it.
        controller.setEnabled(mPrepared);
    }

    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN && mPrepared && mMediaController != null) {
            if (mMediaController.isShowing()) {
                mMediaController.hide();
            } else {
                mMediaController.show();
            }
        }
        // Every touch is consumed; only ACTION_DOWN on a prepared player toggles the controller.
        return true;
    }

    public void stopPlayback() {
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
        }
        // Passing true also drops the start request, so a later reopen stays paused.
        release(true);
    }

    public void release(boolean clearTargetState) {
        if (mMediaPlayer != null) {
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
            // mPrepared is reset only when a player existed.
            mPrepared = false;
        }
        if (clearTargetState) {
            mStartWhenPrepared = false;
        }
    }

    /** 没有后台播放服务 */
    public boolean isBackgroundPlayEnabled() {
        return false;
    }

    public void enterBackground() {
    }

    public void stopBackgroundPlay() {
    }

    @Override
    public void start() {
        if (mPrepared) {
            mMediaPlayer.start();
        }
        // The start request is recorded even when not yet prepared, so onPrepared starts playback.
        mStartWhenPrepared = true;
    }

    @Override
    public void pause() {
        if (mPrepared && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
        }
        mStartWhenPrepared = false;
    }

    @Override
    public int getDuration() {
        // -1 before preparation, when no duration is known.
        return mPrepared ? (int) mMediaPlayer.getDuration() : -1;
    }

    @Override
    public int getCurrentPosition() {
        return mPrepared ? (int) mMediaPlayer.getCurrentPosition() : 0;
    }

    @Override
    public void seekTo(int msec) {
        if (mPrepared) {
            mMediaPlayer.seekTo(msec);
            mSeekWhenPrepared = 0;
        } else {
            // Stored for onPrepared, and overwritten by any later seek.
            mSeekWhenPrepared = msec;
        }
    }

    @Override
    public boolean isPlaying() {
        return mPrepared && mMediaPlayer.isPlaying();
    }

    @Override
    public int getBufferPercentage() {
        return 0;
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        return 0;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceHolder = holder;
        openVideo();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mSurfaceHolder = null;
        // The position is read before release, because release clears mPrepared and the position
        // would then read 0.
        mSeekWhenPrepared = getCurrentPosition();
        release(false);
    }
}
