package com.peltenix.camthreehundred.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.peltenix.camthreehundred.R;
import com.peltenix.camthreehundred.base.BaseFragment;
import com.peltenix.camthreehundred.mdc.VideoViewer;

/**
 * Plays a network stream whose URL is passed in through the fragment arguments.
 */
public class NetPlayFragment extends BaseFragment {
    public static final String TAG = "NetPlayFragment";

    private static final String NET_MEDIA_URL = "mediaUrl";
    private FrameLayout mSurfaceFrame;

    private VideoViewer mVideoView;

    private String netFile;
    private Boolean mStopbyuser=false;
    private Boolean mPlaying=false;

    /**
     * The URL is kept in the arguments bundle so it survives when the system recreates the
     * fragment.
     */
    public static NetPlayFragment newInstance(String mediaUrl) {
        NetPlayFragment fragment = new NetPlayFragment();
        Bundle args = new Bundle();
        args.putString(NET_MEDIA_URL, mediaUrl);
        fragment.setArguments(args);
        Log.e(TAG, mediaUrl + "111=mediaUrl");
        return fragment;
    }

    /** Starts the player; onPause drops a start that is still pending. */
    private final Handler mPlayHandler = new Handler();

    /**
     * Does nothing once the fragment is detached. Otherwise it starts the player after delayMs on
     * the main thread's looper, so onCreateView must already have set mVideoView.
     */
    public void netPlay(int delayMs) {

        if (getActivity() == null)
            return;

        netFile = getArguments().getString(NET_MEDIA_URL);

        mPlayHandler.postDelayed(new Runnable() {

            @Override
            public void run() {

                mPlaying = true;
                // A new player: only a later onPause stops it on the user's behalf.
                mStopbyuser = false;
                Log.e(TAG, "link=" + netFile);
                mVideoView.createPlayer(netFile, true, 500);

            }
        }, delayMs);

    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                                 ViewGroup container, Bundle savedInstanceState) {

        View v= inflater.inflate(R.layout.net_player, container, false);

        mVideoView = v.findViewById(R.id.net_player_surface);
        mSurfaceFrame = v.findViewById(R.id.net_player_surface_frame);

        mVideoView.setHandler(mNetplayHandler);

        return  v;
    }

    @Override
    public void onResume() {

        Log.d(TAG,"onResume");

        // This runs on every resume, so playback restarts each time the fragment returns to the
        // foreground.
        netPlay(100);

        super.onResume();
    }

    @Override
    public void onPause() {

        Log.d(TAG,"onPause");

        // mStopbyuser is set before the release so that the stop event (1001) that follows does
        // not release the player a second time. A start still pending is dropped; onResume posts
        // it again.
        mPlayHandler.removeCallbacksAndMessages(null);
        if(mPlaying){
            mStopbyuser=true;
            mVideoView.releasePlayer();
        }

        super.onPause();
    }


    public Handler mNetplayHandler = new Handler() {
        public void handleMessage(Message msg) {

            // arg1 carries the viewer event: stopped, resized or started
            switch(msg.arg1) {
                case VideoViewer.MSG_STOP:
                    Log.e(TAG,"MSG_VIDEOVIEWER_STOP");
                    // Only releases on stops the viewer reports by itself, not on stops started by
                    // onPause.
                    if(!mStopbyuser) {
                        mVideoView.releasePlayer();
                    }
                    break;
                case VideoViewer.MSG_START:
                    Log.e(TAG,"MSG_VIDEOVIEWER_START");
                    break;
                // The viewer reports its new size, and the surrounding frame takes on that width
                // and height.
                case VideoViewer.MSG_LAYOUT:

                    ViewGroup.LayoutParams lp = mSurfaceFrame.getLayoutParams();
                    lp.width  = mVideoView.layoutW;
                    lp.height = mVideoView.layoutH;
                    mSurfaceFrame.setLayoutParams(lp);
                    mSurfaceFrame.invalidate();

                    break;

            }
            super.handleMessage(msg);
        }
    };

}
