/*
 * Base activity that other screens extend: it puts a centered custom title in the action bar,
 * pushes itself onto ActivityStack, and finishes when a matching broadcast arrives. Its main job
 * is joining the phone to a device Wi-Fi network. newConnectDevice looks up the requested SSID in
 * the scan results. If the phone is already on that network it calls initSocket; otherwise it
 * hands off to connectDevice, which adds and joins the network and queues a ten-second timeout on
 * the shared handler. A scan miss reposts connectDeviceWiFi until the fifth consecutive miss
 * reports failure. connectingSSID, connectingPwd, hud, isSocketConnecting and the handler carry
 * state between these steps, and onDestroy drops pending handler work.
 */
package com.peltenix.camthreehundred.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.alertview.AlertView;
import com.peltenix.camthreehundred.R;
import com.peltenix.camthreehundred.tool.ActivityStack;
import com.peltenix.camthreehundred.tool.WifiHelper;
import com.peltenix.camthreehundred.util.Communs;
import com.peltenix.camthreehundred.util.Dbug;
import com.peltenix.camthreehundred.util.PreferencesHelper;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.util.List;

public class BaseAct extends AppCompatActivity {

    /**
     * Registered in onCreate and unregistered in onDestroy, so it lives exactly as long as the
     * activity.
     */
    private MyBaseActiviy_Broad oBaseActiviy_Broad;


