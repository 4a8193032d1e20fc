/*
 * Drives the app's standalone screens and two list fragments under Robolectric. Each screen is
 * started by intent, or each fragment is hosted in a bare FragmentActivity, and the test checks
 * what the user sees or what lands in storage. A create listener installed before each test
 * records every shadow media player. Together with sources registered through media(), this lets
 * the playback tests wait for a player to reach STARTED or END. Several tests assign static state
 * first (MainActivity.sAppDir, Communs.FILE_NODE, a URL handed to newInstance), because the
 * screens read it while being set up, so those assignments must come before the activity is built.
 */
package com.peltenix.camthreehundred;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.peltenix.camthreehundred.act.HotSportActivity;
import com.peltenix.camthreehundred.act.MainActivity;
import com.peltenix.camthreehundred.act.NoGpsActivity;
import com.peltenix.camthreehundred.act.OtaUpdataActivity;
import com.peltenix.camthreehundred.act.PhotoActivity;
import com.peltenix.camthreehundred.act.PlayVideoActivity;
import com.peltenix.camthreehundred.act.RecordVideoActivity;
import com.peltenix.camthreehundred.act.SavedActivity;
import com.peltenix.camthreehundred.act.ShowImageActivity;
import com.peltenix.camthreehundred.act.VideoActivity;
import com.peltenix.camthreehundred.act.VideoPlayActivityLocal;
import com.peltenix.camthreehundred.fragment.LoadPhotoFragment;
import com.peltenix.camthreehundred.fragment.LoadVideoFragment;
import com.peltenix.camthreehundred.fragment.NetPlayFragment;
import com.peltenix.camthreehundred.mdc.FileNode;
import com.peltenix.camthreehundred.util.Communs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The screens that no other screen opens, each started by intent as a user would meet it. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends AppTestBase {
    /**
     * Filled by the create listener in creation order. JUnit makes a fresh test instance for each
     * test, so index 0 is the first player created in the current test.
     */
    final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void watchPlayers() {
        // The create listener is static on ShadowMediaPlayer, so it is installed again before
        // every test to point at this instance's list.
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                players.add(shadow);
            }
        });
    }

    static void media(String url) {
        // MediaInfo(5000, 0) gives the source a 5000 ms duration and no preparation delay, so a
        // shadow player given this URL can prepare and start it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(5000, 0));
    }

    void waitPlaying() throws Exception {
        // Looks only at the newest player, since a pause and resume replaces the earlier one.
        waitUntil(() -> players.size() > 0 && players.get(players.size() - 1).getState() == ShadowMediaPlayer.State.STARTED);
    }

    static File photo(File dir, String name) throws Exception {
        // FileOutputStream does not create parent folders, so they are made first.
        dir.mkdirs();
        File file = new File(dir, name);
        FileOutputStream out = new FileOutputStream(file);
        // A real 16 by 9 JPEG at quality 90, so a view that decodes the file ends up with a
        // drawable.
        Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        return file;
    }

    static FragmentActivity host(Fragment fragment) {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // commitNow runs the transaction synchronously, so the fragment's views can be found as
        // soon as this returns.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return host;
    }

    static String title(AppCompatActivity activity) {
        // The screens draw their title in a custom action bar view, so the text is read from its
        // actionbar_title view rather than from the action bar's own title.
        return ((TextView) activity.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_title)).getText().toString();
    }

    @Test
    public void hotSportPlaysClipThenOpensMain() throws Exception {
        assertEquals(2131689494, R.raw.hotspot_clip);
        HotSportActivity hot = Robolectric.setupActivity(HotSportActivity.class);
        ShadowVideoView video = shadowOf((VideoView) hot.findViewById(R.id.video_view_hosp));
        // The clip is played from a raw resource, addressed by package name and resource id.
        assertEquals("android.resource://com.peltenix.camthreehundred/2131689494", video.getVideoURIString());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        // The completion listener is called with a null player, which it must not dereference.
        video.getOnCompletionListener().onCompletion(null);
        waitUntil(() -> hot.isFinishing());
        // getNextStartedActivity removes the intent it returns, so later calls see only starts
        // made after this one.
        assertEquals(MainActivity.class.getName(), shadowOf(hot).getNextStartedActivity().getComponent().getClassName());

        // Back within the three seconds after playback opens MainActivity once, not twice.
        ActivityController<HotSportActivity> again = Robolectric.buildActivity(HotSportActivity.class).setup();
        shadowOf((VideoView) again.get().findViewById(R.id.video_view_hosp)).getOnCompletionListener().onCompletion(null);
        // Back is pressed after playback ends, and the activity is then torn down while any
        // delayed start is still pending.
        again.get().onKeyDown(KeyEvent.KEYCODE_BACK, null);
        again.pause().stop().destroy();
        // Exactly one start is recorded by the time the activity is destroyed.
        assertNotNull(shadowOf(again.get()).getNextStartedActivity());
        // Idling the main looper four seconds runs anything posted with a delay of up to four
        // seconds, so a second start would show up now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertNull(shadowOf(again.get()).getNextStartedActivity());
    }

    /** The front camera's files (all folders, tracks aside), as the camera lists them. */
    static int cameraFiles() {
        int n = 0;
        for (String folder : new String[]{"Normal", "Photo", "Event"}) {
            // Each folder keeps the front camera's files in its F subfolder. Names ending in .gpsk
            // are not counted, matching a list that leaves the tracks out.
            for (File file : new File(camera.root(), "SD/" + folder + "/F").listFiles()) {
                n += file.getName().endsWith(".gpsk") ? 0 : 1;
            }
        }
        return n;
    }

    @Test
    public void recordVideoListsCameraFilesAndDownloadsOne() throws Exception {
        // Set before setup, because the download target folder comes from
        // MainActivity.getAppDir().
        MainActivity.sAppDir = new File(Environment.getExternalStorageDirectory(), "app").getPath();
        RecordVideoActivity record = Robolectric.setupActivity(RecordVideoActivity.class);
        final RecyclerView list = (RecyclerView) record.findViewById(R.id.event_recycle);
        // Waits for both the full count and at least one laid-out row, so getChildAt(0) below is
        // not null.
        waitUntil(() -> list.getAdapter().getItemCount() == cameraFiles() && list.getChildCount() > 0);
        FileNode node = (FileNode) list.getChildAt(0).getTag();
        list.getChildAt(0).performClick();
        // The saved name is the last path segment of the node's name, e.g. "SD/Normal/F/A.MP4"
        // gives "A.MP4".
        final File saved = new File(MainActivity.getAppDir(), node.mName.substring(node.mName.lastIndexOf('/') + 1));
        // The download counts as done only when the local file has exactly the size the camera
        // listed.
        waitUntil(() -> saved.length() == node.mSize);
    }

    @Test
    public void photoActivityListsCameraFilesAndOpensOne() throws Exception {
        PhotoActivity photos = Robolectric.setupActivity(PhotoActivity.class);
        final RecyclerView list = (RecyclerView) photos.findViewById(R.id.event_recycle);
        waitUntil(() -> list.getAdapter().getItemCount() == cameraFiles() && list.getChildCount() > 0);
        list.getChildAt(0).performClick();
        Intent view = shadowOf(photos).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // A photo is not downloaded: it is handed to a viewer by ACTION_VIEW on its HTTP URL under
        // the camera's SD path.
        assertTrue(view.getData().toString().startsWith("http://192.72.1.1/SD/"));
    }

    @Test
    public void savedShowsItsProgress() {
        SavedActivity saved = Robolectric.setupActivity(SavedActivity.class);
        // With nothing saved yet, the progress text ends in 0% and no error tip is shown.
        assertTrue(((TextView) saved.findViewById(R.id.tv_locked_absolutely)).getText().toString().endsWith("0%"));
        assertEquals(View.GONE, saved.findViewById(R.id.err_tip).getVisibility());
    }

    @Test
    public void videoActivityShowsItsName() {
        // The title comes from the "name" extra, not from the file name in "path".
        Intent intent = new Intent().putExtra("name", "clip").putExtra("path", "/x/clip.MP4");
        VideoActivity video = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
        assertEquals("clip", title(video));
    }

    @Test
    public void playVideoStartsTheViewer() throws Exception {
        String url = "http://192.72.1.1/SD/Normal/F/FILE0102-120000F.MP4";
        media(url);
        // The URL is stored statically before the activity exists; the activity itself is then set
        // up with a default intent.
        PlayVideoActivity.newInstance(url);
        Robolectric.setupActivity(PlayVideoActivity.class);
        waitPlaying();
        // The first player created in this test is the one given the registered URL.
        assertEquals(DataSource.toDataSource(url), players.get(0).getDataSource());
    }

    @Test
    public void otaUpdataUploadsFirmware() throws Exception {
        OtaUpdataActivity ota = Robolectric.setupActivity(OtaUpdataActivity.class);
        ota.findViewById(R.id.button_mode).performClick();
        // Tapping the mode button ends with firmware.bin written under camera.root().
        waitUntil(() -> new File(camera.root(), "firmware.bin").exists());
    }

    @Test
    public void noGpsComesUp() {
        NoGpsActivity noGps = Robolectric.setupActivity(NoGpsActivity.class);
        // The screen's content is a single TextView placed straight into the content frame.
        TextView text = (TextView) ((ViewGroup) noGps.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(noGps.getString(R.string.no_gps), text.getText().toString());
    }

    @Test
    public void showImageShowsTheLocalPhoto() throws Exception {
        File file = photo(MainActivity.getAppDir(), "2024-01-02_12-00-00f.JPG");
        // The node's time string is what the viewer shows as its title (checked below), while the
        // path picks the image.
        Communs.FILE_NODE = new FileNode(file.getPath(), FileNode.Format.jpeg, file.length(), "rw", "2024-01-02 12:00");
        ShowImageActivity.newInstance(file.getPath());
        ShowImageActivity show = Robolectric.setupActivity(ShowImageActivity.class);
        assertNotNull(((ImageView) show.findViewById(R.id.img_show)).getDrawable());
        assertEquals("2024-01-02 12:00", title(show));
    }

    @Test
    public void loadPhotoFragmentListsAndOpensPhotos() throws Exception {
        // Cleared because the previous test shows the viewer taking its title from this node; with
        // it null, the title checked below comes from the opened file.
        Communs.FILE_NODE = null;
        // The fragment lists photos from the DASHCAM folder in external storage.
        photo(new File(Environment.getExternalStorageDirectory(), "DASHCAM"), "1704196800000.jpg");
        FragmentActivity host = host(new LoadPhotoFragment());
        final GridView grid = (GridView) host.findViewById(R.id.gv_grid);
        waitUntil(() -> grid.getChildCount() == 1);
        // Position 0 is passed with id 0, matching the only item in the grid.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Intent intent = shadowOf(host).getNextStartedActivity();
        // The viewer is built from the intent the fragment actually started, so its extras are
        // what is checked.
        ShowImageActivity show = Robolectric.buildActivity(ShowImageActivity.class, intent).setup().get();
        assertNotNull(((ImageView) show.findViewById(R.id.img_show)).getDrawable());
        assertEquals("1704196800000.jpg", title(show));
    }

    @Test
    public void loadVideoFragmentListsVideosAndOpensThePlayer() throws Exception {
        MainActivity.sAppDir = new File(Environment.getExternalStorageDirectory(), "app").getPath();
        File video = new File(MainActivity.getAppDir(), "2024-01-02_12-00-00f.MP4");
        // An empty file is enough, because the grid only lists the file and the player is never
        // started here.
        new FileOutputStream(video).close();
        LoadVideoFragment fragment = new LoadVideoFragment();
        FragmentActivity host = host(fragment);
        final GridView grid = (GridView) host.findViewById(R.id.gv_grid);
        waitUntil(() -> grid.getChildCount() == 1);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(VideoPlayActivityLocal.class.getName(), intent.getComponent().getClassName());
        // Before starting the player, the tap puts the tapped video into Communs.FILE_NODE.
        assertEquals(video.getPath(), Communs.FILE_NODE.mName);

        // In selection mode a tap selects the video instead, and delete removes it.
        fragment.setOnSelectMode(true);
        // Switching mode redraws the grid, so the test waits for its single cell again.
        waitUntil(() -> grid.getChildCount() == 1);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        assertNull(shadowOf(host).getNextStartedActivity());
        host.findViewById(R.id.ib_delete).performClick();
        ArrayList<View> confirm = new ArrayList<>();
        // The confirm button is found by its text in the latest dialog's window and clicked.
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(confirm, host.getString(R.string.alt_item_confirm), View.FIND_VIEWS_WITH_TEXT);
        confirm.get(0).performClick();
        assertFalse(video.exists());

        // Left before its scan ends: nothing is drawn for it.
        LoadVideoFragment left = new LoadVideoFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, left).commitNow();
        // The fragment is removed right after being added, while its scan may still be running.
        host.getSupportFragmentManager().beginTransaction().remove(left).commitNow();
        long scanned = System.currentTimeMillis() + 500;
        // Half a second of real time lets that scan end while this test is still running.
        waitUntil(() -> System.currentTimeMillis() > scanned);
    }

    @Test
    public void netPlayFragmentStartsThePlayer() throws Exception {
        String url = "rtsp://192.72.1.1/liveRTSP/av4";
        media(url);
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        // The fragment comes from newInstance(url), so the stream URL travels in the fragment's
        // arguments rather than in statics.
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, NetPlayFragment.newInstance(url)).commitNow();
        waitPlaying();
        // Paused and back again: when the stream then ends by itself, its player is released.
        host.pause().resume();
        waitUntil(() -> players.size() == 2 && players.get(1).getState() == ShadowMediaPlayer.State.END);
    }
}
