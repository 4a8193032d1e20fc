/*
 * Opens the camera Wi-Fi screen through the device settings list and checks what reaches the
 * camera for four cases: a new access-point password, rejected passwords, a send while the camera
 * is unreachable, and a switch to hotspot (station) mode. Connection state is held in Communs
 * statics and in the home screen's sniffer, so it is set before and cleared after every test.
 * nextResultOf stops the main looper just before an AsyncTask's result would reach onPostExecute,
 * and reply reads that result. The test can then drop the result or let it run, inspecting a reply
 * before the screen reacts to it.
 */
package com.peltenix.camthreehundred;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.os.Message;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.peltenix.camthreehundred.act.DevSettingActivity;
import com.peltenix.camthreehundred.act.SetWiFiActivity;
import com.peltenix.camthreehundred.comment.CameraCommand;
import com.peltenix.camthreehundred.fragment.HomeFragment;
import com.peltenix.camthreehundred.util.Communs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.ServerSocket;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The camera's Wi-Fi settings, reached from the device settings while connected. */
@RunWith(RobolectricTestRunner.class)
public class SetWiFiTest extends AppTestBase {

    @Before
    public void connected() {
        // Clears state first, in case an earlier test stopped before its own cleanup.
        disconnected();
        Communs.CLICK_LOGIN = true;
    }

    /** Also forgets a station address the home screen learned: the camera is its access point again. */
    @After
    public void disconnected() {
        Communs.CLICK_LOGIN = false;
        Communs.STATION_IP = null;
        Communs.TOSTATION = false;
        // The sniffer exists only once the home screen has made one, so it is checked for null
        // first.
        if (HomeFragment.GetCameraSniffer() != null) {
            HomeFragment.GetCameraSniffer().setCameraIp(null);
        }
    }