    public class MyBaseActiviy_Broad extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // A missing extra reads as 0 and is ignored; only closeAll equal to 1 finishes the
            // activity.
            if (intent.getIntExtra("closeAll", 0) == 1) {
                finish();
            }
        }
    }
    private static final int MSG_ENTER_WORKSPACE = 0x100;
    /**
     * Static, so every instance shares one value; each onResume sets it back to true.
     */
    public static boolean shouldExit = true;

    public final String tag = this.getClass().getSimpleName();

    /**
     * Static flag set true when connectDevice starts a join and false in disconnectDevice.
     */
    private static boolean isReadyToConnect;
    private WifiHelper mWifiHelper;
    private TextView tv_title;
    private String connectingSSID;

    private String connectingPwd;
    /**
     * Counts consecutive scan misses in newConnectDevice and is reset to zero only when the
     * failure is reported.
     */
    private int connectDevWifiFailureCount = 0;
    /**
     * Once true, the retry runnable stops instead of calling newConnectDevice again; no code here
     * sets it back to false.
     */
    private boolean isSocketConnecting = false;
    public MainApplication mApplication;
    /**
     * Lets changeActionbarColor act only on a real change of state, not on every call.
     */
    public Boolean isActive = false;
    private AlertView alertView;
    AlertDialog dialog;
    KProgressHUD hud;
    OnBaseActBarBackActionListener backActionListener;

    protected void onCreate(Bundle savedInstanceState) {

        //ActionBar customize
        super.onCreate(savedInstanceState);
        // Wrap-content parameters centered both ways, so the custom title sits in the middle of
        // the bar.
        android.support.v7.app.ActionBar.LayoutParams params = new android.support.v7.app.ActionBar.LayoutParams(

                android.support.v7.app.ActionBar.LayoutParams.WRAP_CONTENT,
                android.support.v7.app.ActionBar.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

        // Custom bar view whose label starts as the activity title; tv_title keeps this view for
        // setCenterTitle.
        View v = LayoutInflater.from(this).inflate(R.layout.actionbar_custom, null);
        tv_title = v.findViewById(R.id.actionbar_title);
        tv_title.setText(getTitle());
        // The theme must supply an action bar, because getSupportActionBar returns null without
        // one and the calls below would throw.
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setCustomView(v, params);
        actionBar.setDisplayOptions(android.support.v7.app.ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);

        //Init
        ActivityStack.getInstance().pushActivity(this);
        // Must run before any Wi-Fi method, because it assigns mWifiHelper and mApplication.
        appInit();

        oBaseActiviy_Broad = new MyBaseActiviy_Broad();
        // A sender must use exactly this action string and put closeAll=1 to close the activity.
        IntentFilter filter = new IntentFilter("com.gushang.drivercamera.base.BaseAct");
        registerReceiver(oBaseActiviy_Broad, filter);

    }

    /**
     * Replaces the bar view, but tv_title still points at the view made in onCreate, so
     * setCenterTitle does not update this new view.
     */
    public void setCustomTopBar(android.support.v7.app.ActionBar.LayoutParams params, View v) {

        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setCustomView(v, params);
        actionBar.setDisplayOptions(android.support.v7.app.ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);

    }

    /**
     * Sets both the activity title and the custom label, because the built-in title is hidden.
     */
    public void setCenterTitle(String title) {
        setTitle(title);
        tv_title.setText(title);
    }

    public void hideTopbar(boolean isHide) {
        if (isHide){
            getSupportActionBar().hide();
        } else {
            getSupportActionBar().show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The home button is consumed only when a listener is set; otherwise the item goes to the
        // default handling.
        if (id == android.R.id.home)
            if (backActionListener != null) {
                backActionListener.backeAction();
                return true;
            }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Turns on the up button with the back icon; a press then reaches the listener through
     * onOptionsItemSelected.
     */
    public void setBackActionListener(OnBaseActBarBackActionListener backActionListener) {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.mipmap.back);
        this.backActionListener = backActionListener;
    }

    //OnBaseActBarBackActionListener
    public interface OnBaseActBarBackActionListener {
        void backeAction();
    }


    /**
     * Acts only on a change of state. onResume passes true each time, but only the first call
     * while isActive is false repaints the bar and calls changeBg.
     */
    void changeActionbarColor(boolean active) {

        android.support.v7.app.ActionBar actionBar = getSupportActionBar();

        if (active) {
            if (isActive) return;
            isActive = true;

            actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.dark_slate_blue)));

            changeBg(active);

        } else {
            if (!isActive) return;
            isActive = false;

            actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.main_blue)));

            changeBg(active);
        }

    }

    /**
     * Empty hook for subclasses; it receives the same flag that changed the bar color.
     */
    public void changeBg(Boolean isGb) {

    }



    /**
     * Each toast is built once and then reused, so a new message replaces the text on screen
     * rather than queuing another toast.
     */
    private Toast mToastShort, mToastLong;

    public void showToastShort(String message) {
        if (mToastShort == null) {
            mToastShort = Toast.makeText(this, message, Toast.LENGTH_SHORT);
            mToastShort.show();
        } else {
            mToastShort.setText(message);
            mToastShort.show();
        }
    }

    /**
     * Resource-id overload that resolves the string and calls the String version.
     */
    public void showToastShort(int message) {

        showToastShort(getResources().getString(message));

    }

    /**
     * Long-duration twin of showToastShort with its own reused toast.
     */
    public void showToastLong(String message) {
        if (mToastLong == null) {
            mToastLong = Toast.makeText(this, message, Toast.LENGTH_LONG);
            mToastLong.show();
        } else {
            mToastLong.setText(message);
            mToastLong.show();
        }
    }

    public void showToastLong(int message) {

        showToastLong(getResources().getString(message));

    }


    /**
     * Caches the application and the Wi-Fi helper singleton, both of which the connection methods
     * rely on.
     */
    void appInit() {
        mApplication = (MainApplication) getApplication();
        mWifiHelper = WifiHelper.getInstance(getApplicationContext());

    }

    void dbug(String msg) {
        Dbug.i("act", msg);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A pending timeout or retry must not reach a destroyed activity.
        handler.removeCallbacksAndMessages(null);
        // Pairs with registerReceiver in onCreate.
        unregisterReceiver(oBaseActiviy_Broad);
    }

    /**
     * If a configuration for ssid is already saved, it joins that network, marks the socket as
     * connecting and returns true. Otherwise it returns false so the caller can use
     * newConnectDevice. connectingSSID is updated in both cases.
     */
    public boolean checkIfSavedWifiOnPhone(String ssid) {
        WifiConfiguration wfc = mWifiHelper.isWifiConfigurationSaved(ssid);
        Dbug.e(tag, "已经连接过的" + wfc);
        connectingSSID = ssid;
        if (wfc != null) {
            mWifiHelper.connected(wfc);
            initSocket();
            return true;
        }
        return false;
    }


    /**
     * An empty ssid stops here before any state is touched, so a retry that calls back with an
     * empty connectingSSID also ends here.
     */
    public void newConnectDevice(String ssid, String pwd) {

        if (TextUtils.isEmpty(ssid)) {
            Dbug.e(tag, "parameter is empty!");
            return;
        }
        connectingSSID = ssid;
        connectingPwd = pwd;
        Log.e("=====登录=====>", ">>>" + connectingSSID + "密码***");
        ScanResult scanResult = null;
        // Candidate networks come from the helper, filtered by Communs.WIFI_PREFIX.
        List<ScanResult> scanResults = mWifiHelper.getSpecifiedSSIDList(Communs.WIFI_PREFIX);
        // Spaces and quotes are stripped on both sides before comparing, so a requested "Cam 01"
        // matches a scanned "\"Cam01\"".
        if (ssid.contains(" ")) {
            ssid = ssid.replace(" ", "");
        }

        if (ssid.contains("\"")) {
            ssid = ssid.replace("\"", "");
        }

        if (scanResults != null) {
            for (ScanResult temp : scanResults) {//scanResults中获取到的WifiInfo中的SSID是带""的
                String tempSSID = temp.SSID;

                if (!TextUtils.isEmpty(tempSSID)) {

                    if (tempSSID.contains("\"")) {
                        tempSSID = tempSSID.replace("\"", "");
                    }

                    if (tempSSID.contains(" ")) {
                        tempSSID = tempSSID.replace(" ", "");
                    }

                    if (tempSSID.equals(ssid)) {
                        scanResult = temp;
                        // After a match, ssid becomes the scan result's own SSID, which the later
                        // comparison and join then use.
                        ssid = temp.SSID;
                        break;
                    }
                }
            }
        }
        if (scanResult == null) {
            Dbug.e(tag, " ==saomiao==>scanResult is null ");
            // The pre-increment makes misses 1 to 4 post a retry one second later, and the fifth
            // miss reports failure and resets the count.
            if (++connectDevWifiFailureCount < 5) {//连接5次不成功，则告诉用户连接失败
                handler.removeCallbacks(connectDeviceWiFi);
                handler.postDelayed(connectDeviceWiFi, 1000);
            } else {
                if (hud != null && hud.isShowing())
                    hud.dismiss();
                Log.e("DO IT", "连接失败1");
                showToastShort(R.string.toast_connect_failed);
                // Here ssid is still the normalized requested name, because nothing matched.
                PreferencesHelper.remove(MainApplication.getApplication(),"my"+ssid);
                mWifiHelper.removeSavedNetWork(ssid);
                connectDevWifiFailureCount = 0;
            }
            return;
        }
        Dbug.e(tag, " ====>scanResult  " + scanResult);
        ConnectivityManager mConnectivity = (ConnectivityManager) MainApplication.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        WifiManager wifiManager = (WifiManager) MainApplication.getApplication().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        NetworkInfo mWifi = mConnectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);//获取当前连接的wifi
        String connssid = null;

        // The SSID the phone is connected to now; it stays null when no connection info is
        // available.
        if (wifiManager != null && wifiManager.getConnectionInfo() != null) {
            connssid = wifiManager.getConnectionInfo().getSSID();
            Dbug.e(tag, " ====>ssid  " + connssid);
        }

        //判断当前连接的wifi是不是设备的wifi，如果是的话就直接连接
        // The connection info quotes the SSID and the scan result does not.
        if (!TextUtils.isEmpty(connssid) && connssid.replace("\"", "").equals(ssid) && mWifi.isConnected()) {
            Dbug.e(tag, " == initSocket == 004");
            initSocket();

        } else if (!scanResult.capabilities.contains("WPA")) {
            Dbug.e(tag, " ====>wpa  " + ssid);
            Log.e("连接设备1", ssid + "," + 0);
            connectDevice(ssid, "0");
        } else {
            Dbug.e(tag, " ====>else");
            Log.e("连接设备2", ssid + ",***");
            connectDevice(ssid, pwd);
        }
    }

    /**
     * Wi-Fi must be on. If it is off, only a toast appears and no HUD or timeout is started.
     */
    private void connectDevice(String tempssid, String password) {
        Dbug.e(tag, " connectDevice ssid : " + tempssid + "  password : ***");
        WifiManager wifiManager = (WifiManager) MainApplication.getApplication().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (!wifiManager.isWifiEnabled()) {
            showToastShort(R.string.toast_wifi_close);
            return;
        }
        isReadyToConnect = true;
        connectingSSID = tempssid;
        connectingPwd = password;
        // An empty SSID triggers a new scan and returns before the HUD or the timeout.
        if (TextUtils.isEmpty(connectingSSID)) {
            Dbug.e(tag, "==111111=>connectDevice SSID is null");
            if (mWifiHelper != null) {
                mWifiHelper.startScan();
            }
            return;
        }
        if (TextUtils.isEmpty(connectingPwd)) {
            Dbug.e(tag, "===>PWD is null");
        }
        // The HUD is created once, cannot be cancelled by the user, and is shown again on later
        // attempts.
        if (hud == null){
            hud = KProgressHUD.create(this, KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setLabel(getResources().getString(R.string.hud_connect_wait))
                    .setCancellable(false)
                    .show();
        }else if (!hud.isShowing()){
            hud.show();
        }
        //10秒后还没有联上，则超时
        handler.sendEmptyMessageDelayed(MSG_TIME_OUT, 10000);
        // "0" stands for an open network, which is joined without a key.
        mWifiHelper.connected(mWifiHelper.addNetWork(tempssid, "0".equals(password) ? null : password));

    }




    /**
     * 连接WiFi的超时时间
     */
    private static final int MSG_TIME_OUT = 10000;

    /**
     * 毁掉一个Activity 界面
     */
    private static final int MSG_FINISH_ACTIVITY = 20000;

    /**
     * Built with the thread that creates the activity; it serves both the join timeout and the
     * dialog reset message.
     */
    private final Handler handler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {

                // Acts only while the HUD is still showing. For example, connectingSSID "\"Cam
                // 01\"" becomes "Cam01", and a joined SSID that normalizes to "Cam01" counts as
                // success and calls initSocket.
                case MSG_TIME_OUT: {
                    if (hud!=null&&hud.isShowing()) {
                        hud.dismiss();
                        String ssidss = connectingSSID.replace("\"", "").replace(" ","");
                        WifiInfo joined = mWifiHelper.getWifiConnectionInfo();
                        // The phone joined the device's network in time: that is no failure.
                        if (joined != null && ssidss.equals(String.valueOf(joined.getSSID()).replace("\"", "").replace(" ", ""))) {
                            initSocket();
                            break;
                        }
                        // On failure the stored preference and the saved network for the
                        // normalized SSID are removed, and both a dialog and a toast tell the
                        // user.
                        PreferencesHelper.remove(MainApplication.getApplication(),"my"+ssidss);
                        Log.e("DO IT","连接失败2");
                        showDialog();
                        showToastShort(R.string.toast_connect_failed);

                        mWifiHelper.removeSavedNetWork(ssidss);
                    }
                    break;
                }

                // Clears alertView and re-enables canShow.
                case MSG_FINISH_ACTIVITY:
                    alertView = null;
                    canShow = true;
                    break;
                default:
                    break;
            }

            // Returning false lets the Handler's own handleMessage run as well.
            return false;
        }
    });


    public WifiHelper getmWifiHelper() {
        return this.mWifiHelper;
    }

    /**
     * Retry step posted by newConnectDevice after a scan miss; it repeats the attempt with the
     * stored SSID and password.
     */
    private Runnable connectDeviceWiFi = new Runnable() {

        @Override
        public void run() {
            // A socket attempt is already under way, so the retry loop ends and the HUD is
            // dismissed.
            if (isSocketConnecting) {
                handler.removeCallbacks(connectDeviceWiFi);
                if (hud != null && hud.isShowing())
                    hud.dismiss();
                return;
            }
            newConnectDevice(connectingSSID, connectingPwd);//可能存在ssid为空的情况吗？
        }
    };

    /**
     * Only sets the flag, which stops further Wi-Fi retries.
     */
    public void initSocket() {
        if (!isSocketConnecting) {
            isSocketConnecting = true;
        }
    }

    /**
     * Only clears the ready flag; the network itself is left joined.
     */
    public void disconnectDevice() {
        Dbug.d(tag, "disconnectDevice-----------------");
        isReadyToConnect = false;
    }

    /**
     * Removes the current network only when its SSID, with quotes and spaces stripped, starts with
     * Communs.WIFI_PREFIX; other networks are left alone.
     */
    protected void removeCurrentNetwork() {
        WifiManager wifiManager = (WifiManager) MainApplication.getApplication().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo != null && !TextUtils.isEmpty(wifiInfo.getSSID())) {
            String ssid = wifiInfo.getSSID();

            if (ssid.contains("\"")) {
                ssid = ssid.replace("\"", "");
            }
            if (ssid.contains(" ")) {
                ssid = ssid.replace(" ", "");
            }

            if (ssid.startsWith(Communs.WIFI_PREFIX)) {
                Dbug.w(tag, "Remove networkId:" + wifiInfo.getNetworkId());//移除wifi
                mWifiHelper.remoteNetWork(wifiInfo.getNetworkId());
            }
        } else {
            Dbug.e(tag, "-=-=-=wifiInfo is null or  wifiInfo.getSSID() is null");
        }
    }

    /**
     * 切换Fragment
     *
     * @param id       Fragment所在View的id
     * @param fragment 要显示的Fragment
     */
    protected void changeFragment(int id, Fragment fragment) {
        changeFragment(id, fragment, null);
    }

    /**
     * A null fragment is ignored. Each replace goes on the back stack, so Back restores the
     * previous fragment, and the commit is allowed even after the state is saved.
     */
    protected void changeFragment(int id, Fragment fragment, String fragmentName) {
        if (fragment == null) {
            return;
        }
        // 获取管理器
        FragmentManager fragmentManager = getSupportFragmentManager();
        // 获取事务
        FragmentTransaction trasaction = fragmentManager.beginTransaction();
        // 事务处理：替换framelayout
        trasaction.replace(id, fragment, fragmentName);
        // 加入回退栈
        trasaction.addToBackStack(null);
        // 提交事务
        trasaction.commitAllowingStateLoss();
    }


    @Override
    protected void onStop() {
        super.onStop();
    }



    /**
     * True when either the GPS provider or the network location provider is enabled.
     */
    boolean isGPSOPen(Context ctx){
        LocationManager lm = (LocationManager)ctx.getSystemService(Context.LOCATION_SERVICE);
        boolean gps = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        return gps || network;
    }

    @Override
    protected void onResume() {
        super.onResume();
        changeActionbarColor(true);
        shouldExit = true;

    }

    public void removeWifi(String ssid) {
        mWifiHelper.removeSavedNetWork(ssid);
    }

    // show dialog method
    public void showDialog() {
        // The dialog is built once and reused; its button only dismisses it, and it cannot be
        // cancelled any other way.
        if(dialog == null){
            dialog = new AlertDialog.Builder(BaseAct.this).create();
            final View view = LayoutInflater.from(BaseAct.this).inflate(R.layout.dialog_tip, null);
            TextView dialog_button = view.findViewById(R.id.dialog_button);
            dialog_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.setCancelable(false);
            // Sets a fixed 300 by 180 layout size, in pixels, for the dialog content.
            dialog.setContentView(view, new LinearLayout.LayoutParams(300, 180)); //设置弹出框大小
            dialog.setView(view);
            dialog.show();
        }else{
            dialog.show();
        }
    }

    /**
     * Set back to true when the handler receives MSG_FINISH_ACTIVITY.
     */
    private boolean canShow = true;

}
