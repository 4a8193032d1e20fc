/*
 * Tests TrajectoryActivity against .gpsk track files in the camera's folder. The expected values
 * are read straight from the sample file on disk: its speeds give the point count and the number
 * of rises over 8 km/h, which must match the drawn polyline and speeding markers. open() sets the
 * Communs statics that the playback list sets, clears toasts and polls until the activity's map
 * field is set. The second test writes an empty track and an unparsable track, and expects a toast
 * and no line for each.
 */
package com.peltenix.camthreehundred;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.PolylineOptions;
import com.peltenix.camthreehundred.act.TrajectoryActivity;
import com.peltenix.camthreehundred.mdc.FileNode;
import com.peltenix.camthreehundred.util.Communs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The .gpsk track of a camera file (the one picked in the playback list) drawn on the map. */
@RunWith(RobolectricTestRunner.class)
public class TrajectoryTest extends AppTestBase {

    /**
     * Reads the private mGooMap field by reflection; open() polls this until it is non-null, which
     * marks the map as ready.
     */
    static GoogleMap map(TrajectoryActivity act) throws Exception {
        Field field = TrajectoryActivity.class.getDeclaredField("mGooMap");
        field.setAccessible(true);
        return (GoogleMap) field.get(act);
    }

    /** Opens the screen as the playback list's GPS item does, for a video on the camera. */
    static TrajectoryActivity open(String cameraPath) throws Exception {
        Communs.CLICK_POS = 0;
        // The path is camera-side (/SD/...), matching where the camera serves files under its
        // root; size, flags and time are fixed values these tests never check.
        Communs.FILE_NODE = new FileNode(cameraPath, FileNode.Format.mp4, 12288, "rw", "2024-01-02_13-00-00");
        // The second test opens the screen twice, so earlier toasts are cleared here to let each
        // toast wait see only the toast from this opening.
        ShadowToast.reset();
        TrajectoryActivity act = Robolectric.setupActivity(TrajectoryActivity.class);
        waitUntil(() -> map(act) != null);
        return act;
    }

    @Test
    public void drawsTrackWithSpeedMarkers() throws Exception {
        // Takes any front event video; the camera writes a .gpsk beside each video, and event
        // tracks are the fast ones (speeds offset by 75 km/h).
        File video = new File(camera.root(), "SD/Event/F").listFiles((d, n) -> n.endsWith(".MP4"))[0];
        String gpsk = new String(Files.readAllBytes(new File(video.getParent(), video.getName().replace("MP4", "gpsk")).toPath()),
                StandardCharsets.UTF_8);
        List<Double> speeds = new ArrayList<>();
        // For a sample event track, point i has speed 105 + (13·i mod 40): 105, 118, 131, 144,
        // then a drop to 117, and so on, ending at 112 after 20 points.
        for (Matcher m = Pattern.compile("speed=\"([0-9.]+)\"").matcher(gpsk); m.find(); ) speeds.add(Double.valueOf(m.group(1)));
        int rises = 0;
        // Only steps up by more than 8 km/h count. In the sample sequence, the 19 steps have 6
        // drops (where the modulo wraps), which leaves 13 rises.
        for (int i = 0; i + 1 < speeds.size(); i++) if (speeds.get(i + 1) - speeds.get(i) > 8) rises++;
        // Checks the fixture itself before testing the screen: it needs at least one rise and a
        // last point above 100 km/h.
        assertTrue(rises > 0 && speeds.get(speeds.size() - 1) > 100);

        TrajectoryActivity act = open("/SD/Event/F/" + video.getName());
        GoogleMap map = map(act);
        // Drawing happens after the map is ready, so the test polls for the single polyline
        // instead of reading it at once.
        waitUntil(() -> map.getPolylines().size() == 1);
        PolylineOptions line = map.getPolylines().get(0);
        // The polyline has one vertex per track point, so 20 for a sample track.
        assertEquals(speeds.size(), line.getPoints().size());
        assertEquals(act.getResources().getColor(R.color.warning_text), line.getColor());
        // a speeding marker at each rise of more than 8 km/h, then the end marker on the last point
        assertEquals(rises + 1, map.getMarkers().size());
        for (int i = 0; i < rises; i++) assertEquals(R.drawable.map_speeding, map.getMarkers().get(i).getIcon().getResourceId());
        Marker end = map.getMarkers().get(rises);
        assertEquals(R.drawable.map_loaction, end.getIcon().getResourceId());
        // Only latitude is compared, within 1e-9, to match the end marker with the last polyline
        // vertex.
        assertEquals(line.getPoints().get(speeds.size() - 1).latitude, end.getPosition().latitude, 1e-9);
    }

    @Test
    public void emptyOrBrokenTrackShowsToast() throws Exception {
        File dir = new File(camera.root(), "SD/Event/F");
        // EMPTY has a <gps> root with no points. BROKEN has lat="x", which cannot be parsed as a
        // number.
        Files.write(new File(dir, "EMPTY.gpsk").toPath(), "<?xml version=\"1.0\"?>\n<gps>\n</gps>\n".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, "BROKEN.gpsk").toPath(), "<gps><point lat=\"x\" lon=\"1\"/></gps>".getBytes(StandardCharsets.UTF_8));

        // No EMPTY.MP4 is ever written; only the .gpsk beside that path exists, which is all the
        // screen reads here.
        TrajectoryActivity act = open("/SD/Event/F/EMPTY.MP4");
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(act.getString(R.string.nodatas), ShadowToast.getTextOfLatestToast());
        assertEquals(0, map(act).getPolylines().size());

        act = open("/SD/Event/F/BROKEN.MP4");
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        // For the unparsable track, the toast is expected to carry the parse exception's text
        // rather than the nodatas string.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("NumberFormatException"));
        assertEquals(0, map(act).getPolylines().size());
    }
}
