/*
 * Starts SplashActivity under Robolectric, waits for it to finish on its own, and checks that it
 * hands over to MainActivity. It then builds MainActivity from that same intent with only the
 * camera permission granted. Finally it checks that the activity made a permission request during
 * setup and shows its tab bar, Wi-Fi connect view, settings icon in the custom action bar and the
 * wifi_off view.
 */
package com.peltenix.camthreehundred;

import android.Manifest;
import android.content.Intent;
import android.view.View;

import com.peltenix.camthreehundred.act.MainActivity;
import com.peltenix.camthreehundred.act.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** The launcher opens the home tab with its tab bar, connect button and top bar. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestBase {

    @Test
    public void splashOpensHomeTab() throws Exception {
        final SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        // The splash moves on by itself, so the test polls until it is finishing; reading the next
        // started intent before then could find none yet.
        waitUntil(() -> splash.isFinishing());
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // Camera allowed, storage not yet: the missing one is still asked for.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Building from the splash's own intent gives MainActivity the same component and any
        // extras the splash put in it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // This passes whenever any permission request was made during setup; with camera already
        // granted, the request is expected to cover what is still missing.
        assertNotNull(shadowOf(main).getLastRequestedPermission());
        assertEquals(View.VISIBLE, main.findViewById(R.id.v_tabbar).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.v_connect_wifi).getVisibility());
        assertNotNull(main.getSupportActionBar().getCustomView().findViewById(R.id.img_setting));
        assertEquals(View.VISIBLE, main.wifi_off.getVisibility());
    }
}
