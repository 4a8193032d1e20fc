/*
 * Drives the home screen that connects the phone to a camera and then hosts the camera's live
 * video, map and playback list as child fragments. A CameraSniffer is started once by the
 * WifiManager constructor and kept in a static field; it reports camera messages through MyPeeker
 * to Reception, which records the camera IP and passes the text on to a static menu handler. A tap
 * on the connect view takes one of two paths: the station path, which uses the saved camera type,
 * or GetFrimwareVersion, whose result reaches didConnectDev through the handler's MSG_OPEN_WIFI
 * case. wifiOffClick and didDeconnectDev return the screen to its disconnected look. Playback is
 * entered and left with the EnterPlaybackMode and ExitPlaybackMode tasks. These are coordinated by
 * playBackStatue, isOnCMDPlayer and the shared Communs.mFilelistId, where 0 and 1 pick a list and
 * 3 is the value written outside playback.
 */
package com.peltenix.camthreehundred.fragment;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.alertview.AlertView;
import com.bigkoo.alertview.OnItemClickListener;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.peltenix.camthreehundred.R;
import com.peltenix.camthreehundred.act.HotSportActivity;
import com.peltenix.camthreehundred.act.MainActivity;
import com.peltenix.camthreehundred.act.NothingFragment;
import com.peltenix.camthreehundred.base.BaseAct;
import com.peltenix.camthreehundred.base.BaseFragment;
import com.peltenix.camthreehundred.comment.CameraCommand;
import com.peltenix.camthreehundred.comment.CameraUIConfig;
import com.peltenix.camthreehundred.mdc.CameraPeeker;
import com.peltenix.camthreehundred.mdc.CameraSniffer;
import com.peltenix.camthreehundred.tool.WifiHelper;
import com.peltenix.camthreehundred.util.Communs;
import com.peltenix.camthreehundred.util.Dbug;
import com.peltenix.camthreehundred.util.LocationUtils;
import com.peltenix.camthreehundred.util.PreferencesHelper;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.PermissionListener;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.List;

public class HomeFragment extends BaseFragment {
    private static final String TAG = HomeFragment.class.getSimpleName();
    /**
     * Tag passed to Dbug; TAG above is used for the Log call in the map preload.
     */
    static String tag = "HomeFragment";
    /**
     * Child fragments are kept so wifiOffClick can remove them; each field is set to null after
     * its removal so later checks see it as gone.
     */
    MapFragments mapFragments;
    CMDVideoFragment cmdVideoFragment;
    PlayBackFileFragmnt playBackFileFragment;
    NoGoogleFragment noGoogleFragment;
    /**
     * What codes for the anonymous handler below; AsyncTask callbacks and other methods post these
     * to reach its switch.
     */
    private static final int MSG_OPEN_NEW = 0x00;
    private static final int MSG_SHOW_UPDATE = 0x01;
    private static final int MSG_SHOW_PASSWORD = 0x02;
    private static final int MSG_OPEN_FAIL = 0x03;
    private static final int MSG_OPEN_IOEXCEPTION = 0x04;
    private static final int MSG_CANCLE_ING = 0x05;
    private static final int MSG_CANCEL_LOADING = 0x06;
    private static final int MSG_OPEN_WIFI = 0x07;



    View viewBg;
    private View tabarView;
    RelativeLayout relativeLayout_view;
    private RelativeLayout recycle_back;
    private RelativeLayout recycle_backr;
    private RelativeLayout type_bg;
    RelativeLayout v_go_play;
    ImageButton ib_photo;
    View v_play_bg;
    /**
     * Toggled by image_enlarge: true while the map area has been stretched by screenMap(0).
     */
    boolean fullScreen = false;
    boolean click_check_version = true;
    /**
     * Set by a list button when it asks to enter playback; type_bg only starts ExitPlaybackMode
     * while this is true.
     */
    private boolean playBackStatue = false;
    /**
     * True while the live video fragment is in place; EnterPlaybackMode clears it on an OK reply,
     * and exiting, wifiOffClick and didDeconnectDev set it back.
     */
    boolean isOnCMDPlayer = true;


    RelativeLayout relative_rear;
    /**
     * Written as 1 by didConnectDev and 0 by didDeconnectDev.
     */
    int viewShowType = 0;//0-main;1-cmdplayer;

    /**
     * Player height in pixels, computed once in onCreateView and reused by screenChange and
     * screenMap to restore the normal layout.
     */
    int viewHeight = 0;
    int displayWidth = 0;
    AlertDialog dialog;
    AlertDialog dialog_station;
    /**
     * Static, so one sniffer serves every instance of this fragment; only the first WifiManager
     * constructor call creates and starts it.
     */
    private static CameraSniffer sniffer = null;
    /**
     * Set from outside through setMenuHandler; Reception drops reports while it is null.
     */
    private static Handler menuHandler = null;
    WifiHelper wifiHelper;
    /**
     * Reset to false in onResume and didDeconnectDev.
     */
    boolean hadShowSOS = false;
    /**
     * Field initializers run before the constructor body, so this value is already set when the
     * constructor passes it to CameraUIConfig.setUItype.
     */
    String camType = "CARDV";

    ImageView image_enlarge;
    View v_left;

    public ImageView wifi_off;

    /**
     * Holds the text field of the most recent password alert; the confirm click reads the password
     * from it.
     */
    EditText passwordET;
    AlertView alertView;


