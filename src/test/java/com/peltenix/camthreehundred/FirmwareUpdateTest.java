package com.peltenix.camthreehundred;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.peltenix.camthreehundred.act.MainActivity;
import com.peltenix.camthreehundred.act.SettingActivity;
import com.peltenix.camthreehundred.act.VersionActivity;
import com.peltenix.camthreehundred.comment.CameraCommand;
import com.peltenix.camthreehundred.util.Communs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Robolectric.buildActivity;
import static org.robolectric.Shadows.shadowOf;

/** The firmware update, offered on connect and on the version screen when the camera's firmware is older. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest extends LiveTestBase {

    @After
    public void disconnected() {
        Communs.CLICK_LOGIN = false;
        Communs.STATION_IP = null;
        Communs.CAMERA_TYPE = 3;
    }

    @Test
    public void connectOffersUpdateOfOlderFirmware() throws Exception {
        camera.setFirmware("CARDV_1.6");
        MainActivity main = home("CARDV-5A3C").get();
        main.findViewById(R.id.v_connect_wifi).performClick();
        waitUntil(() -> shadowOf(app).getLatestPopupWindow() != null && shadowOf(app).getLatestPopupWindow().isShowing());
        PopupWindow first = shadowOf(app).getLatestPopupWindow();
        confirmOnDroppingLink(first);

        main.findViewById(R.id.v_connect_wifi).performClick();
        waitUntil(() -> shadowOf(app).getLatestPopupWindow() != first && shadowOf(app).getLatestPopupWindow().isShowing());
        confirmRunsUpdate(shadowOf(app).getLatestPopupWindow());
        assertNull(playing());
    }

    @Test
    public void versionScreenUploadsFlashesAndUpdatesFirmware() throws Exception {
        camera.setFirmware("CARDV_1.6");
        Communs.CAMERA_TYPE = 5;
        Communs.CLICK_LOGIN = true;
        Communs.STATION_IP = SettingsTest.REPORT;
        SettingActivity settings = buildActivity(SettingActivity.class).setup().get();
        VersionActivity version = openVersion(settings, "CARDV_1.6");
        version.findViewById(R.id.tv_dev_version).performClick();
        confirmOnDroppingLink(shadowOf(app).getLatestPopupWindow());
        // The update no longer holds the screen.
        assertFalse(version.onKeyDown(KeyEvent.KEYCODE_HOME, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HOME)));

        version.findViewById(R.id.tv_dev_version).performClick();
        PopupWindow offer = shadowOf(app).getLatestPopupWindow();
        confirmRunsUpdate(offer);

        // A camera on the app's firmware is offered no update.
        version = openVersion(settings, Communs.VERSION);
        version.findViewById(R.id.tv_dev_version).performClick();
        assertSame(offer, shadowOf(app).getLatestPopupWindow());
    }

    /** Confirms the offer while the link to the camera drops every connection: the user is told, nothing is flashed. */
    private void confirmOnDroppingLink(PopupWindow offer) throws Exception {
        ShadowToast.reset();
        try (ServerSocket dropping = new ServerSocket(0)) {
            new Thread(() -> {
                while (true) {
                    try {
                        dropping.accept().close();
                    } catch (IOException e) {
                        return;
                    }
                }
            }).start();
            System.setProperty("http.proxyPort", String.valueOf(dropping.getLocalPort()));
            offer.getContentView().findViewById(R.id.text_sharewe).performClick();
            // The clock stands while the failure comes in: a body that fit in the socket buffer
            // reaches 100% and schedules the flash 4 s on, which the failure must cancel first.
            long end = System.currentTimeMillis() + 15000;
            while (!app.getString(R.string.fail).equals(ShadowToast.getTextOfLatestToast())) {
                assertTrue("no failure reported", System.currentTimeMillis() < end);
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
        } finally {
            System.setProperty("http.proxyPort", String.valueOf(camera.port()));
        }
        assertFalse(new File(camera.root(), "firmware.bin").exists());
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
    }

    /** Confirms the offer: the camera gets the shipped image with progress, flashes it and reports the app's version. */
    private void confirmRunsUpdate(PopupWindow offer) throws Exception {
        assertTrue(offer.isShowing());
        offer.getContentView().findViewById(R.id.text_sharewe).performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog
                && "100%".equals(shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString()));
        Dialog progress = ShadowDialog.getLatestDialog();
        // After the flash command comes the update command; its reply would restart the app and
        // end the process (System.exit), so it is dropped.
        Message update = SetWiFiTest.nextResultOf("GoUpdate");
        update.getTarget().removeMessages(update.what, update.obj);
        assertFalse(progress.isShowing());
        try (InputStream asset = app.getAssets().open("SD_CarDV.bin")) {
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(new File(camera.root(), "firmware.bin").toPath()));
        }
        assertTrue(CameraCommand.sendRequest(CameraCommand.commandOtaVersionUrl()).contains("FWversion=" + Communs.VERSION));
    }

    private VersionActivity openVersion(SettingActivity settings, String firmware) throws Exception {
        ((ListView) settings.findViewById(R.id.list_view)).performItemClick(null, 0, 0);
        VersionActivity version = SettingsTest.open(settings, VersionActivity.class);
        TextView shown = version.findViewById(R.id.tv_dev_version);
        waitUntil(() -> shown.getText().toString().equals(firmware));
        return version;
    }
}
