package com.peltenix.camthreehundred.act;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.peltenix.camthreehundred.R;
import com.peltenix.camthreehundred.base.BaseAct;
import com.peltenix.camthreehundred.mdc.VideoViewer;

public class PlayVideoActivity extends BaseAct {
    private VideoViewer mVideoView;
    private Boolean mPlaying = false;
    private Boolean mStopbyuser = false;
    public static final String TAG = "NetPlayFragment";
    private static String NET_MEDIA_URL = "mediaUrl";
    private String netFile;
    private FrameLayout mSurfaceFrame;

    /**
     * The URL goes into the static NET_MEDIA_URL, not into the returned instance, so it applies to
     * whichever instance next calls netPlay, and a later call replaces it.
     */
    public static PlayVideoActivity newInstance(String url) {
        PlayVideoActivity playVideoActivity = new PlayVideoActivity();
        NET_MEDIA_URL = url;
        return playVideoActivity;
    }

    /** Starts the player; onPause drops a start that is still pending. */
    private final Handler mStartHandler = new Handler();

    /**
     * Reads the URL now, then creates the player after delay ms on the main thread.
     * mPlaying turns true only when that delayed runnable runs.
     */
    public void netPlay(int delay) {
        netFile = NET_MEDIA_URL;
        mStartHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mPlaying = true;
                // A new player: only a later onPause stops it on the user's behalf.
                mStopbyuser = false;
                Log.e(TAG, "link=" + netFile);
                mVideoView.createPlayer(netFile, true, 500);
            }
        }, delay);
    }
    public Handler mNetplayHandler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            // Event codes are matched on arg1.
            switch(msg.arg1){
                // video viewer stopped
                case VideoViewer.MSG_STOP:{
                    Log.e(TAG, "MSG_VIDEOVIEWER_STOP");
                    // When onPause caused the stop, it has already released the player, so it is
                    // released here only for stops that did not come from onPause.
                    if(!mStopbyuser){
                        mVideoView.releasePlayer();
                    }
                    break;
                }
                // video viewer layout changed
                case VideoViewer.MSG_LAYOUT:{
                    // Resizes the surround frame to the size the viewer reports, so the surface
                    // keeps the layout the viewer computed.
                    ViewGroup.LayoutParams lp = mSurfaceFrame.getLayoutParams();
                    lp.width = mVideoView.layoutW;
                    lp.height = mVideoView.layoutH;
                    mSurfaceFrame.setLayoutParams(lp);
                    mSurfaceFrame.invalidate();
                    break;
                }
                // video viewer started
                case VideoViewer.MSG_START:{
                    Log.e(TAG, "MSG_VIDEOVIEWER_START");
                    break;
                }
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.net_player);

        mVideoView = findViewById(R.id.net_player_surface);
        mSurfaceFrame = findViewById(R.id.net_player_surface_frame);
        mVideoView.setHandler(mNetplayHandler);
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        // The player starts 100 ms after resume.
        netPlay(100);
        super.onResume();
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause");
        // If pause comes within the start delay, the pending start is dropped instead; onResume
        // posts it again.
        mStartHandler.removeCallbacksAndMessages(null);
        if (mPlaying) {
            mStopbyuser = true;
            mVideoView.releasePlayer();
        }
        super.onPause();
    }
}