    @Test
    public void newPasswordIsSavedAndCameraWifiRestarts() throws Exception {
        SetWiFiActivity wifi = openWifiSettings();
        // Once loaded, the name field shows the camera's current network name.
        assertEquals("CARDV-5A3C", ((TextView) wifi.findViewById(R.id.et_wifi_name)).getText().toString());
        ((EditText) wifi.findViewById(R.id.et_wifi_pwd)).setText("drive2024");
        wifi.findViewById(R.id.btn_confirm).performClick();

        // The reply to the reactivate command would end the process: check it and drop it.
        Message reset = nextResultOf("NetworkConfigurationSendReset");
        String reply = reply(reset);
        // Removing the queued result by its what and obj means onPostExecute never runs for it.
        reset.getTarget().removeMessages(reset.what, reset.obj);
        assertTrue(reply, reply.contains("OK"));
        // The camera now reports the new key on its own line.
        assertTrue(cameraWifi().contains("Wifi.Key=drive2024\n"));
        // The login flag is already cleared by the time the reset reply arrives.
        assertFalse(Communs.CLICK_LOGIN);

        // No waiting indicator is left up.
        waitUntil(() -> wifi.isFinishing());
        // Every dialog shown during the test must be dismissed by the time the screen finishes.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog.isShowing());
        }
    }

    @Test
    public void badPasswordsAreNotSent() throws Exception {
        SetWiFiActivity wifi = openWifiSettings();
        String before = cameraWifi();
        EditText pwd = wifi.findViewById(R.id.et_wifi_pwd);
        // Each row pairs a password with the toast it must produce: 7 and 15 characters are both
        // rejected for length, and a hyphen counts as a special character, while the 9-character
        // password used in the other tests is accepted.
        String[][] cases = {{"", wifi.getString(R.string.alt_no_wifi_pwd)},
                {"abc1234", wifi.getString(R.string.alt_pwd_length)},
                {"Kestrel2077abc9", wifi.getString(R.string.alt_pwd_length)},
                {"abc-1234", wifi.getString(R.string.alt_pwd_special)}};
        for (String[] c : cases) {
            // Reset so each case's toast is its own and not one left by the previous case.
            ShadowToast.reset();
            pwd.setText(c[0]);
            wifi.findViewById(R.id.btn_confirm).performClick();
            // The password serves as the failure message, naming the case that failed.
            assertEquals(c[0], c[1], ShadowToast.getTextOfLatestToast());
        }
        // No request went out: sending shows the waiting indicator at once.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(before, cameraWifi());
    }

    @Test
    public void cameraGoneWhileSendingChangesNothing() throws Exception {
        SetWiFiActivity wifi = openWifiSettings();
        int dead;
        // Port 0 asks the system for a free port; the socket is closed at once, leaving that port
        // with no listener.
        try (ServerSocket socket = new ServerSocket(0)) {
            dead = socket.getLocalPort();
        }
        // Requests go through the HTTP proxy, so pointing the proxy at the freed port makes every
        // request fail.
        System.setProperty("http.proxyPort", String.valueOf(dead));
        try {
            ((EditText) wifi.findViewById(R.id.et_wifi_pwd)).setText("drive2024");
            wifi.findViewById(R.id.btn_confirm).performClick();
            // The waiting dialog closing marks the end of the failed send.
            waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        } finally {
            // The proxy is restored to the camera's port even when the wait fails, so later tests
            // reach the camera.
            System.setProperty("http.proxyPort", String.valueOf(camera.port()));
        }
        // After the failure, the screen stays open and the connection is still marked as logged
        // in.
        assertFalse(wifi.isFinishing());
        assertTrue(Communs.CLICK_LOGIN);
    }

    @Test
    public void hotspotSettingsSwitchCameraToStationMode() throws Exception {
        SetWiFiActivity wifi = openWifiSettings();
        ((EditText) wifi.findViewById(R.id.et_stationwifi_name)).setText("MyPhone");
        ((EditText) wifi.findViewById(R.id.et_stationwifi_pwd)).setText("hotspot99");
        wifi.findViewById(R.id.btn_station_confirm).performClick();

        // Only an OK reply keeps the process alive on this path, so it is checked before it runs.
        assertTrue(reply(nextResultOf("NetworkConfigurationSendReset")).contains("OK"));
        waitUntil(() -> Communs.TOSTATION && wifi.isFinishing());
        assertTrue(cameraWifi().contains("Hotspot.SSID=MyPhone\n0\nOK\nHotspot.Key=hotspot99\n"));
        assertEquals(wifi.getString(R.string.wait), ShadowToast.getTextOfLatestToast());
        assertEquals("com.android.settings.TetherSettings",
                shadowOf(wifi).getNextStartedActivity().getComponent().getClassName());
        // Station mode is also remembered in the STATION preferences file.
        assertTrue(wifi.getSharedPreferences(Communs.STATION, Context.MODE_PRIVATE).getBoolean("station", false));
    }

    private SetWiFiActivity openWifiSettings() throws Exception {
        DevSettingActivity device = Robolectric.buildActivity(DevSettingActivity.class).setup().get();
        ((ListView) device.findViewById(R.id.list_view)).performItemClick(null, 0, 0);
        SetWiFiActivity wifi = SettingsTest.open(device, SetWiFiActivity.class);
        EditText pwd = wifi.findViewById(R.id.et_wifi_pwd);
        assertTrue(pwd.isEnabled());
        // The password field is filled once the camera's current settings arrive, which shows they
        // have loaded.
        waitUntil(() -> pwd.getText().length() > 0);
        return wifi;
    }

    private static String cameraWifi() {
        // Asks the camera for its current Wi-Fi settings and returns the raw reply text.
        return CameraCommand.sendRequest(CameraCommand.commandWifiInfoUrl());
    }

    /**
     * Runs the main looper task by task (with its clock) until its next task would hand the reply
     * of the AsyncTask class named task to onPostExecute, and returns that task without running it.
     */
    static Message nextResultOf(String task) throws Exception {
        Looper main = Looper.getMainLooper();
        // The 15-second limit is measured on the wall clock, not on the looper's clock, which is
        // advanced here.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            Message head;
            // The message queue's head is read by reflection under the queue's lock, the same lock
            // posting messages uses.
            synchronized (main.getQueue()) {
                head = ReflectionHelpers.getField(main.getQueue(), "mMessages");
            }
            if (head != null && head.obj != null && head.obj.getClass().getName().endsWith("AsyncTaskResult")
                    && ReflectionHelpers.getField(head.obj, "mTask").getClass().getSimpleName().equals(task)) {
                return head;
            }
            if (!shadowOf(main).isIdle()) {
                // Pending work runs one task at a time so the loop can stop before the wanted
                // result.
                shadowOf(main).runOneTask();
            } else {
                // When idle, the clock moves 20 ms so delayed tasks come due, and a 5 ms sleep
                // gives background threads time to post.
                ShadowSystemClock.advanceBy(Duration.ofMillis(20));
                Thread.sleep(5);
            }
        }
        fail("no reply for " + task);
        return null;
    }

    static String reply(Message result) {
        // The result holder keeps onPostExecute's argument as the first element of its data array.
        return (String) ((Object[]) ReflectionHelpers.getField(result.obj, "mData"))[0];
    }
}
