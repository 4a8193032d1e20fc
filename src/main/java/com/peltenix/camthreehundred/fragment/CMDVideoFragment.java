/*
 * Shows a live RTSP preview from a networked camera, overlays the camera's clock and the phone's
 * GPS speed, and mirrors the camera's recording state with a blinking red dot. Each resume starts
 * a chain of AsyncTasks in which each task's onPostExecute starts the next: GetTimeStamp (first
 * resume only), GetRecordStatus, GetCameraCamid, GetAdasEnable, and finally playLiveStream, which
 * starts the player and may send a record command. TimeThread ticks once a second into
 * mTimeHandler, which adds the elapsed uptime to the camera time fetched once. Status strings
 * arriving through sfHandler are parsed by Reception, which updates the shared static mode and
 * record fields and posts ids to mCameraStatusHandler. The switch button stops playback, toggles
 * the camera id and then replays.
 */
package com.peltenix.camthreehundred.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.peltenix.camthreehundred.R;
import com.peltenix.camthreehundred.act.MainActivity;
import com.peltenix.camthreehundred.base.BaseFragment;
import com.peltenix.camthreehundred.comment.CameraCommand;
import com.peltenix.camthreehundred.mdc.CameraSniffer;
import com.peltenix.camthreehundred.mdc.VideoViewer;
import com.peltenix.camthreehundred.tool.MySensorHelper;
import com.peltenix.camthreehundred.util.Communs;
import com.peltenix.camthreehundred.util.Dbug;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

public class CMDVideoFragment extends BaseFragment {
    static String tag = "CMDVideoFragment";


    /**
     * These ids travel in the Bundle key "msg" set by buildMessage, not in Message.what, so
     * mCameraStatusHandler reads them with getData().getInt("msg").
     */
    private static final int MSG_VIDEO_STOP = 2;
    private static final int MSG_VIDEO_RECORD = 1;
    private static final int MSG_MODE_CHANGE = 3;
    private static final int MSG_MODE_WRONG = 4;

    /**
     * The lane, collision, SAG and ADAS ROI ids are posted by Reception and GetAdasEnable, but
     * their cases in mCameraStatusHandler end without action.
     */
    private static final int MSG_MODE_LDWS_LEFT = 5;
    private static final int MSG_MODE_LDWS_RIGHT = 6;
    private static final int MSG_MODE_FCWS_ALARM = 7;
    private static final int MSG_MODE_SAG_ALARM = 8;
    private static final int MSG_MODE_UPDATE_ADASROI_ON = 9;
    private static final int MSG_MODE_UPDATE_ADASROI_OFF = 10;

    private static final int MSG_MODE_RTSP_PLAYING = 11;
    private boolean mEndReached;


    /**
     * Passed to GetAdasEnable; ADAS_RECORD_CHECK makes it query the record status again after
     * starting the stream, while the one call here passes ADAS_RECORD_NOCHECK.
     */
    private static final int ADAS_RECORD_NOCHECK = 0;
    private static final int ADAS_RECORD_CHECK = 1;

    /**
     * Static, so they are shared by all instances and outlive a recreated fragment; mRecordStatus
     * is set only to "Recording" or "Standby", so while it is still empty IsVideoRecording is
     * false and playLiveStream sends no record command.
     */
    public static String mSensorMode = "";
    public static String mUIMode = "";
    public static String mRecordStatus = "";
    /**
     * Guards createPlayer and releasePlayer so that repeated play or stop calls act once;
     * TimeThread also reads it from its own thread.
     */
    private boolean mPlaying = false;
    private VideoViewer mVideoView;
    /**
     * Built once when the fragment is constructed, from whatever IP CameraCommand reports at that
     * moment.
     */
    private String mMediaUrl = "rtsp://" + CameraCommand.getCameraIp() + "/liveRTSP/av4";
    private TimeThread timestampthread;

    int light = 0;
    int videoWidth = 640;
    int videoHeight = 640;
    int currentSizePosition = 0;
    int frameRate = 30;
    int currentDefinition = -1;

    boolean isCmdSend = false;
    boolean isVGA = true;
    boolean isRTSVoiceOpen = false;
    boolean onShowing;
    boolean sholdCheckSet;
    /**
     * mCameraTime and mCameraUptimeMills are set together by GetTimeStamp, so the current camera
     * time is that time plus the uptime elapsed since; mCameraId holds 0 or 1 and decides which
     * switch command CameraIdSwitch sends.
     */
    private static Date mCameraTime = null;
    private static long mCameraUptimeMills = 0;
    private static int mCameraId = 0;
    /**
     * True only from onCreate until the first onResume, so GetTimeStamp and GetRecordStatus head
     * the chain once per creation and later resumes start from GetCameraCamid.
     */
    private boolean mViewEntry=false;

