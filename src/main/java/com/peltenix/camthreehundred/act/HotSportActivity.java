/*
 * Plays a bundled raw video full screen with media controls, then hands off to MainActivity.
 * onCreate hides the title and sets fullscreen before inflating the layout, then starts playback.
 * Three seconds after the video completes, a delayed message with what 0 reaches the handler,
 * which starts MainActivity and finishes this screen. The back key takes the same route
 * immediately. The playback position survives recreation through the "time" entry saved in
 * onSaveInstanceState and read in onRestoreInstanceState.
 */
package com.peltenix.camthreehundred.act;

import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;

import com.peltenix.camthreehundred.R;
import com.peltenix.camthreehundred.mdc.IVideoView;
import com.peltenix.camthreehundred.tool.MySensorHelper;

public class HotSportActivity extends AppCompatActivity {
    /**
     * Enabled in onResume and disabled in onStop.
     */
    MySensorHelper sensorHelper;
    private IVideoView video_view_hosp;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sensorHelper = new MySensorHelper(this);
        // requestWindowFeature must come before setContentView; requesting a feature after content
        // is added throws an AndroidRuntimeException.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_hotsport);
        video_view_hosp = findViewById(R.id.video_view_hosp);
        video_view_hosp.setMediaController(new MediaController(this));
        // The android.resource scheme addresses the raw clip by package name and numeric resource
        // ID, so no file path is needed.
        String path = "android.resource://" + getPackageName() + "/" + R.raw.hotspot_clip;
        Uri uri = Uri.parse(path);
        video_view_hosp.setVideoURI(uri);
        video_view_hosp.start();
        video_view_hosp.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){

            @Override
            public void onCompletion(MediaPlayer mp) {
                Message message = new Message();
                message.what = 0;
                // The message is sent with a 3000 ms delay, so the switch to MainActivity happens
                // three seconds after playback ends rather than at once.
                handler.sendMessageDelayed(message,3000);
            }
        });
    }

    /**
     * Built with the no-argument constructor while the activity is created on the main thread, so
     * it uses the main looper and handleMessage runs where starting an activity is allowed.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what == 0){
                startActivity(new Intent(HotSportActivity.this, MainActivity.class));
                finish();
            }
        }
    };

    protected void onResume() {
        super.onResume();
        sensorHelper.enable();
    }

    protected void onPause() {
        super.onPause();
        // The isPlaying check means pause is only called on a video that is actually running.
        if (null != video_view_hosp && video_view_hosp.isPlaying()) video_view_hosp.pause();
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    protected void onStop() {
        super.onStop();
        sensorHelper.disable();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Back or leaving within the three seconds after playback must not open MainActivity twice.
        handler.removeMessages(0);
        if(null!=video_view_hosp){
        if(video_view_hosp.isPlaying()){
            video_view_hosp.start();
        }
        video_view_hosp = null;}
        System.gc();
    }

    protected void onRestoreInstanceState(Bundle state) {
        // The position was stored as a long in milliseconds; it is narrowed to int because seekTo
        // takes an int, e.g. 125000 ms stays 125000.
        int time = (int) state.getLong("time");
        video_view_hosp.seekTo(time);
        super.onRestoreInstanceState(state);
    }

    protected void onSaveInstanceState(Bundle outState) {
        // Records the current position in milliseconds so onRestoreInstanceState can seek back to
        // it after the activity is recreated.
        outState.putLong("time", video_view_hosp.getCurrentPosition());
        super.onSaveInstanceState(outState);
    }

    /**
     * 捕捉返回事件按键
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //按下键盘上返回按钮
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back goes to MainActivity instead of the previous screen; super.onKeyDown is never
            // called, so no key gets the default handling.
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
        return false;
    }
}