    /**
     * One spinner reference shared by the map preload, wifiOffClick and setWaitingState;
     * MSG_CANCEL_LOADING dismisses whichever spinner it points to at that moment.
     */
    KProgressHUD hud;
    View v_right;

    /**
     * Returns false until showAlertPassWord has built an alert.
     */
    public boolean alertIsShowing() {
        if (alertView == null) {
            return false;
        } else {
            return alertView.isShowing();
        }
    }


    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Leaves peeker unset and does not touch the sniffer; only the WifiManager constructor wires
     * the sniffer to this fragment.
     */
    public HomeFragment() {
        // Required empty public constructor
    }

    public void setTabarView(View tabarView) {
        this.tabarView = tabarView;
    }

    /**
     * Sets the UI type, starts the shared sniffer if needed and points its peeker at this
     * instance.
     */
    public HomeFragment(WifiManager wifiManager) {

        CameraUIConfig.setUItype(camType);

        // Later instances reuse the running sniffer, but the SetPeeker call below replaces its
        // peeker, so reports go to the newest fragment.
        if (sniffer == null) {

            Log.e("sniffer", "sniffer.start()");
            sniffer = new CameraSniffer(wifiManager);
            sniffer.start();
        }
        peeker = new MyPeeker(this);
        sniffer.SetPeeker(peeker);


    }

    /**
     * Returns null until a fragment has been built with the WifiManager constructor.
     */
    public static CameraSniffer GetCameraSniffer() {
        return sniffer;

    }

