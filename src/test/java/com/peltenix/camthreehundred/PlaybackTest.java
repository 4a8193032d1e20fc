package com.peltenix.camthreehundred;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.peltenix.camthreehundred.act.MainActivity;
import com.peltenix.camthreehundred.act.TrajectoryActivity;
import com.peltenix.camthreehundred.comment.CameraCommand;
import com.peltenix.camthreehundred.fragment.MapFragments;
import com.peltenix.camthreehundred.fragment.PlayBackFileFragmnt;
import com.peltenix.camthreehundred.fragment.VideoPlayFragment;
import com.peltenix.camthreehundred.mdc.FileNode;
import com.peltenix.camthreehundred.nicevideoplayer.NiceVideoPlayer;
import com.peltenix.camthreehundred.nicevideoplayer.TxVideoPlayerController;
import com.peltenix.camthreehundred.util.Communs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.ServerSocket;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Playback of the camera's files from the connected home tab (a screen tall enough to show the lists). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class PlaybackTest extends LiveTestBase {

    /** The home tab, connected on the phone's Wi-Fi ssid, once the live view has started and the camera records. */
    MainActivity connect(String ssid) throws Exception {
        // BUTTON_ENABLE is set true and mFilelistId to 3 before connecting; cameraOrFileGone
        // checks that mFilelistId is still 3 after a failed open.
        Communs.BUTTON_ENABLE = true;
        Communs.mFilelistId = 3;
        MainActivity main = connected(ssid);
        // Waiting for the camera to report recording, not just for the player, gives every test
        // the same starting mode.
        waitUntil(() -> status().contains("record=Recording"));
        return main;
    }

    /** Taps a playback button and waits for the whole camera list. */
    static RecyclerView open(MainActivity main, int button) throws Exception {
        main.findViewById(button).performClick();
        // The wait ends when the fragment in the map slot has become PlayBackFileFragmnt; then the
        // list is looked up inside it.
        waitUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.linerlayout_view) instanceof PlayBackFileFragmnt);
        return list(main, R.id.recycle_sd_file);
    }

    static RecyclerView list(MainActivity main, int id) throws Exception {
        // The list is looked up once, before waiting, so the fragment's view must already exist;
        // the wait then needs buttons enabled and at least one row laid out.
        Fragment playback = main.getSupportFragmentManager().findFragmentById(R.id.linerlayout_view);
        RecyclerView list = (RecyclerView) playback.getView().findViewById(id);
        waitUntil(() -> Communs.BUTTON_ENABLE && list.getChildCount() > 0);
        return list;
    }

    static FileNode row(RecyclerView list, int i) throws Exception {
        // A RecyclerView binds only the positions near view, so the test scrolls and waits for a
        // holder before reading the FileNode from the item view's tag.
        list.scrollToPosition(i);
        waitUntil(() -> list.findViewHolderForAdapterPosition(i) != null);
        return (FileNode) list.findViewHolderForAdapterPosition(i).itemView.getTag();
    }

    /** Taps the row, then the item of the dialog it opens; returns the dialog. */
    static Dialog tap(RecyclerView list, int i, int item) throws Exception {
        row(list, i);
        list.findViewHolderForAdapterPosition(i).itemView.performClick();
        // The latest dialog is taken as the one the row click opened, and it must be showing
        // before its item is clicked.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(item).performClick();
        return dialog;
    }

    static int onCamera(String folder, String ext) {
        return new File(camera.root(), "SD/" + folder).list((d, n) -> n.endsWith(ext)).length;
    }

    static TxVideoPlayerController controllerIn(View v) {
        // Depth-first search of the view tree that returns the first TxVideoPlayerController
        // found, or null if there is none.
        if (v instanceof TxVideoPlayerController) return (TxVideoPlayerController) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TxVideoPlayerController c = controllerIn(((ViewGroup) v).getChildAt(i));
            if (c != null) return c;
        }
        return null;
    }

    @Test
    public void playback() throws Exception {
        // The SSID is passed in quotes, the form WifiInfo.getSSID gives for a named network.
        MainActivity main = connect("\"CARDV-5A3C\"");
        RecyclerView list = open(main, R.id.recycle_back);
        assertTrue(status().contains("mode=Playbackmode"));
        // With more than 16 clips on the camera, the equal count shows the later page was fetched
        // as well.
        assertTrue(onCamera("Normal/F", ".MP4") > 16); // two pages
        assertEquals(onCamera("Normal/F", ".MP4"), list.getAdapter().getItemCount());

        FileNode first = row(list, 0);
        // The clip URL is the camera IP followed by the node's path; the media info gives a 5000
        // ms clip with a 100 ms preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://" + CameraCommand.getCameraIp() + first.mName),
                new ShadowMediaPlayer.MediaInfo(5000, 100));
        tap(list, 0, R.id.relative_palyback);
        waitUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.v_video) instanceof VideoPlayFragment);
        controllerIn(Communs.mNiceVideoPlayer).getChildAt(1).performClick(); // the start button on the cover
        waitUntil(() -> Communs.mNiceVideoPlayer.isPlaying());

        FileNode second = row(list, 1);
        tap(list, 1, R.id.relative_dwonload);
        // The download shows a progress dialog whose maximum is the file size in KB by integer
        // division; for example, 2500000 bytes gives 2441.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        File dir = MainActivity.getAppDir();
        // Front clips are stored as mTime + "f" plus the extension; the wait needs the dialog
        // closed and the .gpsk written, and then the MP4 must match the camera's size byte for
        // byte.
        waitUntil(() -> !progress.isShowing() && new File(dir, second.mTime + "f.gpsk").length() > 0);
        assertEquals(new File(camera.root(), second.mName).length() / 1024, progress.getMax()); // KB
        assertEquals(new File(camera.root(), second.mName).length(), new File(dir, second.mTime + "f.MP4").length());
        // The downloaded clip must be the first row of the local list, by its full path.
        assertEquals(new File(dir, second.mTime + "f.MP4").getPath(), row(list(main, R.id.recycle_local_file), 0).mName);

        // The same clip again: the app asks first, and No leaves the copy on the phone as it is.
        File copy = new File(dir, second.mTime + "f.MP4");
        // Marking the copy with a modified time of 1000 lets the test see whether the No answer
        // left it untouched.
        assertTrue(copy.setLastModified(1000));
        tap(list, 1, R.id.relative_dwonload);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.deleteit), shadowOf(ask).getMessage());
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Two seconds of looper time let the dismissal run, and the check that the latest dialog
        // is still the same shows no other dialog opened.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(ask.isShowing());
        assertSame(ask, ShadowDialog.getLatestDialog());
        assertEquals(1000, copy.lastModified());

        FileNode third = row(list, 2);
        tap(list, 2, R.id.relative_delete);
        // After the delete, the list reloads until its count matches the camera's count again, and
        // the deleted clip must be gone from the camera.
        waitUntil(() -> list.getAdapter().getItemCount() == onCamera("Normal/F", ".MP4"));
        assertFalse(new File(camera.root(), third.mName).exists());

        FileNode fourth = row(list, 3);
        tap(list, 3, R.id.relative_gps);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(TrajectoryActivity.class.getName(), next.getComponent().getClassName());
        // The track request stores the tapped node in Communs.FILE_NODE for TrajectoryActivity.
        assertEquals(fourth, Communs.FILE_NODE);

        // Leaving playback must return the map fragment, take the camera out of Playbackmode and
        // leave the player idle.
        main.findViewById(R.id.type_bg).performClick();
        waitUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.linerlayout_view) instanceof MapFragments);
        assertFalse(status().contains("Playbackmode"));
        assertEquals(NiceVideoPlayer.STATE_IDLE, Communs.mNiceVideoPlayer.getState());
    }

    /** A front and rear camera: the rear list, its downloaded video keeps its own track; photo and event folders. */
    @Test
    public void rearListAndFolders() throws Exception {
        MainActivity main = connect("\"CARDV500-5A3C\"");
        RecyclerView list = open(main, R.id.recycle_backr);
        assertEquals(onCamera("Normal/R", ".MP4"), list.getAdapter().getItemCount());
        FileNode video = row(list, 0);
        assertTrue(video.mName.startsWith("/SD/Normal/R/"));
        tap(list, 0, R.id.relative_dwonload);
        File dir = MainActivity.getAppDir();
        // Rear clips are stored with "r" after mTime, so their track file does not clash with a
        // front clip of the same time.
        waitUntil(() -> new File(dir, video.mTime + "r.gpsk").length() > 0);
        // Tapping the GPS item of the first local row must point FILE_NODE at the local rear MP4
        // path, not at the camera's copy.
        tap(list(main, R.id.recycle_local_file), 0, R.id.relative_gps);
        assertEquals(new File(dir, video.mTime + "r.MP4").getPath(), Communs.FILE_NODE.mName);
        TrajectoryActivity track = Robolectric.buildActivity(TrajectoryActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        waitUntil(() -> TrajectoryTest.map(track) != null && TrajectoryTest.map(track).getPolylines().size() == 1);

        // The photo button reloads the same list with the camera's Photo/R files; a photo's GPS
        // item is hidden, and playing it starts an activity whose data is the photo's camera URL.
        main.findViewById(R.id.imagebutton_photo).performClick();
        waitUntil(() -> Communs.BUTTON_ENABLE && list.getAdapter().getItemCount() == onCamera("Photo/R", ".JPG"));
        FileNode photo = row(list, 0);
        assertTrue(photo.mName.startsWith("/SD/Photo/R/"));
        Dialog dialog = tap(list, 0, R.id.relative_palyback);
        assertEquals(View.GONE, dialog.findViewById(R.id.relative_gps).getVisibility());
        assertEquals("http://" + CameraCommand.getCameraIp() + photo.mName, shadowOf(main).getNextStartedActivity().getDataString());

        main.findViewById(R.id.imagebutton_event).performClick();
        // The event button reloads the list with Event/R clips, checked both by count and by the
        // first row's path.
        waitUntil(() -> Communs.BUTTON_ENABLE && list.getAdapter().getItemCount() == onCamera("Event/R", ".MP4")
                && row(list, 0).mName.startsWith("/SD/Event/R/"));
    }

    /** The camera does not answer the playback button; a listed file is gone from the camera when downloaded. */
    @Test
    public void cameraOrFileGone() throws Exception {
        MainActivity main = connect("\"CARDV-5A3C\"");
        int dead;
        // The socket is closed when the try ends, which leaves a port with no listener, so
        // requests through that proxy port fail.
        try (ServerSocket socket = new ServerSocket(0)) {
            dead = socket.getLocalPort();
        }
        System.setProperty("http.proxyPort", String.valueOf(dead));
        try {
            ShadowToast.reset();
            main.findViewById(R.id.recycle_back).performClick();
            waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals(main.getString(R.string.fail), ShadowToast.getTextOfLatestToast());
            assertEquals(3, Communs.mFilelistId);
            assertFalse(main.getSupportFragmentManager().findFragmentById(R.id.linerlayout_view) instanceof PlayBackFileFragmnt);
        } finally {
            System.setProperty("http.proxyPort", String.valueOf(camera.port()));
        }

        RecyclerView list = open(main, R.id.recycle_back);
        FileNode gone = row(list, 0);
        // The file is deleted from the camera after it was listed, so the download must end in the
        // timeout toast and leave no local MP4.
        assertTrue(new File(camera.root(), gone.mName).delete());
        ShadowToast.reset();
        tap(list, 0, R.id.relative_dwonload);
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(main.getString(R.string.timeout), ShadowToast.getTextOfLatestToast());
        assertFalse(new File(MainActivity.getAppDir(), gone.mTime + "f.MP4").exists());
    }
}