    /**
     * ad_h, ad_y1 and ad_y2 are parsed from the ADAS reply in GetAdasEnable.
     */
    private int ad_h;
    private int ad_roiy1;
    private int ad_roiy2;
    private int ad_y1;
    private int ad_y2;

    private FrameLayout mSurfaceFrame;


    /**
     * Estimates the camera clock without asking the camera again. Example: if the camera reported
     * 12:00:00 when uptime was 50000 ms, a tick at uptime 53500 ms adds 3500 ms and shows
     * 12:00:03, as the format drops milliseconds.
     */
    private Handler mTimeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            long uptimeMills = SystemClock.uptimeMillis();
            // Only TimeThread posts here, and only once mCameraTime is set, so mCameraTime is not
            // null when this runs.
            long diffMills = uptimeMills - mCameraUptimeMills;
            Date date = new Date(mCameraTime.getTime() + diffMills);
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.CHINA);
            String sdate = formatter.format(date);
            curdate.setText(sdate);
            super.handleMessage(msg);
        }
    };



    /**
     * curdate shows the estimated camera clock and text_video_speed the GPS speed in whole km/h.
     */
    private TextView curdate,text_video_speed;
	ImageView image_video_change;


    /**
     * Checks each message twice, independently: the Bundle "msg" id selects a case, and arg1 is
     * compared with VideoViewer.MSG_LAYOUT, because VideoViewer is given this handler in
     * onCreateView. A message without a "msg" entry reads 0 and falls to default.
     */
    public Handler mCameraStatusHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            String title = null;
            String content = null;
            int msgid = msg.getData().getInt("msg");
            switch (msgid) {
                // Clearing isOnRecordingAni lets the pending aniHandel tick hide the dot and end
                // its chain.
                case MSG_VIDEO_STOP:
                    if (Communs.VIDEO_RECORD) {
                        Communs.VIDEO_RECORD = false;
                    }
                if (isOnRecordingAni)  isOnRecordingAni = false;
                    break;
                // The animation starts only when none is running, since a second chain of delayed
                // ticks would toggle the dot twice per period and spoil the blink.
                case MSG_VIDEO_RECORD:
                    if (!Communs.VIDEO_RECORD) {
                        Communs.VIDEO_RECORD = true;
                    }
                    if (!isOnRecordingAni) setartRecordAnimation();
                    break;
                case MSG_MODE_CHANGE:
                // Both ids show the same dialog: MSG_MODE_WRONG explains the required video mode,
                // MSG_MODE_CHANGE uses the waiting text.
                case MSG_MODE_WRONG:
                    title = "Mode Error!";
                    if(msgid==MSG_MODE_WRONG)
                    content = getString(R.string.videomode);
                    else
                        content = getString(R.string.waitmode);
                    AlertDialog mAlertDialog = new AlertDialog.Builder(getActivity()).create();
                    mAlertDialog.setTitle(title);
                    mAlertDialog.setMessage(content);
                    mAlertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                        }
                    });

                    mAlertDialog.show();

                    break;
                case MSG_MODE_LDWS_LEFT:
                    break;

                case MSG_MODE_LDWS_RIGHT:


                    break;

                case MSG_MODE_FCWS_ALARM:
                    break;

                case MSG_MODE_SAG_ALARM:
                    break;
                case MSG_MODE_UPDATE_ADASROI_ON:

                case MSG_MODE_UPDATE_ADASROI_OFF:
                    break;
              
                default:
                    break;
            }
            // Resizes the frame to the player's layout plus 300 pixels of height, for example
            // layoutH 640 gives a 940-pixel frame.
            if(msg.arg1== VideoViewer.MSG_LAYOUT){
                ViewGroup.LayoutParams lp = mSurfaceFrame.getLayoutParams();
                lp.width = mVideoView.layoutW;
                lp.height = mVideoView.layoutH+300;
                mSurfaceFrame.setLayoutParams(lp);
                mSurfaceFrame.invalidate();

            }
            super.handleMessage(msg);
        }
    };
   
    /**
     * Registers sfHandler with HomeFragment at construction, before any view exists, so status
     * strings can reach Reception while the view is still absent.
     */
    public CMDVideoFragment() {
        Dbug.i(tag, "CMDVideoFragment()");

        HomeFragment.setMenuHandler(sfHandler);
    }

    /**
     * Obtained in onAttach and used by onCreateView, the listeners and onDestroy, which checks it
     * for null first.
     */
    private LocationManager locationManager;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
       
		locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Dbug.e(tag, "--onCreate--");
        mViewEntry=true;
        // TimeThread runs from onCreate until onDestroy calls stopPlay, so it keeps ticking
        // through pause and resume.
        timestampthread = new TimeThread();
        timestampthread.start();
    }

    @Override
    public void onStart() {
        // Portrait is requested on every start; onStop requests it again if the orientation
        // changed meanwhile.
        super.onStart();
        Dbug.e(tag, "--onStart--");
        ((MainActivity) getActivity()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Dbug.e(tag, "--onCreateView--");
        View view = inflater.inflate(R.layout.fragment_cmdvideo, container, false);
        mVideoView = view.findViewById(R.id.player_surface);

        mSurfaceFrame = view.findViewById(R.id.player_surface_frame);
        // VideoViewer posts its layout messages to this handler, which resizes mSurfaceFrame.
        mVideoView.setHandler(mCameraStatusHandler);
        curdate = view.findViewById(R.id.curdate);
        text_video_speed = view.findViewById(R.id.text_video_speed);
        img_red_dot = view.findViewById(R.id.img_red_dot);
		
		image_video_change=view.findViewById(R.id.image_video_change);

		// The camera switch button appears only when Communs.CAMERA_TYPE is 5.
		if(Communs.CAMERA_TYPE==5){
			image_video_change.setVisibility(View.VISIBLE);
		}else {
			image_video_change.setVisibility(View.GONE);
		}
		image_video_change.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Stopping first clears mPlaying, so the play(300) at the end of CameraIdSwitch
				// builds a new player for the other camera instead of being skipped.
				stop(); 
				new CameraIdSwitch().execute(new URL[0]);	
				
			}
		});

        // GPS is set up only if the GPS provider is enabled when the view is created; updates are
        // requested every 1000 ms or 1 m. Any exception, such as a SecurityException when no
        // location permission is granted, is printed and the view is still returned.
        if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            String provider = locationManager.getBestProvider(getLocationCriteria(), true);
            try {
                if (ActivityCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.checkSelfPermission(getActivity(),
                                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                }
                Location location = locationManager.getLastKnownLocation(provider);
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 1, locationListener);
                locationManager.addGpsStatusListener(gpsStatusListener);
            }catch(Exception ex){
                ex.printStackTrace();
            }
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.e("CMDonResume","onResume");
        isOnRecordingAni=false;
        // Starts the request chain, which ends in playLiveStream; on later resumes only the camera
        // id, ADAS and playback steps run.
        if(mViewEntry)new GetTimeStamp().execute(new URL[0]);
        else new GetCameraCamid().execute(new URL[0]);
        mViewEntry=false;
        onShowing = true;
    }

    public void changeScreen() {
        if (mVideoView != null) {
            if (Communs.FULLSCREEN) {
                if(Communs.CAMERA_TYPE==5){
                    mVideoView.setSize(Communs.SCREEN_WIDTH, 440);
                }else{
                    mVideoView.setSize(Communs.SCREEN_HEIGHT, Communs.SCREEN_WIDTH);
                }
            } else {
				if(Communs.CAMERA_TYPE==5){
					mVideoView.setSize(640, 640);
				}else{
					mVideoView.setSize(1280, 898);
				}
            }
        }
    }

    @Override
    public void onPause() {

        // Playback is released and pending blink ticks are dropped; setting "Standby" makes the
        // next playLiveStream send the record command again unless a status update changes it
        // first.
        stop();
        super.onPause();
        Log.e("CMDvideo", "onPause");
        mRecordStatus = "Standby";
      aniHandel.removeCallbacksAndMessages(null);
    }

    /**
     * Releases the player only while playing, so a second call does nothing.
     */
    private void stop() {

        Log.e("stop","stop");
        if (mPlaying) {
            mPlaying = false;

            mVideoView.releasePlayer();

        }
    }

    @Override
    public void onStop() {
        super.onStop();
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null && activity.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        Dbug.e(tag, "--onStop--");
    }

    /**
     * Schedules player creation after delay ms on a Handler of the calling thread's looper.
     * getActivity is checked only when scheduling, while mPlaying is checked when the runnable
     * runs, so several pending calls create one player.
     */
    public void play(int delay) {

        if (getActivity() != null) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!mPlaying) {
                        mPlaying = true;

                        mVideoView.createPlayer(mMediaUrl, true, 600);
                        mEndReached = false;
                    }
                }
            }, delay);
        }
    }


    /**
     * True for the six mode strings listed; GetRecordStatus shows the wrong-mode dialog when this
     * is false, as it is for the "NotVideomode" value set by Reception.
     */
    public boolean IsCameraInPreviewMode() {
        return mSensorMode.equals("Videomode") || mSensorMode.equals("VIDEO") || mSensorMode.equals("Capturemode") || mSensorMode.equals("CAMERA") || mSensorMode.equals("BURST") || mSensorMode.equals("TIMELAPSE");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
		// Also ends TimeThread's loop; the thread exits after its current one-second sleep and may
		// post one last tick.
		Communs.ISPORTIONT=true;
        Dbug.e(tag, "--onDestroy--");
        MySensorHelper mySensorHelper = new MySensorHelper(getActivity());
        mySensorHelper.disable();
        timestampthread.stopPlay();
        // From API 31 the GpsStatus calls throw, as the add in onCreateView does (caught there).
        if(locationManager!=null)
            try {
                // Only the GPS status listener is removed here.
                locationManager.removeGpsStatusListener(gpsStatusListener);  // 移除监听器
            } catch (UnsupportedOperationException e) {
                Dbug.e(tag, e.toString());
            }

    }

    /**
     * Puts msgid into a Bundle under "msg"; the message comes from obtainMessage so its target is
     * already mCameraStatusHandler, but the caller must still send it.
     */
    private Message buildMessage(int msgid){
        Message msg = mCameraStatusHandler.obtainMessage();
        Bundle data = new Bundle();
        data.putInt("msg", msgid);
        msg.setData(data);
        return msg;
    }

    /**
     * Last step of the resume chain. Example: if the camera reported "NO", GetRecordStatus left
     * mRecordStatus at "Standby", so the record URL is sent; either way the status becomes
     * "Recording" and MSG_VIDEO_RECORD starts the red dot.
     */
    private void playLiveStream(){
        play(100);
        if (mRecordStatus.equals("Standby")) {
            URL url = CameraCommand.commandCameraRecordUrl();
            new CameraSettingsSendRequest().execute(url);
        }
        mRecordStatus = "Recording";
        mCameraStatusHandler.sendMessage  ( buildMessage(MSG_VIDEO_RECORD));
    }
    /**
     * Only satellite status events do work: without fine location permission the callback returns,
     * otherwise it walks the satellite list, and any exception is swallowed.
     */
    GpsStatus.Listener gpsStatusListener = new GpsStatus.Listener() {
        @Override
        public void onGpsStatusChanged(int event) {
            switch (event) {

                case GpsStatus.GPS_EVENT_SATELLITE_STATUS://周期的报告卫星状态
                    try {
                        if (ActivityCompat.checkSelfPermission(getContext(),
                                Manifest.permission.ACCESS_FINE_LOCATION)
                                != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }

                        GpsStatus gpsStatus = locationManager.getGpsStatus(null);
                        //获取卫星颗数的默认最大值
                        int maxSatellites = gpsStatus.getMaxSatellites();
                        Iterator<GpsSatellite> iters = gpsStatus.getSatellites().iterator();
                        int count = 0;
                        // The bound stops the walk after at most maxSatellites + 1 satellites even
                        // if the iterator yields more.
                        while (iters.hasNext() && count <= maxSatellites) {
                            GpsSatellite gpsSatellite = iters.next();

                            count++;
                        }
                    }catch(Exception e){}
                    break ;

                case GpsStatus.GPS_EVENT_FIRST_FIX:
                    break ;

                case GpsStatus.GPS_EVENT_STARTED: //定位启动
                    break ;

                case GpsStatus.GPS_EVENT_STOPPED://定位结束
                    break ;
            }
        }
    };
    /**
     * Status changes are only logged; enabling or disabling a provider reads that provider's last
     * known location, and each new location updates the speed text.
     */
    private  LocationListener locationListener =  new LocationListener(  )  {
        public void onStatusChanged (String provider,  int status, Bundle extras)  {
             //GPS状态变化时的回调

            switch  (status)  {
                case  LocationProvider.AVAILABLE:
                    Log.e( "GPS" , "当前GPS状态为可见状态" );
                    break ;
                case  LocationProvider.OUT_OF_SERVICE:
                    Log.e( "GPS" , "当前GPS状态为服务区外状态" );
                    break ;
                case  LocationProvider.TEMPORARILY_UNAVAILABLE:
                    Log.e( "GPS" , "当前GPS状态为暂停服务状态" );
                    break ;
            }
        }
         //方法，Provider被enable时触发此函数，比如GPS被打开
        public void onProviderEnabled(String provider) {
            // getLastKnownLocation may return null, and the NullPointerException that
            // updateSpeedByLocation then throws is caught here.
            try {
                if (ActivityCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED &&
						ActivityCompat.checkSelfPermission(getActivity(),
                                Manifest.permission.ACCESS_COARSE_LOCATION)
                                != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                Location location;
                location = locationManager.getLastKnownLocation(provider);
                updateSpeedByLocation(location);
            }catch (Exception e){}
        }
         //方法，Provider被disable时触发此函数，比如GPS被关闭
        public void onProviderDisabled(String provider) {
            try {
                if (ActivityCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED &&
						ActivityCompat.checkSelfPermission(getActivity(),
                                Manifest.permission.ACCESS_COARSE_LOCATION)
                                != PackageManager.PERMISSION_GRANTED) {
                    return;
                }

                Location location;
                location = locationManager.getLastKnownLocation(provider);
                updateSpeedByLocation(location);
            }catch (Exception e){e.printStackTrace();}
        }
         //方法，Location改变时触发此函数

        public void onLocationChanged(Location location) {
            // Called by the framework with a delivered fix, so no catch is used here.
            updateSpeedByLocation(location);
        }
    };

    /**
     * Used with getBestProvider in onCreateView, although updates are requested from GPS_PROVIDER
     * directly.
     */
    private Criteria getLocationCriteria() {
        Criteria criteria = new Criteria();// 创建一个Criteria对象
        criteria.setAccuracy(Criteria.ACCURACY_FINE);// 设置精确精度
        criteria.setSpeedRequired(true);// 设置需要获取速度
        criteria.setCostAllowed(false);// 设置不允许产生资费
        criteria.setBearingRequired(false);// 设置不需要获取方位
        criteria.setAltitudeRequired(false);// 设置不需要获取海拔方向
        criteria.setPowerRequirement(Criteria.POWER_LOW);// 设置低功耗
        return criteria;
    }
    /**
     * Converts m/s to km/h and truncates: 13.9 m/s times 3.6 is 50.04, shown as "50"; a fix
     * without speed shows 0.
     */
    private void updateSpeedByLocation(Location location) {
        // m/s 转换为 km/h
        double speed=location.getSpeed()*3.6;
        int p1=(int)speed;
        text_video_speed.setText(p1+"");
    }
    /**
     * Sends the record command from playLiveStream, adding nothing to CameraCommand.SendRequest.
     */
    private class CameraSettingsSendRequest extends CameraCommand.SendRequest {
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }
    }


    /**
     * Sets the flag before the first tick so aniHandel keeps rescheduling; the first toggle
     * happens 500 ms later.
     */
    void setartRecordAnimation(){
        isOnRecordingAni=true;
        img_red_dot.setVisibility(View.VISIBLE);
        aniHandel.sendEmptyMessageDelayed(100, 500L);
    }
    /**
     * Read by aniHandel on each tick; cleared by MSG_VIDEO_STOP and by onResume, so the next
     * MSG_VIDEO_RECORD starts a fresh chain.
     */
    boolean isOnRecordingAni=false;
    private ImageView img_red_dot;
    /**
     * While the flag is set each tick flips the dot and schedules the next in 500 ms, a one-second
     * blink; once it is cleared the next tick hides the dot and schedules nothing.
     */
    Handler aniHandel = new Handler() {
        @Override
        public void handleMessage(Message msg) {
           if(isOnRecordingAni)
           {

               if (img_red_dot.getVisibility() == View.GONE) img_red_dot.setVisibility(View.VISIBLE);
               else img_red_dot.setVisibility(View.GONE);
               aniHandel.sendEmptyMessageDelayed(100, 500L);
           }
           else img_red_dot.setVisibility(View.GONE);

        }
    };
    // 处理信息
    private Handler sfHandler = new Handler() {
        // Expects msg.obj to be the status String sent by HomeFragment and passes it to Reception.
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            String rec = (String) msg.obj;

            Reception(rec);
        }
    };
    /**
     * Any text other than "Recording" counts as standby, for example "Standby", "NO" or an empty
     * string.
     */
    public void UpdateVideoButtonStatus(String str) {
        int msgID = MSG_VIDEO_STOP;
        if (str.equals("Recording")) {
            mRecordStatus = "Recording";
            msgID = MSG_VIDEO_RECORD;
        } else {
            mRecordStatus = "Standby";
            msgID = MSG_VIDEO_STOP;
        }
        mCameraStatusHandler.sendMessage(buildMessage(msgID));
    }
    /**
     * Each CameraSniffer getter returns null when its field is missing from str, and that part is
     * then skipped.
     */
    public void Reception(String str) {
        // Get UI Mode
        String strMode = CameraSniffer.GetUIMode(str);
        if (strMode != null) {
            // Acts only when the mode differs from the last one seen, so a repeated report does
            // not stop playback or reopen the dialog. "CAMERA" must match exactly, while BURST,
            // TIMELAPSE and VIDEO match in any case.
            if (!strMode.equals(mUIMode)) {
                if (strMode.equals("CAMERA") || strMode.equalsIgnoreCase("BURST") || strMode.equalsIgnoreCase("TIMELAPSE") || strMode.equalsIgnoreCase("VIDEO") ) {
                    mSensorMode = "Videomode";
                    Log.i("RESET", "=MODE Changed " + strMode);
                } else {
                    // Any other mode stops playback and shows the waiting dialog.
                    mSensorMode = "NotVideomode";
                    stop();
                    mCameraStatusHandler.sendMessage(buildMessage(MSG_MODE_CHANGE));
                }
                mUIMode = strMode;
            }
        }

        // Get Record status
        String recording = CameraSniffer.GetRecording(str);
		// Both fields are handled the same way: "YES" or "1" means recording, "NO" or "0" standby,
		// other values are ignored. A message is posted only when the state differs from
		// mRecordStatus, so repeated reports cause no repeated UI changes.
		String recordStatus = CameraSniffer.getRecordStatu(str);
        if (recording != null) {
            Log.i("STREAM", "===Get Record status0 " + recording + " Recording " + mRecordStatus);
            if (recording.equals("YES")||recording.equals("1")) {
                if (!IsVideoRecording())
                    UpdateVideoButtonStatus("Recording");
            } else if (recording.equals("NO")||recording.equals("0")) {
                if (IsVideoRecording())
                    UpdateVideoButtonStatus("Standby");
            }
        }
		
		if (recordStatus != null) {
            Log.i("STREAM", "===Get Record status1 " + recordStatus + " Recording " + mRecordStatus);
            if (recordStatus.equals("YES")||recordStatus.equals("1")) {
                if (!IsVideoRecording())
                    UpdateVideoButtonStatus("Recording");
            } else if (recordStatus.equals("NO")||recordStatus.equals("0")) {
                if (IsVideoRecording())
                    UpdateVideoButtonStatus("Standby");
            }
        }

        // Get IP Address
        String strIp = CameraSniffer.GetIpAddr(str);
        // The IP is only logged.
        if (strIp != null) {
            Log.i("StreamPlayFragment", "===Get device IP Address " + strIp);
        }

        // Get LDWS event
        String ldwsState = CameraSniffer.GetLdwsState(str);
        // Only "LEFT" and "RIGHT" post a message; other values are ignored.
        if (ldwsState != null) {
            if (ldwsState.equals("LEFT")) {
                mCameraStatusHandler.sendMessage(buildMessage(MSG_MODE_LDWS_LEFT));
            } else if (ldwsState.equals("RIGHT")) {
                mCameraStatusHandler.sendMessage(buildMessage(MSG_MODE_LDWS_RIGHT));
            }
        }

        // Get FCWS event
        String fcwsState = CameraSniffer.GetFcwsState(str);
        // Only "ALARM" posts a message for both FCWS and SAG.
        if (fcwsState != null) {
            if (fcwsState.equals("ALARM")) {
                mCameraStatusHandler.sendMessage(buildMessage(MSG_MODE_FCWS_ALARM));
            }
        }

        // Get SAG event
        String sagState = CameraSniffer.GetSagState(str);
        if (sagState != null) {
            if (sagState.equals("ALARM")) {
                mCameraStatusHandler.sendMessage(buildMessage(MSG_MODE_SAG_ALARM));
            }
        }
       
    }
    public boolean IsVideoRecording() {
        return mRecordStatus.equals("Recording");
    }
    /**
     * Sleeps one second per loop and posts a tick to mTimeHandler once the camera time is known.
     */
    private class TimeThread extends Thread {
        BufferedWriter bw;

        boolean timerPlaying = true;
        int dialogcnt = 0;
        FileWriter fw = null;

        public void run() {

            while (timerPlaying) {
                if (!mPlaying)
                {
                    if(dialogcnt>5)
                    {

                        dialogcnt=0;
                    }
                }
                dialogcnt=dialogcnt+1;
                try {
                    Thread.sleep(1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Ticks are skipped until GetTimeStamp has stored a camera time, so mTimeHandler
                // never reads a null date.
                if (mCameraTime == null) continue;
                mTimeHandler.sendMessage(mTimeHandler.obtainMessage());
            }
        }

        public void stopPlay() {
            timerPlaying = false;
        }
    }
    /**
     * Waits 100 ms in the background, then reads each time field by splitting on "key=" and
     * keeping the text up to the line separator. The values are zero-padded and parsed back into a
     * Date, for example hour=7 and minute=5 become "07:05".
     */
    private class GetTimeStamp extends AsyncTask<URL, Integer, String> {
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected String doInBackground(URL... urls) {
            URL url = CameraCommand.commandTimeStampUrl();
            if (url != null) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return CameraCommand.sendRequest(url);
            }
            return null;
        }

        protected void onPostExecute(String response) {
            if (response != null && response.contains("OK")) {
                // Indexing [1] assumes each key appears in an "OK" response.
                String afterKey = response.split("Camera.Preview.MJPEG.TimeStamp.year=")[1];
                String value = afterKey.split(System.getProperty("line.separator"))[0];
                int year = Integer.valueOf(value);
                afterKey = response.split("Camera.Preview.MJPEG.TimeStamp.month=")[1];
                value = afterKey.split(System.getProperty("line.separator"))[0];
                int month = Integer.valueOf(value);
                afterKey = response.split("Camera.Preview.MJPEG.TimeStamp.day=")[1];
                value = afterKey.split(System.getProperty("line.separator"))[0];
                int day = Integer.valueOf(value);
                afterKey = response.split("Camera.Preview.MJPEG.TimeStamp.hour=")[1];
                value = afterKey.split(System.getProperty("line.separator"))[0];
                int hour = Integer.valueOf(value);
                afterKey = response.split("Camera.Preview.MJPEG.TimeStamp.minute=")[1];
                value = afterKey.split(System.getProperty("line.separator"))[0];
                int min = Integer.valueOf(value);
                afterKey = response.split("Camera.Preview.MJPEG.TimeStamp.second=")[1];
                value = afterKey.split(System.getProperty("line.separator"))[0];
                int sec = Integer.valueOf(value);

                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                String timeText = String.format("%04d-%02d-%02d %02d:%02d:%02d", year, month, day, hour, min, sec);

                try {
                    mCameraTime = formatter.parse(timeText);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // The uptime is taken right after parsing so that elapsed uptime is measured from
                // when the camera time was read.
                mCameraUptimeMills = SystemClock.uptimeMillis();
            }

            super.onPostExecute(response);
            // The chain goes on even when the response is null or not "OK".
            new GetRecordStatus().execute(new URL[0]);
        }
    }
    /**
     * Reads the record state and sensor mode, shows the wrong-mode dialog if the mode is not a
     * preview mode, and then starts GetCameraCamid if still attached.
     */
    private class GetRecordStatus extends AsyncTask<URL, Integer, String> {
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected String doInBackground(URL... urls) {
            URL url = CameraCommand.commandCameraStautsUrl();
            if (url != null) {
                return CameraCommand.sendRequest(url);
            }
            return null;
        }

        protected void onPostExecute(String response) {
            Activity a = getActivity();
            if (response != null && response.contains("OK")) {
                String afterKey = response.split("Camera.Preview.MJPEG.status.record=")[1];
                String recordLines[] = afterKey.split(System.getProperty("line.separator"));
                // The text after "record=" up to the line end is passed on; "Recording" sets
                // recording, any other value standby.
                UpdateVideoButtonStatus(recordLines[0]);

                mSensorMode = response.split("Camera.Preview.MJPEG.status.mode=")[1]
                        .split(System.getProperty("line.separator"))[0];
                // Setting mUIMode to "VIDEO" means a later VIDEO report from Reception is not seen
                // as a mode change.
                if (mSensorMode.equals("Videomode")) mUIMode = "VIDEO";
                if (!IsCameraInPreviewMode()) {
                    mCameraStatusHandler.sendMessage(buildMessage(MSG_MODE_WRONG));
                }


            }

            if (a != null) {
                new GetCameraCamid().execute(new URL[0]);
            }
            super.onPostExecute(response);

        }
    }
    /**
     * Sleeps 500 ms in onPreExecute, on the UI thread, before the request. Id 1 sends the front
     * command and id 0 the rear command; any other id sends nothing and returns null, which shows
     * the fail toast.
     */
    private class CameraIdSwitch extends AsyncTask<URL, Integer, String> {
        protected void onPreExecute() {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            super.onPreExecute();
        }

        protected String doInBackground(URL... urls) {
            URL url = null;
            if (mCameraId == 1) {
                url = CameraCommand.commandCameraSwitchtoFrontUrl();
            } else if (mCameraId == 0) {
                url = CameraCommand.commandCameraSwitchtoRearUrl();
            }
            if (url != null) {
                return CameraCommand.sendRequest(url);
            }
            return null;
        }

        protected void onPostExecute(String response) {
            Activity a = getActivity();
            // substring(0, 3) needs a response of at least three characters; any reply not
            // starting with the rejection code toggles the id between 0 and 1.
            if (response != null) {
                String token = response.substring(0, 3);
                // "709" means the switch was rejected, so the camera id stays
                if (!token.equals("709")) {
                    if (mCameraId == 1) {
                        mCameraId = 0;
                    } else if (mCameraId == 0) {
                        mCameraId = 1;
                    }
                }
            } else
                Toast.makeText(a, R.string.fail, Toast.LENGTH_SHORT).show();

            // Playback restarts after 300 ms whether the switch succeeded or failed.
            play(300);


            super.onPostExecute(response);

        }
    }
    /**
     * Sets mCameraId from the camera: a reply starting with "703" gives 0, an "OK" reply gives 1
     * only for "rear" and 0 otherwise. Any other reply leaves mCameraId unchanged.
     */
    private class GetCameraCamid extends AsyncTask<URL, Integer, String> {
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected String doInBackground(URL... urls) {
            URL url = CameraCommand.commandCameraGetcamidUrl();
            if (url != null) {
                return CameraCommand.sendRequest(url);
            }
            return null;
        }

        protected void onPostExecute(String response) {
            final Activity a = getActivity();
            if (response != null) {
                String token = response.substring(0, 3);
                if (token.equals("703")) {
                    mCameraId = 0;
                } else if (response.contains("OK")) {
                    // Everything after the key is kept, so the value must be exactly "front\n" or
                    // "rear\n": "...Camid=rear\n" gives 1, but "...Camid=rear\nX=1\n" gives 0.
                    String str = response.split("Camera.Preview.Source.1.Camid=")[1];
                    if (a != null) {
                        if (str != null) {
                            if (str.equals("front\n")) {
                                mCameraId = 0;

                            } else if (str.equals("rear\n")) {
                                mCameraId = 1;
                            } else {
                                mCameraId = 0;
                            }
                        } else mCameraId = 0;

                    } else mCameraId = 0;

                }
            }
            // The 100 ms pause runs on the UI thread before GetAdasEnable starts.
            if (a != null) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                new GetAdasEnable().execute(ADAS_RECORD_NOCHECK);
            }

            super.onPostExecute(response);
        }
    }
    /**
     * recCheck is set in doInBackground and read in onPostExecute, which runs after it.
     */
    private class GetAdasEnable extends AsyncTask<Integer, Integer, String> {
        boolean recCheck = false;

        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected String doInBackground(Integer... params) {
            if (params[0] == ADAS_RECORD_CHECK) {
                recCheck = true;
            }
            URL url = CameraCommand.commandAdasEnableUrl();
            if (url != null) {
                return CameraCommand.sendRequest(url);
            }
            return null;
        }

        protected void onPostExecute(String result) {
            Activity acty = getActivity();

            // With "Enable=1", Height, Yone and Ytwo are parsed and the ROI-on message is posted;
            // otherwise the ROI-off message is posted.
            if (result != null && result.contains("Enable=1")) {
                String strArray[] = result.split("Height=");
                // contains is checked first, so strArray[1] is read only when the split produced a
                // second element.
                if (result.contains("Height=") && strArray[1] != null) {
                    String buff[] = strArray[1].split("\n");
                    ad_h = Integer.parseInt(buff[0]);
                    Log.d("ad_h", "ad_h=" + ad_h);

                    // Yone and Ytwo are assumed present once Height is.
                    buff = result.split("Yone=")[1].split("\n");
                    ad_y1 = Integer.valueOf(buff[0]);
                    Log.d("ad_y1", "ad_y1=" + ad_y1);

                    buff = result.split("Ytwo=")[1].split("\n");
                    ad_y2 = Integer.valueOf(buff[0]);
                    Log.d("ad_y2", "ad_y2=" + ad_y2);

                    mCameraStatusHandler.sendMessage(buildMessage(MSG_MODE_UPDATE_ADASROI_ON));

                } else {
                    mCameraStatusHandler.sendMessage(buildMessage(MSG_MODE_UPDATE_ADASROI_OFF));
                }
            } else {
                // When the ADAS reply is missing or disabled, ROI-off is posted only while
                // attached.
                if (acty != null)
                mCameraStatusHandler.sendMessage(buildMessage(MSG_MODE_UPDATE_ADASROI_OFF));
            }
            // Playback starts whatever the ADAS result, ending the chain begun in onResume.
            playLiveStream();
            super.onPostExecute(result);
            // Only with ADAS_RECORD_CHECK is the record status read again.
            if (recCheck) {
                new GetRecordStatus().execute(new URL[0]);
            }
        }
    }

}
