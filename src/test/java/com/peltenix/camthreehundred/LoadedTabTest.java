/*
 * Tests the Loaded tab, which lists files from MainActivity.getAppDir(). Before each test the
 * activity is built and that folder emptied. Each test then writes files named from VIDEO or PHOTO
 * plus an extension and opens the tab with openTab(n). It acts on rows through tap(), which clicks
 * the row whose text equals the name and returns the dialog that opens. Started intents are read
 * back with next(), and where a screen must run, as for local video play or the GPS track, it is
 * built from that intent as a Robolectric activity.
 */
package com.peltenix.camthreehundred;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.peltenix.camthreehundred.act.MainActivity;
import com.peltenix.camthreehundred.act.NoGpsActivity;
import com.peltenix.camthreehundred.act.ShowImageActivity;
import com.peltenix.camthreehundred.act.TrajectoryActivity;
import com.peltenix.camthreehundred.act.VideoPlayActivityLocal;
import com.peltenix.camthreehundred.util.Communs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Loaded tab lists the downloaded files; open, play, share, delete, GPS track. */
@RunWith(RobolectricTestRunner.class)
public class LoadedTabTest extends AppTestBase {
    /**
     * Rows show names without the extension, so tap(list, VIDEO) matches the row for
     * 2024-01-02_03-04-05f.MP4.
     */
    static final String VIDEO = "2024-01-02_03-04-05f", PHOTO = "2024-01-02_03-05-00f";
    MainActivity main;
    File dir;

