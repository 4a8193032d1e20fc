package com.peltenix.camthreehundred.mdc;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

/**
 * Surface that plays the camera's stream (live RTSP or a file over HTTP) with MediaPlayer.
 * Events go to the handler given by setHandler as Messages whose arg1 (and data "msg") is
 * MSG_STOP (stopped, error or end of stream), MSG_LAYOUT (layoutW/layoutH changed) or MSG_START.
 */
public class VideoViewer extends SurfaceView implements SurfaceHolder.Callback,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    private static final String TAG = "VideoViewer";
    public static final int MSG_STOP = 1001;
    public static final int MSG_LAYOUT = 1002;
    public static final int MSG_START = 1003;

    /** Size the view takes, worked out from the video size and the box given by setSize. */
    public int layoutW;
    public int layoutH;

    private Handler mHandler;
    private MediaPlayer mMediaPlayer;
    private boolean mStopReported;
    private boolean mKeepAspect = true;
    private int mBufferMs;
    private int mBoxW, mBoxH;
    private int mVideoW, mVideoH;
    private SurfaceHolder mHolder;
    private final Handler mStartHandler = new Handler(Looper.getMainLooper());

    public VideoViewer(Context context) {
        this(context, null);
    }

    public VideoViewer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoViewer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        getHolder().addCallback(this);
        // Until setSize is called the box is the screen.
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        mBoxW = dm.widthPixels;
        mBoxH = dm.heightPixels;
    }

    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    /**
     * Opens url and plays it as soon as it is prepared and bufferMs more have passed. keepAspect
     * fits the video into the box keeping its ratio; false stretches it over the whole box.
     * A player that is still open is released first, without a stop event.
     */
    public void createPlayer(String url, boolean keepAspect, int bufferMs) {
        closePlayer();
        mKeepAspect = keepAspect;
        mBufferMs = bufferMs;
        mStopReported = false;
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnVideoSizeChangedListener(this);
        mMediaPlayer.setOnCompletionListener(this);
        mMediaPlayer.setOnErrorListener(this);
        try {
            mMediaPlayer.setDataSource(getContext(), Uri.parse(url));
            if (mHolder != null) mMediaPlayer.setDisplay(mHolder);
            mMediaPlayer.setScreenOnWhilePlaying(true);
            mMediaPlayer.prepareAsync();
        } catch (Exception e) {
            Log.e(TAG, "cannot open " + url, e);
            reportStop();
        }
    }

    /**
     * Stops and frees the player. If it was still playing, MSG_STOP follows.
     */
    public void releasePlayer() {
        if (mMediaPlayer == null) return;
        closePlayer();
        reportStop();
    }

    private void closePlayer() {
        mStartHandler.removeCallbacks(mStartRunnable);
        if (mMediaPlayer != null) {
            MediaPlayer mp = mMediaPlayer;
            mMediaPlayer = null;
            try {
                mp.setDisplay(null);
                mp.reset();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mp.release();
        }
        mVideoW = mVideoH = 0;
    }

    /**
     * The box the video is fitted into, e.g. the screen in full screen.
     */
    public void setSize(int width, int height) {
        mBoxW = width;
        mBoxH = height;
        updateLayout();
    }

    private void updateLayout() {
        int w = mBoxW, h = mBoxH;
        if (mKeepAspect && mVideoW > 0 && mVideoH > 0 && w > 0 && h > 0) {
            // For example a 1920x1080 video in a 1080x1920 box takes 1080x607.
            if ((long) mVideoW * h > (long) mVideoH * w) {
                h = (int) ((long) w * mVideoH / mVideoW);
            } else {
                w = (int) ((long) h * mVideoW / mVideoH);
            }
        }
        layoutW = w;
        layoutH = h;
        ViewGroup.LayoutParams lp = getLayoutParams();
        if (lp != null) {
            lp.width = w;
            lp.height = h;
            setLayoutParams(lp);
        }
        sendEvent(MSG_LAYOUT);
    }

    private void reportStop() {
        if (mStopReported) return;
        mStopReported = true;
        sendEvent(MSG_STOP);
    }

    private void sendEvent(int event) {
        if (mHandler == null) return;
        Message msg = mHandler.obtainMessage();
        msg.arg1 = event;
        Bundle b = new Bundle();
        b.putInt("msg", event);
        msg.setData(b);
        mHandler.sendMessage(msg);
    }

    private final Runnable mStartRunnable = new Runnable() {
        @Override
        public void run() {
            if (mMediaPlayer == null) return;
            try {
                mMediaPlayer.start();
                sendEvent(MSG_START);
            } catch (IllegalStateException e) {
                e.printStackTrace();
                reportStop();
            }
        }
    };

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp != mMediaPlayer) return;
        if (mp.getVideoWidth() > 0 && mp.getVideoHeight() > 0) {
            mVideoW = mp.getVideoWidth();
            mVideoH = mp.getVideoHeight();
        }
        updateLayout();
        mStartHandler.postDelayed(mStartRunnable, Math.max(0, mBufferMs));
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        if (mp != mMediaPlayer || width <= 0 || height <= 0) return;
        if (width == mVideoW && height == mVideoH) return;
        mVideoW = width;
        mVideoH = height;
        updateLayout();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp == mMediaPlayer) reportStop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e(TAG, "error " + what + "," + extra);
        if (mp == mMediaPlayer) reportStop();
        return true;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mHolder = holder;
        if (mMediaPlayer != null) mMediaPlayer.setDisplay(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mHolder = null;
        if (mMediaPlayer != null) mMediaPlayer.setDisplay(null);
    }
}
