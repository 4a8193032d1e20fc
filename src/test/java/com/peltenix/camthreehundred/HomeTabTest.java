package com.peltenix.camthreehundred;

import android.Manifest;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.peltenix.camthreehundred.act.MainActivity;
import com.peltenix.camthreehundred.util.Communs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The connected home tab: snapshot, full screen / map / Wi-Fi off, the phone on the map. */
@RunWith(RobolectricTestRunner.class)
public class HomeTabTest extends LiveTestBase {

    @Test
    public void snapshotSavesPhotoOnCamera() throws Exception {
        // LiveTestBase grants only the location permissions, so the storage pair is granted here,
        // before the activity is built by connected().
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        MainActivity main = connected("CARDV-5A3C");
        // The count is taken after connecting, so files the camera already holds are excluded and
        // the click must add exactly one file to SD/Photo/F.
        int before = new File(camera.root(), "SD/Photo/F").list().length;
        main.findViewById(R.id.ib_photo).performClick();
        // Waiting for the saved toast, rather than polling the folder, means the count is compared
        // only after the app has reported success.
        waitUntil(() -> main.getString(R.string.saved).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(before + 1, new File(camera.root(), "SD/Photo/F").list().length);
    }

    @Test
    public void rotationMapEnlargeAndWifiOff() throws Exception {
        MainActivity main = connected("CARDV-5A3C");
        View playArea = main.findViewById(R.id.v_play_bg), below = main.findViewById(R.id.relativeLayout_view);
        int height = playArea.getLayoutParams().height;

        // A reading of 9.8 on the x axis alone, gravity along the phone's side, is delivered to
        // every listener registered for the accelerometer added in LiveTestBase.
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[]{9.8f, 0f, 0f}).build());  // phone on its side
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.getRequestedOrientation());
        // Requesting an orientation does not change the configuration the activity sees here, so
        // the landscape qualifier and configuration change are applied by hand to reach the
        // full-screen layout.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        assertTrue(Communs.FULLSCREEN);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, playArea.getLayoutParams().height);
        assertEquals(View.GONE, below.getVisibility());
        assertFalse(main.getSupportActionBar().isShowing());
        // Back in portrait, the play area must return to the height saved before rotating, and the
        // views below and the tab bar must show again.
        RuntimeEnvironment.setQualifiers("+port");
        controller.configurationChange();
        assertEquals(height, playArea.getLayoutParams().height);
        assertEquals(View.VISIBLE, below.getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.v_tabbar).getVisibility());

        // The enlarge button toggles v_left: the first click hides it and the second shows it
        // again.
        main.findViewById(R.id.image_enlarge).performClick();
        assertEquals(View.GONE, main.findViewById(R.id.v_left).getVisibility());
        main.findViewById(R.id.image_enlarge).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.v_left).getVisibility());

        // After Wi-Fi off, the wait ends once the video fragment is no longer added; the connect
        // button must then show and no live-stream player may be in the STARTED state.
        main.wifi_off.performClick();
        waitUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.v_video).isAdded() == false);
        assertEquals(View.VISIBLE, main.findViewById(R.id.v_connect_wifi).getVisibility());
        assertNull(playing());
        // Clicking connect again must start a new live player, with the camera still reporting
        // that it records.
        main.findViewById(R.id.v_connect_wifi).performClick();  // and connects again
        waitUntil(() -> playing() != null);
        assertTrue(status().contains("record=Recording"));
    }

    @Test
    public void mapShowsPhoneLocation() throws Exception {
        MainActivity main = connected("CARDV-5A3C");
        // A one-element array lets the getMapAsync callback hand the map out of the lambda.
        final GoogleMap[] map = new GoogleMap[1];
        ((MapView) main.findViewById(R.id.goomaps)).getMapAsync(m -> map[0] = m);
        waitUntil(() -> map[0] != null);
        ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // The first fix at 22.54 must produce one marker and move the map camera's target there,
        // both checked to within 1e-9.
        locations.simulateLocation(fix(22.54, 114.05));
        waitUntil(() -> map[0].getMarkers().size() == 1);
        assertEquals(22.54, map[0].getMarkers().get(0).getPosition().latitude, 1e-9);
        assertEquals(22.54, map[0].getCameraPosition().target.latitude, 1e-9);

        // Eleven seconds of main-looper time pass before the second fix; the single marker must
        // then move to 22.56 instead of a second marker being added.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        locations.simulateLocation(fix(22.56, 114.07));
        waitUntil(() -> map[0].getMarkers().get(0).getPosition().latitude == 22.56);
        assertEquals(1, map[0].getMarkers().size());
    }

    /**
     * Builds a network-provider fix stamped with both the wall-clock time and the elapsed-realtime
     * clock, so it reads as current; only latitude and longitude are set.
     */
    private static Location fix(double lat, double lon) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }
}