    @Before
    public void openApp() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        dir = MainActivity.getAppDir();
        // Files are deleted after the activity is built, so every test starts from an empty app
        // folder whatever earlier tests left.
        for (File file : dir.listFiles()) {
            file.delete();
        }
    }

    static void write(File file, String text) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    /** Shows the Loaded tab and waits until its list has n rows. */
    RecyclerView openTab(final int n) throws Exception {
        main.findViewById(R.id.item2).performClick();
        waitUntil(() -> {
            RecyclerView list = (RecyclerView) main.findViewById(R.id.recycle_local_file);
            // Both the adapter count and the laid-out children must equal n, because tap()
            // searches only children that have views.
            return list != null && list.getAdapter().getItemCount() == n && list.getChildCount() == n;
        });
        return (RecyclerView) main.findViewById(R.id.recycle_local_file);
    }

    /** Taps the row named name and returns the action dialog. */
    Dialog tap(RecyclerView list, String name) throws Exception {
        // Only laid-out children are searched; if no row text equals the name, an AssertionError
        // names the missing row.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.equals(((TextView) list.getChildAt(i).findViewById(R.id.tv_item)).getText().toString())) {
                list.getChildAt(i).performClick();
                waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
                return ShadowDialog.getLatestDialog();
            }
        }
        throw new AssertionError("no row " + name);
    }

    Intent next() {
        // Each call removes and returns the next started intent, or null once none remain, as the
        // loop in the last test relies on.
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void loadedTabOpensPlaysSharesAndTracksLocalFiles() throws Exception {
        File video = new File(dir, VIDEO + ".MP4");
        write(video, "video");
        // The .gpsk sidecar holds two points and is not listed itself: three files are written but
        // openTab expects two rows; the track later has to draw a two-point line from it.
        write(new File(dir, VIDEO + ".gpsk"), "<gps><point lat=\"22.5\" lon=\"114.0\" speed=\"40\"/>"
                + "<point lat=\"22.6\" lon=\"114.1\" speed=\"50\"/></gps>");
        try (FileOutputStream out = new FileOutputStream(new File(dir, PHOTO + ".JPG"))) {
            // A real 16×16 JPEG is encoded so the photo can be decoded, unlike the text-only photo
            // in the last test, whose share fails.
            Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        RecyclerView list = openTab(2);

        tap(list, PHOTO).findViewById(R.id.relative_palyback).performClick();
        assertEquals(ShowImageActivity.class.getName(), next().getComponent().getClassName());

        Dialog dialog = tap(list, VIDEO);
        dialog.findViewById(R.id.relative_palyback).performClick();
        // The playback item must close the dialog before the player screen opens.
        assertFalse(dialog.isShowing());
        // The listener and media info are set up after the click but before VideoPlayActivityLocal
        // is built from the captured intent, which is where the player is created; 5000 is the
        // clip length in milliseconds.
        final List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Uri.fromFile(video).toString()),
                new ShadowMediaPlayer.MediaInfo(5000, 0));
        Robolectric.buildActivity(VideoPlayActivityLocal.class, next()).setup();
        waitUntil(() -> players.size() == 1 && players.get(0).getState() == ShadowMediaPlayer.State.STARTED);

        // A video is shared through a chooser that wraps an ACTION_SEND whose stream URI comes
        // from the app's file provider authority.
        tap(list, VIDEO).findViewById(R.id.relative_share).performClick();
        Intent chooser = next();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.peltenix.camthreehundred.fileprovider", stream.getAuthority());

        // A photo is shared through the entry the media store makes of it.
        tap(list, PHOTO).findViewById(R.id.relative_share).performClick();
        share = next().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/*", share.getType());
        stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The URI must start with the external images URI plus a slash, that is, an entry in the
        // media store.
        assertTrue(String.valueOf(stream), stream.toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/"));

        tap(list, VIDEO).findViewById(R.id.relative_gps).performClick();
        // The track screen is built from the intent; its map must draw exactly one polyline, with
        // one point per entry in the .gpsk file.
        TrajectoryActivity trajectory = Robolectric.buildActivity(TrajectoryActivity.class, next()).setup().get();
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) trajectory.getSupportFragmentManager().findFragmentById(R.id.his_fragments))
                .getMapAsync(googleMap -> map[0] = googleMap);
        waitUntil(() -> map[0] != null && map[0].getPolylines().size() == 1);
        assertEquals(2, map[0].getPolylines().get(0).getPoints().size());
    }

    @Test
    public void deleteRemovesTheFileAndItsRowAndSkipsOtherFormats() throws Exception {
        // The .mov file is not listed, so openTab(1) sees only the MP4; deleting that row must
        // remove the MP4, keep the .mov and empty the adapter.
        File video = new File(dir, VIDEO + ".MP4"), other = new File(dir, VIDEO + ".mov");
        write(video, "video");
        write(other, "other");
        RecyclerView list = openTab(1);
        tap(list, VIDEO).findViewById(R.id.relative_delete).performClick();
        assertFalse(video.exists());
        assertTrue(other.exists());
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void trackOnlyForVideosAndWithoutGoogleOpensNoGps() throws Exception {
        write(new File(dir, VIDEO + ".MP4"), "video");
        write(new File(dir, PHOTO + ".JPG"), "photo");
        RecyclerView list = openTab(2);
        // The GPS item is hidden for a photo row.
        assertEquals(View.GONE, tap(list, PHOTO).findViewById(R.id.relative_gps).getVisibility());
        // Google is marked unavailable before the video is tapped, so its GPS item opens
        // NoGpsActivity rather than the track screen.
        Communs.GOOGLE_ENABLE = false;
        Dialog dialog = tap(list, VIDEO);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.relative_gps).getVisibility());
        dialog.findViewById(R.id.relative_gps).performClick();
        assertEquals(NoGpsActivity.class.getName(), next().getComponent().getClassName());

        // A photo that the media store cannot read is not shared, and the user is told.
        ShadowToast.reset();
        tap(list, PHOTO).findViewById(R.id.relative_share).performClick();
        // Every remaining started intent is drained, and none may be a chooser, since this PHOTO
        // file holds text rather than an image.
        for (Intent started = next(); started != null; started = next()) {
            assertNotEquals(Intent.ACTION_CHOOSER, started.getAction());
        }
        assertEquals(main.getString(R.string.fail), ShadowToast.getTextOfLatestToast());
    }
}
