/*
 * Lets the user read and change the camera's own Wi-Fi password and its station (hotspot) name and
 * password. On creation GetWifiInfo fetches the current settings and fills the fields. A confirm
 * button sends an update through NetworkConfigurationSendRequest. An OK reply clears login state
 * and sends a reactivate request through NetworkConfigurationSendReset. The reset's reply either
 * opens tethering settings or restarts the app. The shared UPDATE_TYPE field, set before each
 * request, tells both callbacks which path is running. resultHandler messages then finish the
 * Wi-Fi path.
 */
package com.peltenix.camthreehundred.act;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.peltenix.camthreehundred.R;
import com.peltenix.camthreehundred.base.BaseAct;
import com.peltenix.camthreehundred.base.MainApplication;
import com.peltenix.camthreehundred.comment.CameraCommand;
import com.peltenix.camthreehundred.util.Communs;
import com.peltenix.camthreehundred.util.PreferencesHelper;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SetWiFiActivity extends BaseAct {
    /**
     * Set from the camera's SSID property in GetWifiInfo and null until that reply arrives. It is
     * the SSID argument of the update URL and the preference key in savePwd.
     */
    String ssid;
    EditText et_wifi_pwd;
    EditText et_stationwifi_pwd;
    EditText et_stationwifi_name;
    Button btn_confirm;
    Button btn_station_confirm;
    private Dialog dialog;
    KProgressHUD hud;
    TextView tv_ssid_left, tv_ssid_header, tv_pwd_left;
    TextView et_wifi_name;
    View viewBg;
    /**
     * Holds the same SSID value; it is the network passed to removeWifi once the update succeeds.
     */
    String wholeSSID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_wi_fi);
        setBackActionListener(new OnBaseActBarBackActionListener() {

            @Override
            public void backeAction() {
                finish();
            }
        });
        et_wifi_name = findViewById(R.id.et_wifi_name);
        et_wifi_pwd = findViewById(R.id.et_wifi_pwd);
        et_stationwifi_pwd = findViewById(R.id.et_stationwifi_pwd);
        et_stationwifi_name = findViewById(R.id.et_stationwifi_name);
        et_wifi_pwd.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning true consumes a hardware Enter key event. IME actions, which arrive
                // with a null event, return false so the default editor action still runs.
                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    return true;
                }
                return false;
            }
        });
        tv_ssid_left = findViewById(R.id.tv_ssid_left);
        tv_pwd_left = findViewById(R.id.tv_pwd_left);
        tv_ssid_header = findViewById(R.id.tv_wifi_header);
        viewBg = findViewById(R.id.view_bg);
        btn_confirm = findViewById(R.id.btn_confirm);
        btn_station_confirm = findViewById(R.id.btn_station_confirm);
        if (!CameraCommand.getCameraIp().equals("192.72.1.1")) {
            btn_confirm.setEnabled(false);
            btn_station_confirm.setEnabled(false);
            et_wifi_pwd.setEnabled(false);
            et_stationwifi_name.setEnabled(false);
            et_stationwifi_pwd.setEnabled(false);
        } else {
            btn_confirm.setEnabled(true);
            btn_station_confirm.setEnabled(true);
            et_wifi_pwd.setEnabled(true);
            et_stationwifi_name.setEnabled(true);
            et_stationwifi_pwd.setEnabled(true);
        }
        btn_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String pwd = et_wifi_pwd.getText().toString();
                // Checks run in order: empty, then length 8 to 12 inclusive, then characters.
                // "abc12345" (8) passes the length check and "abcdefghijklm" (13) is rejected.
                if (pwd.equals("")) {
                    Toast.makeText(SetWiFiActivity.this, getResources().getString(R.string.alt_no_wifi_pwd), Toast.LENGTH_SHORT).show();
                    return;
                } else if (pwd.length() < 8 || pwd.length() > 12) {
                    Toast.makeText(SetWiFiActivity.this, getResources().getString(R.string.alt_pwd_length), Toast.LENGTH_SHORT).show();
                    return;
                }
                // The class matches any character outside ASCII letters and digits. find() stops
                // at the first one, so "pass_word1" is rejected at '_'.
                String regex = "[^a-zA-Z0-9]";
                Pattern p = Pattern.compile(regex);
                Matcher m = p.matcher(pwd);
                if (m.find()) {
                    Toast.makeText(SetWiFiActivity.this, getResources().getString(R.string.alt_pwd_special), Toast.LENGTH_LONG).show();
                    return;
                }
                URL url = CameraCommand.commandUpdateUrl(ssid, pwd);
                if (url != null) {
                    // Set before execute so the onPostExecute methods of both request tasks read
                    // the Wi-Fi path.
                    UPDATE_TYPE = 0;
                    new NetworkConfigurationSendRequest().execute(url);
                }
                // Message 2 dismisses this HUD after 4 s, even when no request was sent. The
                // request shows the same HUD, so only one is ever up.
                setWaitingState(true);
                resultHandler.sendEmptyMessageDelayed(2, 4000);
            }
        });
        btn_station_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The station fields are sent exactly as typed, without the length or character
                // checks of the Wi-Fi path.
                URL url = CameraCommand.commandHotspotUpdateUrl(et_stationwifi_name.getText().toString(), et_stationwifi_pwd.getText().toString());
                if (url != null) {
                    UPDATE_TYPE = 1;
                    new NetworkConfigurationSendRequest().execute(url);
                }
            }
        });
        // Runs once per creation; the empty URL array is passed because doInBackground builds its
        // own info URL.
        new GetWifiInfo().execute(new URL[0]);
    }

    /**
     * 0 means the camera Wi-Fi path and any other value means the station path. It is read later
     * in the task callbacks, so it reflects the most recent button press.
     */
    private int UPDATE_TYPE = 0;
    /**
     * The no-argument Handler binds to the looper of the constructing thread, here the main
     * thread, so every message runs on the UI thread.
     */
    Handler resultHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                // The preference key is "my", plus the SSID header string, plus the displayed
                // SSID; removing it drops the stored entry for the old network.
                PreferencesHelper.remove(MainApplication.getApplication(), "my" + getResources().getString(R.string.wifi_ssid_header) + et_wifi_name.getText().toString());
                // Message 1 is queued before the disconnect and Wi-Fi removal, so the screen still
                // finishes one second later.
                resultHandler.sendEmptyMessageDelayed(1, 1000);
                disconnectDevice();
                removeWifi(wholeSSID);
            } else if (msg.what == 1) {
                if (hud != null && hud.isShowing()) {
                    hud.dismiss();
                }
                showToastLong(R.string.alt_dev_restart);
                // Stores the new password under the SSID before the activity closes.
                savePwd();
                finish();
            } else if (msg.what == 2) {
                if (hud != null && hud.isShowing()) {
                    hud.dismiss();
                }
            }
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
    }

    private class GetWifiInfo extends AsyncTask<URL, Integer, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected String doInBackground(URL... urls) {
            String result = null;
            // When no info URL can be built, result stays null and onPostExecute leaves the fields
            // empty.
            URL url = CameraCommand.commandWifiInfoUrl();
            if (url != null) {
                result = CameraCommand.sendRequest(url);
            }
            return result;
        }

        protected void onPostExecute(String result) {
            if (result != null) {
                // The reply is read in groups of three lines: the second line of a group must
                // contain "OK" and the third holds key=value. With 7 lines, groups start at 0 and
                // 3; at i=6 the loop stops because 8 is not below 7.
                String[] array = result.split(System.getProperty("line.separator"));
                int i = 0;
                while (i + 2 < array.length) {
                    if (array[i + 1].contains("OK")) {
                        // The limit of 2 splits at the first '=' only, so "K=a=b" gives the value
                        // "a=b". A line without '=' gives one part and is skipped.
                        String[] prop = array[i + 2].split("=", 2);
                        if ((prop.length == 2)) {
                            // Keys are compared case-insensitively and unknown keys are ignored.
                            if (prop[0].equalsIgnoreCase(CameraCommand.PROPERTY_SSID)) {
                                et_wifi_name.setText(prop[1]);
                                ssid = prop[1];
                                wholeSSID = prop[1];
                            } else if (prop[0].equalsIgnoreCase(CameraCommand.PROPERTY_ENCRYPTION_KEY)) {
                                et_wifi_pwd.setText(prop[1]);
                            } else if (prop[0].equalsIgnoreCase(CameraCommand.PROPERTY_HOTSPOT_SSID)) {
                                et_stationwifi_name.setText(prop[1]);
                            } else if (prop[0].equalsIgnoreCase(CameraCommand.PROPERTY_HOTSPOT_ENCRYPTION_KEY)) {
                                et_stationwifi_pwd.setText(prop[1]);
                            }
                        }
                    }
                    i = i + 3;
                }
            }
            // Runs whether or not a reply came. It only clears an error on the field, and only
            // when the password length is 8 to 63.
            checkEncryptionKey(et_wifi_pwd);
            super.onPostExecute(result);
        }
    }

    private class NetworkConfigurationSendReset extends CameraCommand.SendRequest {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected void onPostExecute(String result) {
            // An OK reply on the station path opens tethering settings and records the switch time
            // and camera type. Every other case, no reply included, restarts the app: SplashActivity
            // starts in a new cleared task and the process is killed.
            if (result != null && result.contains("OK")) {
                // UPDATE_TYPE is read when the reply arrives, not when the request was sent.
                if (UPDATE_TYPE != 0) {
                    Communs.mFilelistId = 3;
                    Communs.BUTTON_ENABLE = true;
                    Toast.makeText(getApplicationContext(), R.string.wait, Toast.LENGTH_SHORT).show();
                    // Opens tethering settings first, then writes the switch time and camera type
                    // to preferences, and only then sets TOSTATION.
                    openAPUI();
                    goStationTime();
                    saveCameraType();
                    Communs.TOSTATION = true;
                } else {
                    Intent restartIntent = new Intent(SetWiFiActivity.this, SplashActivity.class);
                    restartIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(restartIntent);
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(0);
                }
            } else {
                Intent restartIntent = new Intent(SetWiFiActivity.this, SplashActivity.class);
                restartIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(restartIntent);
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(0);
            }
            super.onPostExecute(result);
        }
    }

    private class NetworkConfigurationSendRequest extends CameraCommand.SendRequest {
        @Override
        protected void onPreExecute() {
            // The HUD is shown before the request starts; onPostExecute hides it whatever the
            // result.
            setWaitingState(true);
            super.onPreExecute();
        }

        protected void onPostExecute(String result) {
            // Only an OK reply clears login and station state and sends the reactivate request;
            // a camera that did not answer changes nothing. The Wi-Fi path also schedules message
            // 0 for 4 s later.
            if (result != null && result.contains("OK")) {
                Communs.CLICK_LOGIN = false;
                Communs.STATION_IP = null;
                changeBg(false);
                if (UPDATE_TYPE == 0) {
                    URL url = CameraCommand.commandReactivateUrl();
                    if (url != null) {
                        new NetworkConfigurationSendReset().execute(url);
                    }
                    resultHandler.sendEmptyMessageDelayed(0, 4000);
                } else {
                    // The station flag is committed before the hotspot reactivate request goes
                    // out.
                    goStation();
                    URL url = CameraCommand.commandHotSpotReactivateUrl();
                    if (url != null) {
                        new NetworkConfigurationSendReset().execute(url);
                    }
                }
            }
            // Hides the HUD on every outcome, so the later dismisses from messages 1 and 2 find it
            // already hidden.
            setWaitingState(false);
            super.onPostExecute(result);
        }
    }

    @Override
    public void changeBg(Boolean paramBoolean) {
        // The inverse of the dark condition: either a null station IP or a cleared login flag
        // gives the light palette. The station fields are white in both palettes.
        if (Communs.STATION_IP == null || !Communs.CLICK_LOGIN) {
            viewBg.setBackgroundColor(getResources().getColor(R.color.main_light_gray));
            tv_ssid_left.setTextColor(getResources().getColor(R.color.main_black));
            tv_ssid_header.setTextColor(getResources().getColor(R.color.tabview_gray));
            tv_pwd_left.setTextColor(getResources().getColor(R.color.main_black));
            et_wifi_name.setTextColor(getResources().getColor(R.color.main_black));
            et_wifi_pwd.setTextColor(getResources().getColor(R.color.main_black));
            et_stationwifi_name.setTextColor(Color.WHITE);
            et_stationwifi_pwd.setTextColor(Color.WHITE);
        } else {
            viewBg.setBackgroundColor(getResources().getColor(R.color.dark_slate_blue_bg));
            tv_ssid_left.setTextColor(Color.WHITE);
            tv_ssid_header.setTextColor(Color.WHITE);
            tv_pwd_left.setTextColor(Color.WHITE);
            et_wifi_name.setTextColor(Color.WHITE);
            et_wifi_pwd.setTextColor(Color.WHITE);
            et_stationwifi_name.setTextColor(Color.WHITE);
            et_stationwifi_pwd.setTextColor(Color.WHITE);
        }
    }

    private void savePwd() {
        // The password is saved only on API 23 and above. The key is the SSID as last read from
        // the camera.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PreferencesHelper.putStringValue(MainApplication.getApplication(), ssid, et_wifi_pwd.getText().toString());
        }

    }

    private void checkSsid(EditText editText) {
        String ssid = editText.getText().toString();
        if (ssid.length() == 0) {
        } else if (ssid.length() > 32) {
        } else {
            editText.setError(null);
        }
    }

    private void checkEncryptionKey(EditText editText) {
        // Lengths 8 to 63 clear any error on the field; a length of 0, under 8 or over 63 leaves
        // the field's error as it was.
        int key = editText.getText().toString().length();
        if (key == 0) {
        } else if (key < 8) {
        } else if (key > 63) {
        } else {
            editText.setError(null);
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    public void setWaitingState(final boolean enable) {
        if (enable) {
            // The HUD is created on first use and reused afterwards. It is not cancellable, so the
            // user cannot dismiss it while a request runs.
            if (hud == null)
                hud = KProgressHUD.create(this,
                        KProgressHUD.Style.SPIN_INDETERMINATE);
            hud.setCancellable(false).show();
        } else if (hud != null && hud.isShowing()) {
            hud.dismiss();
        }
    }

    private void openAPUI() {
        if (Build.VERSION.SDK_INT < 23) {
            Intent intent = new Intent();
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Targets the system settings' TetherSettings component directly, started in a new
            // task.
            ComponentName cm = new ComponentName("com.android.settings", "com.android.settings.TetherSettings");
            intent.setComponent(cm);
            intent.setAction("android.intent.action.VIEW");
            startActivity(intent);
        } else {
            Intent intent = new Intent();
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ComponentName cm = new ComponentName("com.android.settings", "com.android.settings.TetherSettings");
            intent.setComponent(cm);
            intent.setAction("android.intent.action.VIEW");
            startActivity(intent);
        }
        // After the settings screen starts, broadcasts an intent with the extra closeAll set to 1.
        Intent intent = new Intent("com.gushang.drivercamera.base.BaseAct");
        intent.putExtra("closeAll", 1);
        sendBroadcast(intent);
    }

    private void goStation() {
        SharedPreferences stationsettings = getSharedPreferences(Communs.STATION, MODE_PRIVATE);
        SharedPreferences.Editor editor = stationsettings.edit();
        editor.putBoolean("station", true);
        // commit writes synchronously, so the flag is stored before goStation returns and the
        // reactivate request is built.
        editor.commit();
    }

    private void goStationTime() {
        SharedPreferences timesettings = getSharedPreferences("times", MODE_PRIVATE);
        SharedPreferences.Editor editor = timesettings.edit();
        // Stores the wall-clock time in milliseconds under "stationtimes" in the "times"
        // preferences.
        editor.putLong("stationtimes", System.currentTimeMillis());
        Log.e("stationtimes", System.currentTimeMillis() + "");
        editor.commit();
    }

    private void saveCameraType() {
        SharedPreferences cameratypesettings = getSharedPreferences("camera", MODE_PRIVATE);
        SharedPreferences.Editor editor = cameratypesettings.edit();
        // Saves the current Communs.CAMERA_TYPE under "type" in the "camera" preferences,
        // committed synchronously.
        editor.putInt("type", Communs.CAMERA_TYPE);
        Log.e("type", Communs.CAMERA_TYPE + "");
        editor.commit();
    }

}
