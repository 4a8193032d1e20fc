/*
 * Sets up a video preview screen for the file in Communs.FILE_NODE, playing it either from the
 * camera's HTTP server or from local storage, depending on Communs.CLICK_POS. The player view is
 * kept in the shared static Communs.mNiceVideoPlayer, so other code can reach it while this
 * fragment is alive. The same URL feeds both the player and Glide, which loads a cover image into
 * the controller. Playback is released in onStop, not in onPause.
 */
package com.peltenix.camthreehundred.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.request.RequestOptions;
import com.peltenix.camthreehundred.R;
import com.peltenix.camthreehundred.base.BaseFragment;
import com.peltenix.camthreehundred.comment.CameraCommand;
import com.peltenix.camthreehundred.nicevideoplayer.NiceVideoPlayerManager;
import com.peltenix.camthreehundred.nicevideoplayer.TxVideoPlayerController;
import com.peltenix.camthreehundred.util.Communs;
import com.peltenix.camthreehundred.util.NetworkUtil;

import java.io.File;

/**
 * 视频播放的Fragment
 */
public class VideoPlayFragment extends BaseFragment {
    private View view;
    TxVideoPlayerController controller;
    String videoUrl;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.activity_video_preview, container, false);
        // The local File is built from the same node name, but only the local branch below uses
        // it.
        File file = new File(Communs.FILE_NODE.mName);//本地文件
        // mName is appended right after the camera IP, so it must start with a path separator. The
        // branch below sets videoUrl again in both cases.
        videoUrl = "http://" + CameraCommand.getCameraIp() + Communs.FILE_NODE.mName;//服务器文件地址

        Communs.mNiceVideoPlayer = view.findViewById(R.id.nice_video_player);
        Communs.mNiceVideoPlayer.setPlayerType(111); // player type
        Communs.mNiceVideoPlayer.continueFromLastPosition(false);
        controller = new TxVideoPlayerController(inflater.getContext());
        Communs.mNiceVideoPlayer.setVolume(50);//设置音量
        RequestOptions requestOptions = new RequestOptions()
                .centerCrop()
                .placeholder(R.drawable.img_slt_2)
                .error(R.drawable.img_slt_2)
                .priority(Priority.HIGH);//图片设置

        if (Communs.CLICK_POS == 0) {//网络文件
            videoUrl = "http://" + CameraCommand.getCameraIp() + Communs.FILE_NODE.mName;//服务器文件地址
            Communs.mNiceVideoPlayer.setUp(videoUrl, null);
        } else {//本地文件
            Communs.mNiceVideoPlayer.setUp(Uri.fromFile(file)+"", null);
            videoUrl = Uri.fromFile(file)+"";
        }

        // Glide loads the cover from the video URL itself. The img_slt_2 drawable is shown while
        // it loads and if it fails.
        Glide.with(this)
                .load(videoUrl)
                .apply(requestOptions)
                .into(controller.imageView()); // 加载封面图
        controller.setTitle(Communs.FILE_NODE.mTime);
        Communs.mNiceVideoPlayer.setController(controller);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.e("VideoPlayFragment", "onResume");
        NetworkUtil.setProcessDefaultNetwork(1);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.e("VideoPlayFragment", "onPause");
    }


    @Override
    public void onStop() {
        super.onStop();
        Log.e("VideoPlayFragment", "onStop");
        // Both the manager's player and the shared Communs player are released here, so pausing
        // alone leaves playback set up.
        NiceVideoPlayerManager.instance().releaseNiceVideoPlayer();
        Communs.mNiceVideoPlayer.release();
    }


}
