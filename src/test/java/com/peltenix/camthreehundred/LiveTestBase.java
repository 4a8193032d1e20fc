package com.peltenix.camthreehundred;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.peltenix.camthreehundred.act.MainActivity;
import com.peltenix.camthreehundred.comment.CameraCommand;
import com.peltenix.camthreehundred.fragment.CMDVideoFragment;
import com.peltenix.camthreehundred.fragment.HomeFragment;
import com.peltenix.camthreehundred.tool.WifiHelper;
import com.peltenix.camthreehundred.util.Communs;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import stubs.CameraStandIn;

import static org.robolectric.Shadows.shadowOf;

/** The home tab's tests: a fresh camera each test, the phone on a Wi-Fi, the live stream playable. */
public abstract class LiveTestBase extends AppTestBase {
    /**
     * STREAM is the live stream at the camera's own address; STATION_STREAM is the one expected
     * when the camera is reached on the phone's hotspot at 192.168.43.100.
     */
    static final String STREAM = "rtsp://192.72.1.1/liveRTSP/av4";
    static final String STATION_STREAM = "rtsp://192.168.43.100/liveRTSP/av4";
    /**
     * Filled by the create listener with every MediaPlayer made during the test. JUnit creates a
     * new test instance for each test, so the list starts empty each time.
     */
    final List<MediaPlayer> players = new ArrayList<>();
    Application app;
    ActivityController<MainActivity> controller;
    Sensor accelerometer;

    @Before
    public void freshCamera() throws Exception {
        // Stopping the previous camera and starting a new one keeps files and mode changes made by
        // an earlier test from leaking into this one.
        camera.stop();
        camera = CameraStandIn.start(0, null);
        System.setProperty("http.proxyPort", String.valueOf(camera.port()));
        // These static fields outlive each activity within the same JVM, so they are cleared
        // before every test.
        CMDVideoFragment.mRecordStatus = "";
        CMDVideoFragment.mUIMode = "";
        Communs.STATION_IP = null;
        Communs.CLICK_LOGIN = false;
        Communs.FULLSCREEN = false;
        Communs.ISPORTIONT = false;
        // The sniffer may not exist yet, for example before any home fragment has been created, so
        // its camera IP is cleared only when it is there.
        if (HomeFragment.GetCameraSniffer() != null) {
            HomeFragment.GetCameraSniffer().setCameraIp(null);
        }
        app = RuntimeEnvironment.getApplication();
        Field helper = WifiHelper.class.getDeclaredField("sInstance");  // holds an earlier test's WifiManager
        helper.setAccessible(true);
        // Setting the static field to null drops the reference to the old WifiManager.
        helper.set(null, null);
        for (String url : new String[]{STREAM, STATION_STREAM}) {
            // The shadow player needs media info for a data source before it can be prepared;
            // 60000 is the duration in milliseconds and 0 the preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(url)), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // An accelerometer is added to the shadow SensorManager so the activity can find one to
        // listen to; HomeTabTest sends events through it.
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(accelerometer);
        ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // Location is switched on and the network provider enabled, which is the provider that
        // fix() in HomeTabTest uses.
        locations.setLocationEnabled(true);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    /** Closes the home tab, so its live view sends nothing to the next test's camera. */
    @After
    public void closeHome() {
        // The guard covers tests that never built the activity; the pause, stop, destroy order
        // follows the activity lifecycle.
        if (controller != null) {
            controller.pause().stop().destroy();
            controller = null;
        }
    }

    /** The home tab, with the phone on the Wi-Fi named ssid. */
    ActivityController<MainActivity> home(String ssid) {
        // The SSID is placed in the shadow WifiManager before the activity is built, so it is
        // already in place during setup.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        // setup() takes the activity through create, start and resume, and the controller is kept
        // so closeHome can tear it down.
        return controller = Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Clicks connect on the camera's Wi-Fi and waits for the live stream to play. */
    MainActivity connected(String ssid) throws Exception {
        MainActivity main = home(ssid).get();
        main.findViewById(R.id.v_connect_wifi).performClick();
        waitUntil(() -> playing() != null);
        return main;
    }

    ShadowMediaPlayer playing() {
        // Defaults to the camera's own stream, not the hotspot one.
        return playing(STREAM);
    }

    /** The player of the live stream once it plays, else null. */
    ShadowMediaPlayer playing(String url) {
        // Returns the first recorded player that is both STARTED and set to the given URL; a
        // player that is only prepared, or one on another URL, is skipped.
        for (MediaPlayer p : players) {
            ShadowMediaPlayer s = shadowOf(p);
            if (s.getState() == ShadowMediaPlayer.State.STARTED
                    && s.getDataSource().equals(DataSource.toDataSource(app, Uri.parse(url)))) {
                return s;
            }
        }
        return null;
    }

    /** What the camera answers to a get of property (read from the test, not through the app). */
    static String cameraSays(String property) throws Exception {
        // Goes through the proxy port set in freshCamera and returns the camera's raw answer to
        // the get.
        return CameraCommand.sendRequest(new URL("http://192.72.1.1/cgi-bin/Config.cgi?action=get&property=" + property));
    }

    /** The camera's preview status (record=, mode=). */
    static String status() throws Exception {
        // String.valueOf turns a null answer into "null", so callers can call contains() without a
        // null check.
        return String.valueOf(cameraSays("Camera.Preview.MJPEG.status"));
    }

    static String cameraDoes(String property, String value) throws Exception {
        // Property and value are concatenated as given; for example, cameraDoes("Net", "station")
        // sends action=set&property=Net&value=station.
        return CameraCommand.sendRequest(new URL("http://192.72.1.1/cgi-bin/Config.cgi?action=set&property="
                + property + "&value=" + value));
    }
}
