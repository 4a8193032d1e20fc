/*
 * Walks the settings list opened from the main screen's top-bar icon. With no connection it holds
 * two entries, version and help. Setting CLICK_LOGIN and putting a camera report in
 * Communs.STATION_IP adds a third, device settings, whose first item leads to the Wi-Fi screen.
 * Each step takes the intent the previous activity started and builds the next screen from it
 * through open, which SetWiFiTest also uses.
 */
package com.peltenix.camthreehundred;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.peltenix.camthreehundred.act.DevSettingActivity;
import com.peltenix.camthreehundred.act.HelpActivity;
import com.peltenix.camthreehundred.act.MainActivity;
import com.peltenix.camthreehundred.act.SetWiFiActivity;
import com.peltenix.camthreehundred.act.SettingActivity;
import com.peltenix.camthreehundred.act.VersionActivity;
import com.peltenix.camthreehundred.util.Communs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The settings list from the top bar: version, help, and device settings when connected. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTestBase {
    /** A status report of the camera on its own Wi-Fi, as CameraSniffer keeps it in Communs.STATION_IP. */
    static final String REPORT = "ip=192.72.1.1\nhotspot_ip=192.72.1.1\nmode=VIDEO\nrecording=NO\n";

    /**
     * Runs both before and after each test, so connection statics never leak between tests.
     */
    @Before
    @After
    public void notConnected() {
        Communs.CLICK_LOGIN = false;
        Communs.STATION_IP = null;
    }

    @Test
    public void settingsListOpensVersionHelpAndDeviceSettings() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.getSupportActionBar().getCustomView().findViewById(R.id.img_setting).performClick();
        SettingActivity settings = open(main, SettingActivity.class);
        ListView list = settings.findViewById(R.id.list_view);
        // Without a connection, only version and help are listed.
        assertEquals(2, list.getAdapter().getCount());

        list.performItemClick(null, 0, 0);
        VersionActivity version = open(settings, VersionActivity.class);
        TextView firmware = version.findViewById(R.id.tv_dev_version);
        // The firmware version field fills in once the camera answers, and must then match
        // Communs.VERSION.
        waitUntil(() -> firmware.getText().toString().equals(Communs.VERSION));
        assertEquals("V3 2018-12-06 16:40", ((TextView) version.findViewById(R.id.tv_version)).getText().toString());
        assertEquals("1.7", ((TextView) version.findViewById(R.id.tv_dev_sign)).getText().toString());

        // Clicking on the same list reuses the settings activity, and open takes the newest start
        // from it.
        list.performItemClick(null, 1, 1);
        HelpActivity help = open(settings, HelpActivity.class);
        assertEquals(help.getString(R.string.help_1), ((TextView) help.findViewById(R.id.tx_1)).getText().toString());

        // Connected, with the camera's report at hand: the list has a third item.
        Communs.CLICK_LOGIN = true;
        // Both the login flag and a stored report must be present for the device entry to be
        // listed.
        Communs.STATION_IP = REPORT;
        // A new settings activity is built because the list is built at setup and does not change
        // when the statics do.
        settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        list = settings.findViewById(R.id.list_view);
        assertEquals(3, list.getAdapter().getCount());
        list.performItemClick(null, 2, 2);
        DevSettingActivity device = open(settings, DevSettingActivity.class);
        ((ListView) device.findViewById(R.id.list_view)).performItemClick(null, 0, 0);
        assertEquals(SetWiFiActivity.class.getName(),
                shadowOf(device).getNextStartedActivity().getComponent().getClassName());
    }

    /** Builds the activity that from started last, checking its class. */
    static <T extends Activity> T open(Activity from, Class<T> type) {
        // Consumes the recorded start, so the next call on the same activity returns only a later
        // one.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        // Builds and fully sets up the target with the started intent, so any extras it was given
        // are in place.
        return Robolectric.buildActivity(type, next).setup().get();
    }
}
