package com.peltenix.camthreehundred.comment;

import android.os.AsyncTask;
import android.util.Log;

import com.peltenix.camthreehundred.act.SettingActivity;
import com.peltenix.camthreehundred.fragment.HomeFragment;
import com.peltenix.camthreehundred.mdc.CameraSniffer;
import com.peltenix.camthreehundred.util.NetworkUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

/**
 * The camera's commands. Each one is a GET of the camera's CGI,
 * http://CAMERA/cgi-bin/Config.cgi?action=get|set|del&property=NAME[&value=VALUE]..., and the
 * camera answers with a status line ("0" accepted, "703" unknown item, "709" refused in the
 * current state), then "OK" when accepted, then key=value lines. A get of several properties
 * answers one such group per property.
 */
public class CameraCommand {
    private static final String TAG = "CameraCommand";
    /** The camera's address on its own Wi-Fi. */
    private static final String DEFAULT_IP = "192.72.1.1";
    private static final String CGI_PATH = "/cgi-bin/Config.cgi";

    /** Path of the firmware upload (multipart POST, part "fileupload"). */
    public static final String OTA_URL = "/cgi-bin/FWupload.cgi";
    /** Start of the upload's reply; a progress step (10 = all) or "fail" follows. */
    public static final String UPLOAD_RESULT = "upload_result=";

    public static final String PROPERTY_SSID = "Wifi.SSID";
    public static final String PROPERTY_ENCRYPTION_KEY = "Wifi.Key";
    public static final String PROPERTY_HOTSPOT_SSID = "Hotspot.SSID";
    public static final String PROPERTY_HOTSPOT_ENCRYPTION_KEY = "Hotspot.Key";

    /**
     * The address the camera reported (station mode), else the camera's own address.
     */
    public static String getCameraIp() {
        CameraSniffer sniffer = HomeFragment.GetCameraSniffer();
        if (sniffer == null || sniffer.getCameraIp() == null) {
            sniffer = SettingActivity.GetCameraSniffer();
        }
        String ip = sniffer == null ? null : sniffer.getCameraIp();
        if (ip == null || ip.equals("0.0.0.0")) {
            return DEFAULT_IP;
        }
        return ip;
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    private static URL command(String query) {
        try {
            return new URL("http://" + getCameraIp() + CGI_PATH + "?" + query);
        } catch (MalformedURLException e) {
            Log.e(TAG, "bad command " + query, e);
            return null;
        }
    }

    private static URL get(String... properties) {
        StringBuilder query = new StringBuilder("action=get");
        for (String property : properties) {
            query.append("&property=").append(encode(property));
        }
        return command(query.toString());
    }

    /** Pairs of property and value. */
    private static URL set(String... pairs) {
        StringBuilder query = new StringBuilder("action=set");
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            query.append("&property=").append(encode(pairs[i])).append("&value=").append(encode(pairs[i + 1]));
        }
        return command(query.toString());
    }

    public static URL commandCameraSnapshotUrl() {
        return set("Video", "capture");
    }

    /** Starts recording from standby, stops it while recording. */
    public static URL commandCameraRecordUrl() {
        return set("Video", "record");
    }

    public static URL commandEnterPlayback() {
        return set("Playback", "enter");
    }

    public static URL commandExitPlayback() {
        return set("Playback", "exit");
    }

    public static URL commandTimeStampUrl() {
        return get("Camera.Preview.MJPEG.TimeStamp");
    }

    public static URL commandCameraStautsUrl() {
        return get("Camera.Preview.MJPEG.status");
    }

    public static URL commandCameraGetcamidUrl() {
        return get("Camera.Preview.Source.1.Camid");
    }

    public static URL commandCameraSwitchtoFrontUrl() {
        return set("Camera.Preview.Source.1.Camid", "front");
    }

    public static URL commandCameraSwitchtoRearUrl() {
        return set("Camera.Preview.Source.1.Camid", "rear");
    }

    public static URL commandAdasEnableUrl() {
        return get("Camera.ADAS");
    }

    public static URL commandWifiInfoUrl() {
        return get(PROPERTY_SSID, PROPERTY_ENCRYPTION_KEY, PROPERTY_HOTSPOT_SSID, PROPERTY_HOTSPOT_ENCRYPTION_KEY);
    }

    /** The camera's own Wi-Fi; it takes effect at commandReactivateUrl. */
    public static URL commandUpdateUrl(String ssid, String pwd) {
        return set(PROPERTY_SSID, ssid, PROPERTY_ENCRYPTION_KEY, pwd);
    }

    /** The phone hotspot the camera joins in station mode. */
    public static URL commandHotspotUpdateUrl(String ssid, String pwd) {
        return set(PROPERTY_HOTSPOT_SSID, ssid, PROPERTY_HOTSPOT_ENCRYPTION_KEY, pwd);
    }

    /** Restarts the camera's Wi-Fi as an access point. */
    public static URL commandReactivateUrl() {
        return set("Net", "ap");
    }

    /** Restarts the camera's Wi-Fi as a station of the phone's hotspot. */
    public static URL commandHotSpotReactivateUrl() {
        return set("Net", "station");
    }

    public static URL commandGetMenuSettingsValuesUrl() {
        return get("Camera.Menu");
    }

    public static URL commandQueryCameraPreviewProperty() {
        return get("Camera.Preview.RTSP.av");
    }

    /** name is the file's path on the camera, e.g. /SD/Normal/F/A.MP4. */
    public static URL commandSetdeletesinglefileUrl(String name) {
        return command("action=del&property=File&value=" + encode(name));
    }

    public static URL commandOtaVersionUrl() {
        return get("Camera.Menu.FWversion");
    }

    /** Lets the camera take a firmware upload at OTA_URL. */
    public static URL commandOtaModeUrl() {
        return set("OTA", "mode");
    }

    public static URL commandOtaFlash() {
        return set("OTA", "flash");
    }

    /** Installs the uploaded firmware. */
    public static URL commandOtaUpdateUrl() {
        return set("OTA", "update");
    }

    /**
     * Sends one command and returns the reply text, or null when the camera cannot be reached or
     * does not answer 200. Blocks: call it off the main thread.
     */
    public static String sendRequest(URL url) {
        if (url == null) {
            return null;
        }
        HttpURLConnection connection = null;
        try {
            connection = NetworkUtil.openUrlConnectionThroughWifi(url);
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(10000);
            connection.setUseCaches(false);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, url + " -> HTTP " + connection.getResponseCode());
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            return out.toString("UTF-8");
        } catch (IOException e) {
            Log.e(TAG, url + " -> " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Sends the URL given to execute() and hands the reply (or null) to onPostExecute.
     */
    public static class SendRequest extends AsyncTask<URL, Integer, String> {
        @Override
        protected String doInBackground(URL... urls) {
            return sendRequest(urls[0]);
        }
    }
}