    /**
     * Binds the views, sizes the player area, wires every button and, on first use, preloads the
     * hidden map.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host must be a BaseAct; a null helper is only logged, though the map preload below
        // calls it.
        wifiHelper = ((BaseAct) getActivity()).getmWifiHelper();
        if (wifiHelper == null) {
            Dbug.i(tag, "wifiHelper = null");
        }
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        viewBg = view.findViewById(R.id.v_bg);
        vConnectWifi = view.findViewById(R.id.v_connect_wifi);
        type_bg = view.findViewById(R.id.type_bg);
        recycle_back = view.findViewById(R.id.recycle_back);
        recycle_backr = view.findViewById(R.id.recycle_backr);
        v_right = view.findViewById(R.id.v_right);
        ib_photo = view.findViewById(R.id.ib_photo);
        v_go_play = view.findViewById(R.id.v_go_play);
        relativeLayout_view = view.findViewById(R.id.relativeLayout_view);
        relative_rear = view.findViewById(R.id.relative_rear);
        image_enlarge = view.findViewById(R.id.image_enlarge);
        tv_palyback = view.findViewById(R.id.tv_palyback);
        // Passes 0 to enlarge when not full screen and 1 to restore, then flips the flag so the
        // next tap does the opposite.
        image_enlarge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (fullScreen) {
                    screenMap(1);
                    fullScreen = false;
                } else {
                    screenMap(0);
                    fullScreen = true;
                }
            }
        });
        v_play_bg = view.findViewById(R.id.v_play_bg);
        // Places the map/list area directly below the player.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) relativeLayout_view.getLayoutParams();
        params.addRule(RelativeLayout.BELOW, R.id.v_play_bg);

        relativeLayout_view.setLayoutParams(params);
        RelativeLayout.LayoutParams playParams = (RelativeLayout.LayoutParams) v_play_bg.getLayoutParams();
        WindowManager wm = (WindowManager) this.getContext().getSystemService(Context.WINDOW_SERVICE);
        displayHeight = wm.getDefaultDisplay().getHeight();
        displayWidth = wm.getDefaultDisplay().getWidth();
        // Uses the shorter side of the display: a 1080x1920 portrait display gives 1080 * 5 / 7 =
        // 771.4, stored as 771, and a 1920x1080 landscape display gives the same 771.
        if (displayHeight > displayWidth) {
            viewHeight = (int) (wm.getDefaultDisplay().getWidth() * 5.0f / 7);
        } else {
            viewHeight = (int) (wm.getDefaultDisplay().getHeight() * 5.0f / 7);
        }
        playParams.height = viewHeight;

        v_play_bg.setLayoutParams(playParams);


        // Leaves playback only after a list button has requested it; isOnCMDPlayer is set before
        // the task runs, so a second tap does not start another exit.
        type_bg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Communs.BUTTON_ENABLE) {
                    if (playBackStatue) {
                        if (!isOnCMDPlayer) {
                            isOnCMDPlayer = true;
                            new ExitPlaybackMode().execute();
                            // Runs right after execute, before the task's onPostExecute, so the
                            // list id is already back at 3 when didConnectDev runs.
                            Communs.mFilelistId = 3;
                        }
                        playBackStatue = false;
                    }
                }
            }
        });

        // Outside playback (id 3) this asks the camera to enter playback with list 0; inside
        // playback it switches to list 0 and refreshes. corner_bg marks the active choice and
        // corner_bg_click the others, as in EnterPlaybackMode.
        recycle_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Communs.BUTTON_ENABLE) {
                    // Any id other than 3 means a playback list is already open.
                    if (Communs.mFilelistId != 3) {
                        Communs.mFilelistId = 0;
                        if (playBackFileFragment != null) {
                            playBackFileFragment.refushData();
                        }
                        recycle_back.setBackgroundResource(R.drawable.corner_bg);
                        recycle_backr.setBackgroundResource(R.drawable.corner_bg_click);
                    } else {
                        playBackStatue = true;
                        if (isOnCMDPlayer) {
                            Communs.mFilelistId = 0;
                            new EnterPlaybackMode().execute();

                        }
                    }
                }
            }
        });
        // Same as recycle_back but for list 1, with the two backgrounds swapped.
        recycle_backr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Communs.BUTTON_ENABLE) {
                    if (Communs.mFilelistId != 3) {
                        Communs.mFilelistId = 1;
                        if (playBackFileFragment != null) {
                            playBackFileFragment.refushData();

                        }
                        recycle_back.setBackgroundResource(R.drawable.corner_bg_click);
                        recycle_backr.setBackgroundResource(R.drawable.corner_bg);
                    } else {

                        playBackStatue = true;
                        if (isOnCMDPlayer) {
                            Communs.mFilelistId = 1;
                            new EnterPlaybackMode().execute();
                        }
                    }
                }
            }
        });
        // Requests both storage permissions under request code 200; when they are granted, the
        // snapshot command is sent, and when the command URL is null nothing is sent.
        ib_photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AndPermission.with(HomeFragment.this)
                        .requestCode(200)
                        .permission(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
                        .callback(new PermissionListener() {
                            @Override
                            public void onSucceed(int requestCode, @NonNull List<String> grantPermissions) {

                                URL config_photo = CameraCommand.commandCameraSnapshotUrl();
                                if (config_photo != null) {
                                    SendPhotoRequest send = new SendPhotoRequest();
                                    send.execute(config_photo);

                                }
                            }

                            @Override
                            public void onFailed(int requestCode, @NonNull List<String> deniedPermissions) {
                                showToastShort(R.string.permission_wifi_failed);
                            }
                        }).start();

            }
        });
        // The host must be a MainActivity; its wifi_off button is shown by didConnectDev and used
        // by wifiOffClick.
        wifi_off = ((MainActivity) getActivity()).wifi_off;
        // The station path is taken only when the station flag is saved and the phone's hotspot is
        // on; otherwise the Wi-Fi path below is used.
        vConnectWifi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (isSatation() && isWifiApOpen(getContext())) {
                    // Connects at once only when the sniffer holds a camera IP that is neither of
                    // the two fixed literals and the saved STATION_IP also maps to a camera IP.
                    if (sniffer.getCameraIp() != null && !sniffer.getCameraIp().equals("192.72.1.1") && Communs.STATION_IP != null && CameraSniffer.getHotspot_CameraIP(Communs.STATION_IP) != null && !sniffer.getCameraIp().equals("0.0.0.0")) {
                        // Clears the saved station flag and time before connecting, so the next
                        // tap is judged afresh.
                        if (isSatation()) {
                            removeStationTime();
                            removeStation();
                        }
                        getCameraType();
                        didConnectDev();
                    } else {
                        // With no saved time, getSatationTime returns now - 120000, so the
                        // difference is at least 120000 ms and the dialog is shown; a time saved
                        // 30000 ms ago gives 30000 < 120000 and the "connecting" toast.
                        if (System.currentTimeMillis() - getSatationTime() < 120000) {
                            Toast.makeText(getContext(), R.string.connecting, Toast.LENGTH_SHORT).show();
                        } else {
                            showStationDialog();
                        }
                    }
                } else {
                    // The Wi-Fi path first reads the camera's firmware (GetFrimwareVersion), which
                    // offers an update or removes the saved camera type and connects. MSG_OPEN_WIFI
                    // then sets CAMERA_TYPE again from the SSID instead of from an old preference.
                    if (Communs.STATION_IP != null && CameraSniffer.getHotspot_CameraIP(Communs.STATION_IP) != null && sniffer.getCameraIp() != null && !sniffer.getCameraIp().equals("192.72.1.1")) {
                        // The station flag can still be set here when the hotspot is off, so it is
                        // cleared before connecting.
                        if (isSatation()) {
                            removeStationTime();
                            removeStation();
                        }
                        getCameraType();
                        didConnectDev();
                    } else {
                        // Taken when no camera IP is known yet.
                        new GetFrimwareVersion().execute();
                    }
                }
            }
        });

        v_left = view.findViewById(R.id.v_left);
        // An empty listener still makes the cover view consume taps, so they do not reach the
        // views behind it.
        viewBg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
        v_go_play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), HotSportActivity.class);
                startActivity(intent);
            }
        });

        // While init_map is false, the hidden map is loaded behind a cancellable spinner. When it
        // has loaded, Wi-Fi is switched on if it was off, the spinner is dismissed through the
        // handler and init_map is set, so the preload runs once.
        Boolean init_map = PreferencesHelper.getSharedPreferences(this.getContext()).getBoolean("init_map", false);
        // Dismissal is cancellable, so the user can close the spinner before the map finishes
        // loading.
        if (!init_map) {
            hud = KProgressHUD.create(getActivity())
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setCancellable(true)
                    .show();
            SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager()
                    .findFragmentById(R.id.hideMapFragment);
            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                        @Override
                        public void onMapLoaded() {
                            Log.d(TAG, "onMapLoaded");
                            if (wifiHelper.isWifiClosed()) {
                                wifiHelper.openWifi();
                            }
                            handler.sendEmptyMessage(MSG_CANCEL_LOADING);
                            PreferencesHelper.putBooleanValue(getContext(), "init_map", true);
                        }
                    });
                }
            });
        }

        return view;
    }


    /**
     * Stores the camera IP parsed from the report on the sniffer when parsing succeeds, then
     * forwards the raw text to the menu handler.
     */
    public void Reception(String cmdReported) {

        String ip = CameraSniffer.getHotspot_CameraIP(cmdReported);
        if (ip != null) {
            sniffer.setCameraIp(ip);
        }
        if (cmdReported != null) {
            if (menuHandler != null) {
                Message msg = menuHandler.obtainMessage();
                msg.obj = cmdReported;
                menuHandler.sendMessage(msg);
            }
        }

    }

