package com.peltenix.camthreehundred.nicevideoplayer;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Map;

/**
 * Player view: a TextureView showing a MediaPlayer that plays a camera URL or a local file, with
 * a TxVideoPlayerController on top. Full screen moves the player over the activity's content.
 */
public class NiceVideoPlayer extends FrameLayout implements TextureView.SurfaceTextureListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnVideoSizeChangedListener,
        MediaPlayer.OnInfoListener {
    private static final String TAG = "NiceVideoPlayer";

    public static final int STATE_ERROR = -1;
    public static final int STATE_IDLE = 0;
    public static final int STATE_PREPARING = 1;
    public static final int STATE_PLAYING = 2;
    public static final int STATE_PAUSED = 3;
    public static final int STATE_BUFFERING = 4;
    public static final int STATE_COMPLETED = 5;

    public static final int MODE_NORMAL = 10;
    public static final int MODE_FULL_SCREEN = 11;

    /** Last position of each URL, kept while the process lives. */
    private static final Map<String, Integer> sPositions = new HashMap<>();

    private FrameLayout mContainer;
    private FitTextureView mTextureView;
    private SurfaceTexture mSurfaceTexture;
    private Surface mSurface;
    private MediaPlayer mMediaPlayer;
    private TxVideoPlayerController mController;
    private String mUrl;
    private Map<String, String> mHeaders;
    private int mPlayerType;
    private boolean mContinueFromLastPosition;
    private int mVolume = -1;
    private int mState = STATE_IDLE;
    private int mMode = MODE_NORMAL;
    private int mOldOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

    public NiceVideoPlayer(Context context) {
        this(context, null);
    }

    public NiceVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContainer = new FrameLayout(context);
        mContainer.setBackgroundColor(Color.BLACK);
        addView(mContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setUp(String url, Map<String, String> headers) {
        mUrl = url;
        mHeaders = headers;
    }

    public void setController(TxVideoPlayerController controller) {
        if (mController != null) mContainer.removeView(mController);
        mController = controller;
        mController.reset();
        mController.setNiceVideoPlayer(this);
        mContainer.addView(mController, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Kept for the callers; MediaPlayer is the only engine here. */
    public void setPlayerType(int playerType) {
        mPlayerType = playerType;
    }

    /** When true, a URL played before starts again where it was left. */
    public void continueFromLastPosition(boolean continueFromLastPosition) {
        mContinueFromLastPosition = continueFromLastPosition;
    }

    /** Volume of this player in percent (0..100). */
    public void setVolume(int volume) {
        mVolume = Math.max(0, Math.min(100, volume));
        applyVolume();
    }

    private void applyVolume() {
        if (mMediaPlayer != null && mVolume >= 0) {
            mMediaPlayer.setVolume(mVolume / 100f, mVolume / 100f);
        }
    }

    public int getState() {
        return mState;
    }

    public boolean isPlaying() {
        return mState == STATE_PLAYING || mState == STATE_BUFFERING;
    }

    /**
     * Opens the URL given to setUp and plays it; after a pause it resumes, after the end or an
     * error it starts over.
     */
    public void start() {
        if (mUrl == null) return;
        if (mState == STATE_PAUSED) {
            mMediaPlayer.start();
            setState(STATE_PLAYING);
            return;
        }
        if (mState != STATE_IDLE) {
            if (mState != STATE_COMPLETED && mState != STATE_ERROR) return;
            closeMediaPlayer();
        }
        NiceVideoPlayerManager.instance().setCurrentNiceVideoPlayer(this);
        if (mTextureView == null) {
            mTextureView = new FitTextureView(getContext());
            mTextureView.setSurfaceTextureListener(this);
            mContainer.addView(mTextureView, 0, new LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT, Gravity.CENTER));
        }
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnCompletionListener(this);
        mMediaPlayer.setOnErrorListener(this);
        mMediaPlayer.setOnVideoSizeChangedListener(this);
        mMediaPlayer.setOnInfoListener(this);
        try {
            mMediaPlayer.setDataSource(getContext(), Uri.parse(mUrl), mHeaders);
            if (mSurface != null) mMediaPlayer.setSurface(mSurface);
            mMediaPlayer.setScreenOnWhilePlaying(true);
            setState(STATE_PREPARING);
            mMediaPlayer.prepareAsync();
        } catch (Exception e) {
            Log.e(TAG, "cannot open " + mUrl, e);
            setState(STATE_ERROR);
        }
    }

    public void pause() {
        if (isPlaying()) {
            mMediaPlayer.pause();
            setState(STATE_PAUSED);
        }
    }

    public int getDuration() {
        return hasPlayer() ? mMediaPlayer.getDuration() : 0;
    }

    public int getCurrentPosition() {
        return hasPlayer() ? mMediaPlayer.getCurrentPosition() : 0;
    }

    public void seekTo(int pos) {
        if (hasPlayer()) mMediaPlayer.seekTo(pos);
    }

    private boolean hasPlayer() {
        return mMediaPlayer != null && (isPlaying() || mState == STATE_PAUSED || mState == STATE_COMPLETED);
    }

    private void setState(int state) {
        mState = state;
        if (mController != null) mController.onPlayStateChanged(state);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        applyVolume();
        Integer last = sPositions.get(mUrl);
        if (mContinueFromLastPosition && last != null && last > 0) mp.seekTo(last);
        mp.start();
        setState(STATE_PLAYING);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        sPositions.remove(mUrl);
        setState(STATE_COMPLETED);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e(TAG, "error " + what + "," + extra);
        setState(STATE_ERROR);
        return true;
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        mTextureView.setVideoSize(width, height);
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START && isPlaying()) {
            setState(STATE_BUFFERING);
        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END && mState == STATE_BUFFERING) {
            setState(STATE_PLAYING);
        }
        return true;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        if (mSurfaceTexture == null) {
            mSurfaceTexture = surfaceTexture;
            mSurface = new Surface(surfaceTexture);
            if (mMediaPlayer != null) mMediaPlayer.setSurface(mSurface);
        } else {
            // Keeps the frame shown while the view moves in and out of full screen.
            mTextureView.setSurfaceTexture(mSurfaceTexture);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // The texture is released in release(), not when the view is detached.
        return mSurfaceTexture == null;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    public boolean isFullScreen() {
        return mMode == MODE_FULL_SCREEN;
    }

    /**
     * Moves the player over the activity's content, landscape, without action bar and status bar.
     */
    public void enterFullScreen() {
        Activity activity = scanForActivity(getContext());
        if (mMode == MODE_FULL_SCREEN || activity == null) return;
        ActionBar bar = activity instanceof AppCompatActivity ? ((AppCompatActivity) activity).getSupportActionBar() : null;
        if (bar != null) bar.hide();
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        mOldOrientation = activity.getRequestedOrientation();
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        ViewGroup content = activity.findViewById(android.R.id.content);
        removeView(mContainer);
        content.addView(mContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mMode = MODE_FULL_SCREEN;
        if (mController != null) mController.onModeChanged(mMode);
    }

    /**
     * Puts the player back in its place. Returns false when it was not in full screen.
     */
    public boolean exitFullScreen() {
        if (mMode != MODE_FULL_SCREEN) return false;
        Activity activity = scanForActivity(getContext());
        if (activity != null) {
            ActionBar bar = activity instanceof AppCompatActivity ? ((AppCompatActivity) activity).getSupportActionBar() : null;
            if (bar != null) bar.show();
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            activity.setRequestedOrientation(mOldOrientation);
        }
        ViewGroup parent = (ViewGroup) mContainer.getParent();
        if (parent != null) parent.removeView(mContainer);
        addView(mContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mMode = MODE_NORMAL;
        if (mController != null) mController.onModeChanged(mMode);
        return true;
    }

    /**
     * Stops playback and frees the player and its surface; the last position is kept for
     * continueFromLastPosition. Calling it again does nothing.
     */
    public void release() {
        if (mMediaPlayer != null && (isPlaying() || mState == STATE_PAUSED)) {
            sPositions.put(mUrl, mMediaPlayer.getCurrentPosition());
        }
        exitFullScreen();
        closeMediaPlayer();
        if (mTextureView != null) {
            mContainer.removeView(mTextureView);
            mTextureView = null;
        }
        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }
        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }
        mState = STATE_IDLE;
        if (mController != null) mController.reset();
        NiceVideoPlayerManager.instance().clearIfCurrent(this);
    }

    private void closeMediaPlayer() {
        if (mMediaPlayer != null) {
            try {
                mMediaPlayer.reset();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    private static Activity scanForActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) return (Activity) context;
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /**
     * TextureView that keeps the video's ratio inside the space it gets.
     */
    private static class FitTextureView extends TextureView {
        private int mVideoWidth, mVideoHeight;

        FitTextureView(Context context) {
            super(context);
        }

        void setVideoSize(int width, int height) {
            if (width != mVideoWidth || height != mVideoHeight) {
                mVideoWidth = width;
                mVideoHeight = height;
                requestLayout();
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = getDefaultSize(mVideoWidth, widthMeasureSpec);
            int height = getDefaultSize(mVideoHeight, heightMeasureSpec);
            if (mVideoWidth > 0 && mVideoHeight > 0 && width > 0 && height > 0) {
                if ((long) mVideoWidth * height > (long) mVideoHeight * width) {
                    height = (int) ((long) width * mVideoHeight / mVideoWidth);
                } else {
                    width = (int) ((long) height * mVideoWidth / mVideoHeight);
                }
            }
            setMeasuredDimension(width, height);
        }
    }
}
