/*
 * Builds a full-window NiceVideoPlayer in code and gives it a TxVideoPlayerController titled with
 * the node's time. Playback of the local file starts at once. The player is paused in onPause and
 * released in onDestroy.
 */
package com.peltenix.camthreehundred.act;

import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;

import com.peltenix.camthreehundred.base.BaseAct;
import com.peltenix.camthreehundred.mdc.FileNode;
import com.peltenix.camthreehundred.nicevideoplayer.NiceVideoPlayer;
import com.peltenix.camthreehundred.nicevideoplayer.TxVideoPlayerController;
import com.peltenix.camthreehundred.util.Communs;

import java.io.File;

/**
 * Plays the downloaded video in Communs.FILE_NODE, whose mName is the file's path on the phone.
 * Callers set FILE_NODE before they start this screen; the intent carries no extras.
 */
public class VideoPlayActivityLocal extends BaseAct {
    private NiceVideoPlayer mPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBackActionListener(new OnBaseActBarBackActionListener() {
            @Override
            public void backeAction() {
                finish();
            }
        });
        // FILE_NODE is read once here; if it is null, the next line fails.
        FileNode node = Communs.FILE_NODE;
        setCenterTitle(node.mTime);

        mPlayer = new NiceVideoPlayer(this);
        mPlayer.setBackgroundColor(Color.BLACK);
        setContentView(mPlayer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        TxVideoPlayerController controller = new TxVideoPlayerController(this);
        controller.setTitle(node.mTime);
        mPlayer.setController(controller);
        mPlayer.setUp(Uri.fromFile(new File(node.mName)).toString(), null);
        mPlayer.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mPlayer.pause();
    }

    @Override
    public void onBackPressed() {
        // Back first leaves full screen, then closes the screen.
        if (!mPlayer.exitFullScreen()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // onPause only pauses, so returning to the screen keeps using the same player; it is
        // released only here.
        mPlayer.release();
        super.onDestroy();
    }
}