    /**
     * Returns the screen to its disconnected look. Buttons are re-enabled first, wifi_off is
     * disabled against repeat taps, a spinner is shown and the device is disconnected.
     */
    public void wifiOffClick() {


        Communs.BUTTON_ENABLE = true;
        wifi_off.setEnabled(false);
        hud = KProgressHUD.create(getActivity())
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .show();

        // The spinner is dismissed after 4000 ms whatever the disconnect does.
        handler.sendEmptyMessageDelayed(MSG_CANCEL_LOADING, 4000);
        ((BaseAct) getActivity()).disconnectDevice();

        // Resets to the out-of-playback id and gives both list buttons the inactive background and
        // type_bg the active one.
        Communs.mFilelistId = 3;
        recycle_back.setBackgroundResource(R.drawable.corner_bg_click);
        recycle_backr.setBackgroundResource(R.drawable.corner_bg_click);
        type_bg.setBackgroundResource(R.drawable.corner_bg);
        // When playback is open, only the flag is reset here and the playback fragments are left
        // in place; the removals below run only from the live view.
        if (!isOnCMDPlayer) {
            isOnCMDPlayer = true;
        } else {
            if (cmdVideoFragment != null) {
                // Each removal is a separate transaction added to the back stack.
                FragmentTransaction transaction = getActivity().getSupportFragmentManager()
                        .beginTransaction();
                transaction.remove(cmdVideoFragment);
                transaction.addToBackStack(null);
                transaction.commit();
                cmdVideoFragment = null;
            }
            if (mapFragments != null) {
                FragmentTransaction transaction = getActivity().getSupportFragmentManager()
                        .beginTransaction();
                transaction.remove(mapFragments);
                transaction.addToBackStack(null);
                transaction.commit();
                mapFragments = null;
            }

            if (noGoogleFragment != null) {
                FragmentTransaction transaction = getActivity().getSupportFragmentManager()
                        .beginTransaction();
                transaction.remove(noGoogleFragment);
                transaction.addToBackStack(null);
                transaction.commit();
                noGoogleFragment = null;
            }
            if (playBackFileFragment != null) {
                FragmentTransaction transaction = getActivity().getSupportFragmentManager()
                        .beginTransaction();
                transaction.remove(playBackFileFragment);
                transaction.addToBackStack(null);
                transaction.commit();
                playBackFileFragment = null;
            }
        }
        v_right.setVisibility(View.GONE);
        viewBg.setVisibility(View.VISIBLE);
        MainActivity act = (MainActivity) getActivity();
        // Forces portrait so the disconnected screen is not left in landscape.
        if (act != null && act.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        vConnectWifi.setVisibility(View.VISIBLE);
    }

    /**
     * Status 0 stretches the player to full screen and hides the top bar, tab bar and list area;
     * any other value restores the viewHeight layout. The video fragment is told after
     * Communs.SCREEN_WIDTH/HEIGHT are updated.
     */
    public void screenChange(int status) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) v_play_bg.getLayoutParams();
        MainActivity.displayButtom();
        if (status == 0) {//全屏

            WindowManager wm = (WindowManager) this.getContext().getSystemService(Context.WINDOW_SERVICE);

            Communs.FULLSCREEN = true;
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            v_play_bg.setLayoutParams(layoutParams);
            // Stores the display height as the width and the display width as the height; a
            // display read as 1080x1920 gives SCREEN_WIDTH 1920 and SCREEN_HEIGHT 1080.
            Communs.SCREEN_WIDTH = wm.getDefaultDisplay().getHeight();
            Communs.SCREEN_HEIGHT = wm.getDefaultDisplay().getWidth();
            ((BaseAct) getActivity()).hideTopbar(true);
            tabarView.setVisibility(View.GONE);
            Log.e("setsizeSCREEN_WIDTH0:", Communs.SCREEN_WIDTH + " SCREEN_HEIGHT: " + Communs.SCREEN_HEIGHT);
            if (cmdVideoFragment != null) {

                cmdVideoFragment.changeScreen();

            }
            // The list and mode buttons are disabled while full screen, since their area is
            // hidden.
            recycle_back.setEnabled(false);
            recycle_backr.setEnabled(false);
            type_bg.setEnabled(false);
            relativeLayout_view.setVisibility(View.GONE);

        } else {
            relativeLayout_view.setVisibility(View.VISIBLE);
            recycle_back.setEnabled(true);
            recycle_backr.setEnabled(true);
            type_bg.setEnabled(true);
            Communs.FULLSCREEN = false;
            layoutParams.height = viewHeight;
            v_play_bg.setLayoutParams(layoutParams);
            ((BaseAct) getActivity()).hideTopbar(false);
            tabarView.setVisibility(View.VISIBLE);
            Log.e("setsizeSCREEN_WIDTH:", Communs.SCREEN_WIDTH + " SCREEN_HEIGHT: " + Communs.SCREEN_HEIGHT);
            Communs.SCREEN_WIDTH = layoutParams.width;
            // In the normal layout the stored height is the player height, such as 771.
            Communs.SCREEN_HEIGHT = viewHeight;
            if (cmdVideoFragment != null) {

                cmdVideoFragment.changeScreen();

            }
        }

    }

    /**
     * Status 0 aligns the map area with the top of the player and makes it as tall as the display,
     * hiding v_left; any other value puts it back below the player with a top margin of
     * viewHeight.
     */
    public void screenMap(int status) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) relativeLayout_view.getLayoutParams();
        if (status == 0) {//全屏

            WindowManager wm = (WindowManager) this.getContext().getSystemService(Context.WINDOW_SERVICE);
            layoutParams.addRule(RelativeLayout.ALIGN_TOP, R.id.v_play_bg);
            layoutParams.setMargins(0, 0, 0, 0);
            layoutParams.height = wm.getDefaultDisplay().getHeight();
            relativeLayout_view.setLayoutParams(layoutParams);
            v_left.setVisibility(View.GONE);
        } else {
            layoutParams.setMargins(0, viewHeight, 0, 0);
            layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.relativeLayout_parent);
            layoutParams.addRule(RelativeLayout.BELOW, R.id.v_play_bg);
            relativeLayout_view.setLayoutParams(layoutParams);
            v_left.setVisibility(View.VISIBLE);
        }
    }

    private void hideDialog() {
        handler.sendEmptyMessage(MSG_CANCLE_ING);
    }

    /**
     * Created without a Looper argument, so it is bound to the Looper of the thread that
     * constructs the fragment; all cases run there.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_OPEN_NEW:


                    break;
                case MSG_SHOW_UPDATE:
                    ((MainActivity) getActivity()).showPopwindow();
                    break;
                case MSG_SHOW_PASSWORD:
                    // Reads the network name from the "ssid" key of the message's data bundle.
                    Bundle bundle = msg.getData();
                    String ssid = bundle.getString("ssid");
                    showAlertPassWord(ssid);
                    break;
                case MSG_OPEN_IOEXCEPTION:
                case MSG_CANCLE_ING:
                case MSG_OPEN_FAIL:
                    break;
                // Checks isShowing, so a late message, such as the 4000 ms one from wifiOffClick,
                // is harmless after a manual dismiss.
                case MSG_CANCEL_LOADING:
                    if (hud != null && hud.isShowing()) {
                        hud.dismiss();
                    }
                    break;
                case MSG_OPEN_WIFI:


                    // On API 28 and up with location services off, this opens the location
                    // settings and stops, so the SSID check below does not run until the user
                    // retries.
                    if ((Build.VERSION.SDK_INT >= 28) && !LocationUtils.isLocationEnabled(HomeFragment.this.getContext())) {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(intent);

                        Toast.makeText(HomeFragment.this.getContext(), HomeFragment.this.getString(R.string.please_enable_location_service), Toast.LENGTH_SHORT).show();
                        break;
                    }
                    String ssid_tag = wifiHelper.getWifiConnectionInfo().getSSID();
                    // An SSID containing the header string counts as a camera, and type 5 is
                    // chosen when it also contains "500": an SSID with the header and "500" gives
                    // type 5, and one with the header but no "500" gives type 3.
                    if (ssid_tag.contains(getString(R.string.wifi_ssid_header))) {
                        if (ssid_tag.contains("500")) {
                            Communs.CAMERA_TYPE = 5;
                        } else {
                            Communs.CAMERA_TYPE = 3;
                        }
                        didConnectDev();
                    } else {
                        // Any other network turns Wi-Fi on, starts a scan and shows the tip
                        // dialog.
                        wifiHelper.openWifi();
                        wifiHelper.startScan();
                        showDialog();
                    }

                    break;


            }
        }
    };

    @Override
    public void onStop() {
        super.onStop();

    }

    @Override
    public void onResume() {
        super.onResume();
        hadShowSOS = false;
        // MSG_OPEN_NEW reaches the handler's first case, which breaks without action.
        handler.sendEmptyMessage(MSG_OPEN_NEW);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Re-enables the shared button flag so leaving the screen cannot leave buttons locked.
        Communs.BUTTON_ENABLE = true;

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Lets the next view start outside playback.
        Communs.mFilelistId = 3;

    }

    /**
     * Adapts the sniffer's callback to this fragment by passing every report to Reception.
     */
    class MyPeeker extends CameraPeeker {
        HomeFragment theFrag;

        MyPeeker(HomeFragment theFrag) {
            this.theFrag = theFrag;
        }

        @Override
        public void Update(String cmdReported) {
            theFrag.Reception(cmdReported);

        }
    }

    View vConnectWifi;


    /**
     * Goes through the handler so the SSID check and didConnectDev run in its switch.
     */
    void connectToWifi() {
        handler.sendEmptyMessage(MSG_OPEN_WIFI);

    }

    /**
     * Builds a titled alert with a cancel and a confirm item, adds a password field to it and
     * shows it.
     */
    void showAlertPassWord(String ssid) {
        alertView = new AlertView(ssid, null,
                getResources().getString(R.string.alt_item_cancel), null,
                new String[]{getResources().getString(R.string.alt_item_confirm)},
                getActivity(), AlertView.Style.Alert, new OnItemClickListener() {
            @Override
            public void onItemClick(Object o, int position) {
                Dbug.i(tag, position + "");
                // Position 0 is the first entry of the item array, the confirm text; on it, the
                // ssid and typed password go to BaseAct.newConnectDevice.
                if (position == 0) {
                    ((BaseAct) getActivity()).newConnectDevice(ssid, passwordET.getText().toString());
                }
            }
        });
        ViewGroup extView = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.alert_password_tv, null);
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        passwordET = extView.findViewById(R.id.etName);
        passwordET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Enter key is consumed; other editor actions, which the soft keyboard
                // sends with no key event, keep their default handling.
                return event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER;
            }
        });
        passwordET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                boolean isOpen = imm.isActive();
                // Lifts the alert by 120 while the keyboard is active and the field has focus, so
                // the field stays visible.
                alertView.setMarginBottom(isOpen && hasFocus ? 120 : 0);
            }
        });
        alertView.addExtView(extView);
        alertView.show();
    }


    private MyPeeker peeker;

    /**
     * Shows the live view and map once a camera is connected.
     */
    void didConnectDev() {
        // Type 5 shows the rear view and the play_back_f label; other types hide it and use
        // play_back.
        Communs.CLICK_LOGIN = true;
        if (Communs.CAMERA_TYPE == 5) {
            tv_palyback.setText(getString(R.string.play_back_f));
            relative_rear.setVisibility(View.VISIBLE);
        } else {
            tv_palyback.setText(getString(R.string.play_back));
            relative_rear.setVisibility(View.GONE);
        }
        viewBg.setVisibility(View.GONE);
        vConnectWifi.setVisibility(View.GONE);
        v_right.setVisibility(View.VISIBLE);
        wifi_off.setVisibility(View.VISIBLE);
        wifi_off.setEnabled(true);
        Communs.ISPORTIONT = false;
        // Turns the sensor helper on while connected; didDeconnectDev turns it off.
        changeSensorState(true);

        MainActivity.displayButtom();
        MainActivity.smellToobarHigh(getActivity());

        // Map area and video area are committed as separate transactions.
        FragmentTransaction mapTransaction = getActivity().getSupportFragmentManager()
                .beginTransaction();
        FragmentTransaction videoTransaction = getActivity().getSupportFragmentManager()
                .beginTransaction();

        // In playback mode only the header views above change; the fragments are rebuilt only from
        // the live view, which is why ExitPlaybackMode's click sets isOnCMDPlayer before calling
        // this.
        if (isOnCMDPlayer) {
            v_left.setVisibility(View.VISIBLE);
            if (cmdVideoFragment != null) {
                cmdVideoFragment = null;
            }
            // A new MapFragments is made on each connect, while NoGoogleFragment is built once and
            // reused.
            if (Communs.GOOGLE_ENABLE) {
                if (mapFragments != null) {
                    mapFragments = null;
                }
                mapFragments = new MapFragments();
                mapTransaction
                        .replace(R.id.linerlayout_view, mapFragments);
                mapTransaction.commit();
            } else {
                if (noGoogleFragment == null) {
                    noGoogleFragment = new NoGoogleFragment();

                }
                mapTransaction
                        .replace(R.id.linerlayout_view, noGoogleFragment);
                mapTransaction.commit();
            }
            cmdVideoFragment = new CMDVideoFragment();
            videoTransaction.replace(R.id.v_video, cmdVideoFragment);
            videoTransaction.commit();

            viewShowType = 1;

        }


    }

    /**
     * Restores the disconnected look and the default mode flags without touching the child
     * fragments.
     */
    void didDeconnectDev() {
        viewBg.setVisibility(View.VISIBLE);
        MainActivity act = (MainActivity) getActivity();
        if (act != null && act.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        vConnectWifi.setVisibility(View.VISIBLE);
        v_left.setVisibility(View.GONE);
        relativeLayout_view.setVisibility(View.VISIBLE);
        wifi_off.setVisibility(View.GONE);
        hadShowSOS = false;
        changeSensorState(false);
        isOnCMDPlayer = true;
        viewShowType = 0;
    }


    /**
     * Checks the GPS provider only, not the network provider.
     */
    private boolean checkGPSIsOpen() {
        LocationManager locationManager
                = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        boolean isOpen = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        return isOpen;
    }

    /**
     * Asks the user to open the location settings.
     */
    private void openGPSSettings() {
        final AlertView alertView = new AlertView(getResources().getString(R.string.alt_title_hint),
                getResources().getString(R.string.alt_content),
                getResources().getString(R.string.alt_item_cancel), null,
                new String[]{getResources().getString(R.string.alt_setting)},
                getActivity(), AlertView.Style.Alert, new OnItemClickListener() {
            @Override
            public void onItemClick(Object o, int position) {
                // Negative positions skip the settings screen; the settings result comes back
                // under request code 10.
                if (position < 0) return;
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivityForResult(intent, 10);
            }
        });
        alertView.show();
    }


    /**
     * Enables or disables MainActivity's sensor helper when one exists; the host must be a
     * MainActivity at call time.
     */
    void changeSensorState(Boolean isEnable) {
        MainActivity act = (MainActivity) getActivity();
        if (act.sensorHelper != null) {
            if (isEnable) {
                act.sensorHelper.enable();
            } else {
                act.sensorHelper.disable();
            }
        }
    }

    int displayHeight;

    /**
     * Returns true while the connected screen is shown (cover view gone); otherwise it forces
     * portrait and returns false.
     */
    public boolean checkState() {
        if (viewBg != null && viewBg.getVisibility() == View.GONE) {
            Communs.ISPORTIONT = false;
            return true;
        } else {
            MainActivity act = (MainActivity) getActivity();
            if (act != null && act.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            return false;
        }
    }


    private boolean isSatation() {
        // Reads the "station" flag from the Communs.STATION file, false when unset.
        SharedPreferences preferences = getContext().getSharedPreferences(Communs.STATION, Context.MODE_PRIVATE);
        boolean b = preferences.getBoolean("station", false);
        if (b) {
            return true;
        } else {
            return false;
        }


    }

    private void removeStation() {
        SharedPreferences preferences = getContext().getSharedPreferences(Communs.STATION, Context.MODE_PRIVATE);
        // commit writes synchronously, so the flag is gone before the connect code continues.
        preferences.edit().remove("station").commit();
    }

    private Long getSatationTime() {
        SharedPreferences preferences = getContext().getSharedPreferences("times", Context.MODE_PRIVATE);
        // The default lies exactly 120000 ms in the past, so a missing time counts as already
        // expired by the check in the connect click.
        long atationtimes = preferences.getLong("stationtimes", System.currentTimeMillis() - 120000);
        return atationtimes;
    }

    private void removeStationTime() {
        SharedPreferences preferences = getContext().getSharedPreferences("times", Context.MODE_PRIVATE);
        preferences.edit().remove("stationtimes").commit();
    }

    private void getCameraType() {
        SharedPreferences preferences = getContext().getSharedPreferences("camera", Context.MODE_PRIVATE);
        // Falls back to type 5 when nothing is saved, which is what removeCameraType leads to.
        int type = preferences.getInt("type", 5);
        Communs.CAMERA_TYPE = type;
    }

    private void removeCameraType() {
        SharedPreferences preferences = getContext().getSharedPreferences("camera", Context.MODE_PRIVATE);
        preferences.edit().remove("type").commit();
    }

    public static void setMenuHandler(Handler menuHandler) {
        HomeFragment.menuHandler = menuHandler;
    }

    /**
     * Asks the camera for its firmware version and decides between connecting and offering an
     * update; the URLs passed to execute are ignored.
     */
    public class GetFrimwareVersion extends AsyncTask<URL, Integer, String> {
        @Override
        protected String doInBackground(URL... urls) {
            URL config_command = CameraCommand.commandOtaVersionUrl();
            if (config_command != null) {
                return CameraCommand.sendRequest(config_command);
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // A reply such as "A\nFWversion=V2\nB" splits into "V2\nB" after the key and then "V2"
            // before the line break.
            if (s != null) {
                try {
                    String[] split = s.split("FWversion=");
                    String afterKey = split[1];

                    String[] versionArray = afterKey.split(System.getProperty("line.separator"));
                    String newVersion = versionArray[0];
                    // A version equal to Communs.VERSION, or one containing "MDC300GW", clears the
                    // saved type and connects; any other version posts the update popup.
                    if (newVersion != null && newVersion.equals(Communs.VERSION)) {
                        removeCameraType();
                        connectToWifi();
                    } else {
                        if (newVersion.contains("MDC300GW")) {
                            removeCameraType();
                            connectToWifi();
                        } else {

                            Message message = new Message();
                            message.what = MSG_SHOW_UPDATE;
                            handler.sendMessage(message);
                        }
                    }
                } catch (Exception e) {


                }
            } else {
                // No reply (no command URL or no answer) still clears the saved type and tries to
                // connect.
                removeCameraType();
                connectToWifi();
            }
        }

    }


    /**
     * Builds the tip dialog once and reuses it; it cannot be cancelled and closes only through its
     * button.
     */
    public void showDialog() {
        if (dialog == null) {
            dialog = new AlertDialog.Builder(getActivity()).create();
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_tip, null);
            TextView button = view.findViewById(R.id.dialog_button);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.setCancelable(false);
            dialog.setContentView(view, new LinearLayout.LayoutParams(300, 180));
            dialog.setView(view);
            dialog.show();
        } else {
            dialog.show();
        }


    }


    /**
     * Static, so it holds no reference to the fragment; it uses the application context and shows
     * "saved" only when the reply contains "OK".
     */
    public static class SendPhotoRequest extends AsyncTask<URL, Integer, String> {
        @Override
        protected String doInBackground(URL... args) {
            URL config_command = args[0];
            String result = CameraCommand.sendRequest(config_command);
            return result;
        }

        @Override
        protected void onPostExecute(String s) {
            Context context = MainActivity.getAppContext();
            if (context != null && s != null) {
                if (s.contains("OK")) {
                    Toast.makeText(context, R.string.saved, Toast.LENGTH_SHORT).show();
                }
            }
            super.onPostExecute(s);
        }
    }

    TextView tv_palyback;

    /**
     * Sends the exit-playback command behind a non-cancellable spinner, then restores the live
     * view whatever the reply is.
     */
    private class ExitPlaybackMode extends AsyncTask<URL, Integer, String> {
        @Override
        protected void onPreExecute() {

            setWaitingState(true);
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(URL... params) {
            URL config_command = CameraCommand.commandExitPlayback();
            Log.e("转模式---》", "exitplayback地址：------》" + config_command);
            if (config_command != null) {
                return CameraCommand.sendRequest(config_command);
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            Log.e("转模式---》", "exitplayback结果：------》" + result);
            // isOnCMDPlayer is already true here, so didConnectDev rebuilds the map and video
            // fragments.
            didConnectDev();
            if (playBackFileFragment != null) {
                playBackFileFragment.onDestroy();
                playBackFileFragment = null;
            }
            // Both list buttons go inactive and type_bg active, and the photo and enlarge buttons
            // come back for the live view.
            recycle_back.setBackgroundResource(R.drawable.corner_bg_click);
            recycle_backr.setBackgroundResource(R.drawable.corner_bg_click);
            type_bg.setBackgroundResource(R.drawable.corner_bg);

            ib_photo.setVisibility(View.VISIBLE);
            image_enlarge.setVisibility(View.VISIBLE);

            setWaitingState(false);
        }
    }

    /**
     * Sends the enter-playback command behind a spinner; on an "OK" reply it swaps the video area
     * for NothingFragment and the map area for a new playback list.
     */
    private class EnterPlaybackMode extends AsyncTask<URL, Integer, String> {
        @Override
        protected void onPreExecute() {
            setWaitingState(true);
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(URL... params) {
            URL config_command = CameraCommand.commandEnterPlayback();
            Log.e("转模式---》", "playback地址：------》" + config_command);
            if (config_command != null) {
                return CameraCommand.sendRequest(config_command);
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            Log.e("转模式---》", "playback结果：------》" + result);
            Context context = MainActivity.getAppContext();
            // A missing or non-OK reply shows the failure toast and puts the list id back to 3, so
            // the list buttons ask to enter playback again.
            if (result == null || !result.contains("OK")) {
                Toast.makeText(context, HomeFragment.this.getString(R.string.fail), Toast.LENGTH_SHORT).show();
                Communs.mFilelistId = 3;
            } else {
                FragmentTransaction videoTransaction = HomeFragment.this.getActivity()
                        .getSupportFragmentManager()
                        .beginTransaction();
                FragmentTransaction listTransaction = HomeFragment.this.getActivity()
                        .getSupportFragmentManager()
                        .beginTransaction();


                videoTransaction.replace(R.id.v_video, new NothingFragment());
                videoTransaction.commit();

                playBackFileFragment = new PlayBackFileFragmnt();
                listTransaction.replace(R.id.linerlayout_view, playBackFileFragment);
                listTransaction.commit();


                isOnCMDPlayer = false;
                type_bg.setBackgroundResource(R.drawable.corner_bg_click);

                ib_photo.setVisibility(View.GONE);
                image_enlarge.setVisibility(View.GONE);
                // The id chosen by the tapped button decides the highlight: 0 marks recycle_back
                // active, and 1 marks recycle_backr.
                if (Communs.mFilelistId == 0) {
                    recycle_back.setBackgroundResource(R.drawable.corner_bg);
                    recycle_backr.setBackgroundResource(R.drawable.corner_bg_click);
                } else {
                    recycle_back.setBackgroundResource(R.drawable.corner_bg_click);
                    recycle_backr.setBackgroundResource(R.drawable.corner_bg);
                }
            }
            setWaitingState(false);
            super.onPostExecute(result);
        }
    }

    /**
     * Showing reuses an existing spinner, or creates one, and makes it non-cancellable; hiding
     * dismisses it only if it is showing.
     */
    public void setWaitingState(boolean waitingState) {
        if (waitingState) {
            if (hud == null) {
                hud = KProgressHUD.create(getActivity(), KProgressHUD.Style.SPIN_INDETERMINATE);
            }
            hud.setCancellable(false).show();
            return;
        }
        if (hud != null && hud.isShowing()) {
            hud.dismiss();
        }
    }

    /**
     * Reads the hotspot state by calling WifiManager's getWifiApState through reflection and
     * compares it with its WIFI_AP_STATE_ENABLED field; any of the four caught reflection failures
     * returns false.
     */
    public static boolean isWifiApOpen(Context context) {
        try {
            WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            Method method = manager.getClass().getDeclaredMethod("getWifiApState");
            int state = (int) method.invoke(manager);
            Field field = manager.getClass().getDeclaredField("WIFI_AP_STATE_ENABLED");
            int value = (int) field.get(manager);
            if (state == value) {
                return true;
            } else {
                return false;
            }

        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Same build-once pattern as showDialog, with the station layout.
     */
    private void showStationDialog() {
        if (dialog_station == null) {
            dialog_station = new AlertDialog.Builder(getActivity()).create();
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_station, null);
            TextView button = view.findViewById(R.id.dialog_button);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog_station.dismiss();
                }
            });
            dialog_station.setCancelable(false);
            dialog_station.setContentView(view, new LinearLayout.LayoutParams(300, 180));
            dialog_station.setView(view);
            dialog_station.show();
        } else {
            dialog_station.show();
        }

    }



}
