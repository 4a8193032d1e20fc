package com.peltenix.camthreehundred;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.peltenix.camthreehundred.act.MainActivity;
import com.peltenix.camthreehundred.fragment.CMDVideoFragment;
import com.peltenix.camthreehundred.fragment.MapFragments;
import com.peltenix.camthreehundred.mdc.CameraSniffer;
import com.peltenix.camthreehundred.util.Communs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Connect (camera's Wi-Fi, phone hotspot, neither), then the live view and the camera's answers. */
@RunWith(RobolectricTestRunner.class)
public class LiveViewTest extends LiveTestBase {

    @Test
    public void connectOnCameraWifiShowsLiveViewAndMap() throws Exception {
        ShadowLocationManager gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // The base enables only the network provider, so GPS is switched on here for the speed fix
        // sent below.
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        MainActivity main = connected("CARDV-5A3C");
        assertEquals(View.GONE, main.findViewById(R.id.v_bg).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.v_connect_wifi).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.v_right).getVisibility());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.v_video) instanceof CMDVideoFragment);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.linerlayout_view) instanceof MapFragments);
        // Connecting on this SSID must leave the static camera type at 3.
        assertEquals(3, Communs.CAMERA_TYPE);

        // Location speed is in metres per second, so 12.5 m/s × 3.6 gives the 45 km/h expected in
        // the speed text.
        Location moving = new Location(LocationManager.GPS_PROVIDER);
        moving.setSpeed(12.5f);
        gps.simulateLocation(moving);
        // Idling runs the location callback posted to the main looper before the text is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("45", ((TextView) main.findViewById(R.id.text_video_speed)).getText().toString());
    }

    @Test
    public void connectWithoutLocationOrCameraWifi() throws Exception {
        // With location off, connect must show the enable-location toast, start the location
        // source settings screen, and leave the background view showing.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        MainActivity main = home("CARDV-5A3C").get();
        main.findViewById(R.id.v_connect_wifi).performClick();
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(main.getString(R.string.please_enable_location_service), ShadowToast.getTextOfLatestToast());
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
        assertEquals(View.VISIBLE, main.findViewById(R.id.v_bg).getVisibility());

        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        // A second activity is built on a network that is not the camera's, with location back on.
        main = home("HomeNet").get();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(Looper.getMainLooper()).idle();  // the hidden map loads and turns Wi-Fi on
        // Wi-Fi is switched off after the map has turned it on, so the click itself must turn it
        // back on; the wait is for a dialog that contains dialog_button.
        wifi.setWifiEnabled(false);
        main.findViewById(R.id.v_connect_wifi).performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button) != null);
        assertTrue(wifi.isWifiEnabled());
        assertEquals(View.VISIBLE, main.findViewById(R.id.v_bg).getVisibility());
    }

    @Test
    public void connectToCameraOnPhoneHotspot() throws Exception {
        MainActivity main = home("HomeNet").get();
        cameraDoes("Net", "station");  // the camera joins the phone's hotspot and reports its address there
        // The connect click waits until the sniffer reports the same host as STATION_STREAM, so
        // the app has an address to play from.
        waitUntil(() -> "192.168.43.100".equals(CameraSniffer.getHotspot_CameraIP(Communs.STATION_IP)));
        main.findViewById(R.id.v_connect_wifi).performClick();
        waitUntil(() -> playing(STATION_STREAM) != null);
        // On the hotspot, the played stream must be STATION_STREAM and the map tip must stay
        // hidden.
        assertEquals(View.GONE, main.findViewById(R.id.relative_map_tip).getVisibility());
    }

    @Test
    public void liveViewPlaysRecordsAndSwitchesCamera() throws Exception {
        MainActivity main = connected("CARDV-500-7A1B");
        assertTrue(status().contains("record=Recording"));
        View dot = main.findViewById(R.id.img_red_dot);
        waitUntil(() -> dot.getVisibility() == View.VISIBLE);
        TextView clock = main.findViewById(R.id.curdate);
        waitUntil(() -> clock.getText().length() > 0);
        // The on-screen clock is parsed with a US locale and must lie within 60000 ms, one minute,
        // of the test's clock; the failure message shows the text.
        long shown = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US).parse(clock.getText().toString()).getTime();
        assertTrue(clock.getText().toString(), Math.abs(shown - System.currentTimeMillis()) < 60000);

        // The first player is kept, so the switch must create and start a different one, and the
        // camera must then report its first preview source as rear.
        ShadowMediaPlayer first = playing();
        main.findViewById(R.id.image_video_change).performClick();
        waitUntil(() -> playing() != null && playing() != first);
        assertTrue(cameraSays("Camera.Preview.Source.1.Camid").contains("Camid=rear"));
    }

    @Test
    public void cameraReportsChangeRecordAndMode() throws Exception {
        MainActivity main = connected("CARDV-5A3C");
        View dot = main.findViewById(R.id.img_red_dot);
        cameraDoes("Video", "record");  // stopped on the camera itself: it reports recording=NO
        // The flag is awaited before the dot, so the red dot is checked only once the app has
        // taken in the camera's report.
        waitUntil(() -> !Communs.VIDEO_RECORD);
        waitUntil(() -> dot.getVisibility() == View.GONE);

        camera.setMode("SETTINGS");
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(main.getString(R.string.waitmode), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertNull(playing());
    }

    @Test
    public void cameraInPlaybackRefusesRecordAndSwitch() throws Exception {
        // The camera enters playback before the activity exists, so the first connect finds it
        // there: the app shows the videomode alert, still plays the stream, and the camera reports
        // Standby.
        cameraDoes("Playback", "enter");
        MainActivity main = home("CARDV-500-7A1B").get();
        main.findViewById(R.id.v_connect_wifi).performClick();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(main.getString(R.string.videomode), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        waitUntil(() -> playing() != null);
        assertTrue(status().contains("record=Standby"));

        ShadowMediaPlayer first = playing();
        main.findViewById(R.id.image_video_change).performClick();  // 709: stays on the front camera
        waitUntil(() -> playing() != null && playing() != first);
        // Only after playback is exited does the second switch take effect, as Camid=rear
        // confirms.
        cameraDoes("Playback", "exit");
        ShadowMediaPlayer second = playing();
        main.findViewById(R.id.image_video_change).performClick();
        waitUntil(() -> playing() != null && playing() != second);
        assertTrue(cameraSays("Camera.Preview.Source.1.Camid").contains("Camid=rear"));
    }
}
