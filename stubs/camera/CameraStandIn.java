/*
 * Stand-in for the Wi-Fi dash camera (a device that cannot be had here). It plays the camera on
 * 127.0.0.1 for runs and tests: the app builds URLs for the camera's address (192.72.1.1, or the
 * address it reported in station mode) and the JVM's http.proxyHost=127.0.0.1 /
 * http.proxyPort=PORT setting hands them to this server as proxied requests. It contacts no other
 * host: its only outgoing traffic is the status reports, UDP datagrams to 127.0.0.1:49132
 * (CameraSniffer.PORT).
 *
 * Run:   java stubs/camera/CameraStandIn.java [port [folder]]
 * Tests: CameraStandIn camera = CameraStandIn.start(0, null); ... camera.port() ... camera.stop();
 *
 * Protocol (the app's CameraCommand, FileBrowser and CameraSniffer):
 *   GET /cgi-bin/Config.cgi?action=get&property=P[&property=P2...]
 *       one group a property: "0\nOK\n" + every key=value line whose key is P or starts with "P."
 *       ("703\nUnknown property\n" when there is none)
 *   GET /cgi-bin/Config.cgi?action=set&property=P&value=V[&property=P2&value=V2...]  -> "0\nOK\n",
 *       "703\n..." for an unknown property or value, "709\n..." when refused in the current state
 *       Video=record (toggles recording) | capture (takes a photo), Playback=enter|exit,
 *       Camera.Preview.Source.1.Camid=front|rear, Wifi.SSID, Wifi.Key, Hotspot.SSID, Hotspot.Key,
 *       Net=ap|station (restarts the Wi-Fi), OTA=mode|flash|update
 *   GET /cgi-bin/Config.cgi?action=del&property=File&value=/SD/...   deletes a file
 *   GET /cgi-bin/Config.cgi?action=dir&property=Normal|Photo|Event|DCIM&format=all|jpeg|mp4|avi
 *       &count=16&from=0&camid=front|rear   -> "0\nOK\nDir.Total=N\n" + lines
 *       "File=/SD/Normal/F/NAME.MP4|mp4|SIZE|rw|yyyy-MM-dd_HH-mm-ss", newest first
 *   GET /SD/..., /thumb/...   the files and their thumbnails (/thumb/Normal/F/NAME.jpg)
 *   POST /cgi-bin/FWupload.cgi  multipart, part "fileupload" -> "upload_result=10\n" or "...=fail"
 * Reports: key=value lines, ip=, hotspot_ip= (the camera's address, 192.72.1.1 when it is the access point),
 *   mode=, recording=YES|NO, file=.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CameraStandIn {
    /** CameraSniffer.PORT: where the reports go (on 127.0.0.1). */
    public static final int REPORT_PORT = 49132;
    static final String CGI = "/cgi-bin/Config.cgi", OTA = "/cgi-bin/FWupload.cgi";
    static final String AP_IP = "192.72.1.1", STATION_IP = "192.168.43.100";
    static final String OK = "0\nOK\n";
    static final String[] FOLDERS = {"Normal", "Photo", "Event"};

    private final File root;
    private final HttpServer server;
    private final ExecutorService executor;
    private final Map<String, String> props = new LinkedHashMap<>();
    private boolean recording, playback, station, otaMode, flashed;
    private long recordStart;
    private String uiMode = "VIDEO", camid = "front";
    private File firmware;

    /** Starts the camera on 127.0.0.1:port (0: any free port) with its files in root (null: a new temp folder). */
    public static CameraStandIn start(int port, File root) throws IOException {
        return new CameraStandIn(port, root == null ? Files.createTempDirectory("camera").toFile() : root);
    }

    public static void main(String[] args) throws Exception {
        CameraStandIn camera = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089,
                args.length > 1 ? new File(args[1]) : null);
        System.out.println("camera stand-in on 127.0.0.1:" + camera.port() + ", files in " + camera.root()
                + ", reports to udp 127.0.0.1:" + REPORT_PORT);
        new CountDownLatch(1).await();
    }

    private CameraStandIn(int port, File root) throws IOException {
        this.root = root;
        props.put("Wifi.SSID", "CARDV-5A3C");
        props.put("Wifi.Key", "12345678");
        props.put("Hotspot.SSID", "");
        props.put("Hotspot.Key", "");
        props.put("Camera.Menu.FWversion", "CARDV_1.7");  // the app's version (Communs.VERSION)
        props.put("Camera.Menu.VideoRes", "1080P");
        props.put("Camera.Menu.LoopingVideo", "3MIN");
        props.put("Camera.Preview.RTSP.av", "4");
        props.put("Camera.ADAS.Enable", "1");
        props.put("Camera.ADAS.Height", "720");
        props.put("Camera.ADAS.Yone", "300");
        props.put("Camera.ADAS.Ytwo", "500");
        makeSamples();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "camera-stand-in");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public File root() {
        return root;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The camera's mode dial (VIDEO, CAMERA, BURST, TIMELAPSE...): changes the mode and reports it. */
    public synchronized void setMode(String mode) {
        uiMode = mode;
        report();
    }

    /** The firmware the camera runs, as a camera that missed an update would report it. */
    public synchronized void setFirmware(String version) {
        props.put("Camera.Menu.FWversion", version);
    }

    /** Sends a status report with the camera's state and the extra key=value lines. */
    public void report(String... extra) {
        StringBuilder text = new StringBuilder();
        synchronized (this) {
            text.append("ip=").append(station ? STATION_IP : AP_IP).append('\n');
            text.append("hotspot_ip=").append(station ? STATION_IP : AP_IP).append('\n');
            text.append("mode=").append(uiMode).append('\n');
            text.append("recording=").append(recording ? "YES" : "NO").append('\n');
        }
        for (String line : extra) text.append(line).append('\n');
        byte[] data = text.toString().getBytes(StandardCharsets.UTF_8);
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), REPORT_PORT));
        } catch (IOException e) {
            System.err.println("report not sent: " + e);
        }
    }

    // ---- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            String path = uri.getPath();
            if (path.equals(CGI)) {
                send(ex, 200, "text/plain; charset=UTF-8", cgi(query(uri.getRawQuery())).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals(OTA) && ex.getRequestMethod().equals("POST")) {
                send(ex, 200, "text/plain", upload(ex).getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/SD/") || path.startsWith("/thumb/")) {
                File file = inRoot(path);
                if (file == null || !file.isFile()) {
                    send(ex, 404, "text/plain", "not found\n".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                String name = file.getName().toLowerCase(Locale.ROOT);
                ex.getResponseHeaders().set("Content-Type", name.endsWith(".mp4") ? "video/mp4"
                        : name.endsWith(".jpg") ? "image/jpeg" : name.endsWith(".gpsk") ? "text/xml" : "application/octet-stream");
                if (ex.getRequestMethod().equals("HEAD")) {
                    ex.getResponseHeaders().set("Content-Length", "" + file.length());
                    ex.sendResponseHeaders(200, -1);
                } else {
                    ex.sendResponseHeaders(200, file.length());
                    try (OutputStream out = ex.getResponseBody()) {
                        Files.copy(file.toPath(), out);
                    }
                }
            } else {
                send(ex, 404, "text/plain", "not found\n".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", (e + "\n").getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static List<String[]> query(String raw) {
        List<String[]> pairs = new ArrayList<>();
        if (raw == null) return pairs;
        for (String item : raw.split("&")) {
            String[] kv = item.split("=", 2);
            pairs.add(new String[]{decode(kv[0]), kv.length > 1 ? decode(kv[1]) : ""});
        }
        return pairs;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static List<String> all(List<String[]> q, String key) {
        List<String> values = new ArrayList<>();
        for (String[] kv : q) if (kv[0].equals(key)) values.add(kv[1]);
        return values;
    }

    private static String first(List<String[]> q, String key, String otherwise) {
        List<String> values = all(q, key);
        return values.isEmpty() ? otherwise : values.get(0);
    }

    /** A path of the server inside root, or null. */
    private File inRoot(String path) throws IOException {
        File file = new File(root, path).getCanonicalFile();
        return file.getPath().startsWith(root.getCanonicalPath() + File.separator) ? file : null;
    }

    // ---- commands

    private synchronized String cgi(List<String[]> q) throws IOException {
        String action = first(q, "action", "");
        List<String> properties = all(q, "property"), values = all(q, "value");
        if (action.equals("get")) {
            Map<String, String> view = view();
            StringBuilder out = new StringBuilder();
            for (String p : properties) {
                StringBuilder lines = new StringBuilder();
                for (Map.Entry<String, String> e : view.entrySet())
                    if (e.getKey().equals(p) || e.getKey().startsWith(p + "."))
                        lines.append(e.getKey()).append('=').append(e.getValue()).append('\n');
                out.append(lines.length() == 0 ? "703\nUnknown property\n" : OK + lines);
            }
            return out.length() == 0 ? "703\nNo property\n" : out.toString();
        } else if (action.equals("set")) {
            for (int i = 0; i < properties.size(); i++) {
                String refused = set(properties.get(i), i < values.size() ? values.get(i) : "");
                if (refused != null) return refused;
            }
            return OK;
        } else if (action.equals("del")) {
            String path = first(q, "value", "");
            File file = path.startsWith("/SD/") ? inRoot(path) : null;
            if (file == null || !file.isFile()) return "703\nNo such file\n";
            file.delete();
            new File(file.getParentFile(), base(file) + ".gpsk").delete();
            new File(root, "thumb" + path.substring(3, path.lastIndexOf('.')) + ".jpg").delete();
            return OK;
        } else if (action.equals("dir")) {
            return list(first(q, "property", ""), first(q, "format", "all"), Integer.parseInt(first(q, "from", "0")),
                    Integer.parseInt(first(q, "count", "16")), first(q, "camid", "front"));
        }
        return "703\nUnknown action\n";
    }

    /** Every readable key, the changing ones computed now. */
    private Map<String, String> view() {
        Map<String, String> view = new LinkedHashMap<>(props);
        Calendar now = Calendar.getInstance();
        String ts = "Camera.Preview.MJPEG.TimeStamp.";
        view.put(ts + "year", "" + now.get(Calendar.YEAR));
        view.put(ts + "month", "" + (now.get(Calendar.MONTH) + 1));
        view.put(ts + "day", "" + now.get(Calendar.DAY_OF_MONTH));
        view.put(ts + "hour", "" + now.get(Calendar.HOUR_OF_DAY));
        view.put(ts + "minute", "" + now.get(Calendar.MINUTE));
        view.put(ts + "second", "" + now.get(Calendar.SECOND));
        view.put("Camera.Preview.MJPEG.status.record", recording ? "Recording" : "Standby");
        view.put("Camera.Preview.MJPEG.status.mode", playback ? "Playbackmode"
                : uiMode.equals("VIDEO") ? "Videomode" : uiMode.equals("CAMERA") ? "Capturemode" : uiMode);
        view.put("Camera.Preview.Source.1.Camid", camid);
        return view;
    }

    /** Applies one setting; returns the refusal, or null when done. */
    private String set(String property, String value) throws IOException {
        switch (property) {
            case "Video":
                if (playback) return "709\nIn playback\n";
                if (value.equals("record")) {
                    setRecording(!recording);
                    report();
                } else if (value.equals("capture")) {
                    String made = makeFile("Photo", camid.equals("rear") ? "R" : "F", ".JPG", System.currentTimeMillis());
                    report("file=" + made);
                } else {
                    return "703\nUnknown value\n";
                }
                return null;
            case "Playback":
                if (!value.equals("enter") && !value.equals("exit")) return "703\nUnknown value\n";
                playback = value.equals("enter");
                if (playback && recording) {
                    setRecording(false);
                    report();
                }
                return null;
            case "Camera.Preview.Source.1.Camid":
                if (!value.equals("front") && !value.equals("rear")) return "703\nUnknown value\n";
                if (playback) return "709\nIn playback\n";
                camid = value;
                return null;
            case "Wifi.SSID": case "Wifi.Key": case "Hotspot.SSID": case "Hotspot.Key":
                if (property.equals("Wifi.SSID") && (value.isEmpty() || value.length() > 32)
                        || property.equals("Wifi.Key") && (value.length() < 8 || value.length() > 63)) {
                    return "703\nBad value\n";
                }
                props.put(property, value);
                return null;
            case "Net":
                if (!value.equals("ap") && !value.equals("station")) return "703\nUnknown value\n";
                station = value.equals("station");
                report();
                return null;
            case "OTA":
                if (value.equals("mode")) {
                    otaMode = true;
                    flashed = false;
                    firmware = null;
                } else if (value.equals("flash")) {
                    if (!otaMode) return "709\nNot in OTA mode\n";
                    flashed = true;
                } else if (value.equals("update")) {
                    if (!otaMode || !flashed || firmware == null) return "709\nNo firmware flashed\n";
                    props.put("Camera.Menu.FWversion", newVersion(firmware, props.get("Camera.Menu.FWversion")));
                    otaMode = false;
                    flashed = false;
                } else {
                    return "703\nUnknown value\n";
                }
                return null;
            default:
                return "703\nUnknown property\n";
        }
    }

    private void setRecording(boolean on) throws IOException {
        if (recording && !on) makeFile("Normal", camid.equals("rear") ? "R" : "F", ".MP4", recordStart);
        recording = on;
        recordStart = System.currentTimeMillis();
    }

    /** The image's "FWversion=" line if it has one in its first 1 KB, else the old version. */
    private static String newVersion(File image, String old) throws IOException {
        byte[] data = Files.readAllBytes(image.toPath());
        String head = new String(data, 0, Math.min(1024, data.length), StandardCharsets.ISO_8859_1);
        int at = head.indexOf("FWversion=");
        return at >= 0 ? head.substring(at + 10).split("[\r\n\0]")[0].trim() : old;
    }

    private String upload(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (b >= 0) {
            String boundary = type.substring(b + 9).split(";")[0].replace("\"", "").trim();
            byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(body, Arrays.copyOfRange(delimiter, 2, delimiter.length), 0);
            while (pos >= 0) {
                int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), pos);
                int next = headEnd < 0 ? -1 : indexOf(body, delimiter, headEnd + 4);
                if (next < 0) break;
                String head = new String(body, pos, headEnd - pos, StandardCharsets.ISO_8859_1);
                if (head.contains("name=\"fileupload\"")) {
                    synchronized (this) {
                        if (!otaMode) break;
                        firmware = new File(root, "firmware.bin");
                        Files.write(firmware.toPath(), Arrays.copyOfRange(body, headEnd + 4, next));
                    }
                    return "upload_result=10\n";
                }
                pos = next + 2;
            }
        }
        return "upload_result=fail\n";
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - part.length; i++) {
            for (int j = 0; j < part.length; j++) if (data[i + j] != part[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ---- files

    private String list(String folder, String format, int from, int count, String lens) {
        List<File> files = new ArrayList<>();
        for (String f : FOLDERS) {
            if (!folder.equals("DCIM") && !folder.equals(f)) continue;
            File[] in = new File(root, "SD/" + f + "/" + (lens.equals("rear") ? "R" : "F")).listFiles();
            for (File file : in == null ? new File[0] : in) {
                String ext = file.getName().substring(file.getName().lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
                String fmt = ext.equals("jpg") ? "jpeg" : ext;
                if (!ext.equals("gpsk") && (format.equals("all") || format.equals(fmt))) files.add(file);
            }
        }
        files.sort((x, y) -> x.lastModified() != y.lastModified() ? Long.compare(y.lastModified(), x.lastModified())
                : y.getName().compareTo(x.getName()));
        StringBuilder out = new StringBuilder(OK).append("Dir.Total=").append(files.size()).append('\n');
        SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US);
        String rootPath = root.getAbsolutePath();
        for (int i = from; i < Math.min(files.size(), from + count); i++) {
            File file = files.get(i);
            String ext = file.getName().substring(file.getName().lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
            out.append("File=").append(file.getAbsolutePath().substring(rootPath.length()).replace(File.separatorChar, '/'))
                    .append('|').append(ext.equals("jpg") ? "jpeg" : ext).append('|').append(file.length())
                    .append("|rw|").append(time.format(new Date(file.lastModified()))).append('\n');
        }
        return out.toString();
    }

    private static String base(File file) {
        return file.getName().substring(0, file.getName().lastIndexOf('.'));
    }

    /** Sample files: front and rear videos, photos and event videos, from 2024-01-02 12:00. */
    private void makeSamples() throws IOException {
        Calendar start = Calendar.getInstance();
        start.set(2024, Calendar.JANUARY, 2, 12, 0, 0);
        long t0 = start.getTimeInMillis() / 1000 * 1000, minute = 60_000L;
        int[][] counts = {{20, 4}, {3, 2}, {2, 1}}; // Normal, Photo, Event x front, rear
        long[] offsets = {0, 120 * minute, 60 * minute}, steps = {3 * minute, 5 * minute, 7 * minute};
        for (int f = 0; f < FOLDERS.length; f++)
            for (int lens = 0; lens < 2; lens++)
                for (int i = 0; i < counts[f][lens]; i++)
                    makeFile(FOLDERS[f], lens == 0 ? "F" : "R", f == 1 ? ".JPG" : ".MP4", t0 + offsets[f] + i * steps[f]);
    }

    /** Makes a file (with its thumbnail, and a .gpsk track beside a video) and returns its path on the camera. */
    private String makeFile(String folder, String lens, String ext, long when) throws IOException {
        File dir = new File(root, "SD/" + folder + "/" + lens), thumbs = new File(root, "thumb/" + folder + "/" + lens);
        dir.mkdirs();
        thumbs.mkdirs();
        File file;
        do {
            file = new File(dir, new SimpleDateFormat("'FILE'MMdd-HHmmss", Locale.US).format(new Date(when)) + lens + ext);
            when += 1000;
        } while (file.exists());
        when -= 1000;
        int color = folder.equals("Normal") ? 0x2E6FD8 : folder.equals("Photo") ? 0x2EA84F : 0xD83A2E;
        if (lens.equals("R")) color = (color >> 1) & 0x7F7F7F;
        if (ext.equals(".JPG")) {
            image(file, 160, 90, color);
        } else {
            Random random = new Random(file.getName().hashCode());
            byte[] data = new byte[12 * 1024];
            random.nextBytes(data);
            byte[] head = "\0\0\0\u0018ftypisom\0\0\u0002\0isommp41".getBytes(StandardCharsets.ISO_8859_1);
            System.arraycopy(head, 0, data, 0, head.length);
            byte[] mdat = {(byte) ((data.length - 24) >> 24), (byte) ((data.length - 24) >> 16), (byte) ((data.length - 24) >> 8), (byte) (data.length - 24), 'm', 'd', 'a', 't'};
            System.arraycopy(mdat, 0, data, 24, mdat.length);
            Files.write(file.toPath(), data);
            track(new File(dir, base(file) + ".gpsk"), when, folder.equals("Event"), random);
        }
        image(new File(thumbs, base(file) + ".jpg"), 80, 45, color);
        file.setLastModified(when);
        return "/SD/" + folder + "/" + lens + "/" + file.getName();
    }

    private static void image(File file, int width, int height, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++) image.setRGB(x, y, rgb);
        ImageIO.write(image, "jpg", file);
    }

    /** The .gpsk track: &lt;gps&gt; with one &lt;point lat lon speed time/&gt; a second, speed in km/h. */
    private static void track(File file, long when, boolean fast, Random random) throws IOException {
        SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<gps>\n");
        double lat = 22.543096 + random.nextInt(100) * 0.0005, lon = 114.057865 + random.nextInt(100) * 0.0005;
        for (int i = 0; i < 20; i++) {
            xml.append(String.format(Locale.ROOT, "  <point lat=\"%.6f\" lon=\"%.6f\" speed=\"%.1f\" time=\"%s\"/>\n",
                    lat + i * 0.00015, lon + i * 0.0002, 30.0 + (i * 13) % 40 + (fast ? 75 : 0), time.format(new Date(when + i * 1000L))));
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(xml.append("</gps>\n").toString().getBytes(StandardCharsets.UTF_8));
        }
    }
}
