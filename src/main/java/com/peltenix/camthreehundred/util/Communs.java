package com.peltenix.camthreehundred.util;

import android.content.Context;

import com.peltenix.camthreehundred.mdc.FileNode;
import com.peltenix.camthreehundred.nicevideoplayer.NiceVideoPlayer;

/**
 * State shared by the screens, and the app's constants.
 */
public class Communs {

    /** Start of the camera's Wi-Fi name; the same text as R.string.wifi_ssid_header. */
    public static final String WIFI_PREFIX = "CARDV";
    /** Firmware version the app ships in assets/SD_CarDV.bin: a camera on it needs no update. */
    public static final String VERSION = "CARDV_1.7";
    /** SharedPreferences file of the station (hotspot) mode flag. */
    public static final String STATION = "station";
    /** PreferencesHelper key of the camera's firmware version. */
    public static final String DEVICE_VERSION_MSG = "device_version_msg";

    /** The file the user picked last, on the camera or on the phone. */
    public static FileNode FILE_NODE;
    /** 0: FILE_NODE is on the camera; 1: it is a file on the phone. */
    public static int CLICK_POS = 0;
    /** Playback list shown: 0 front, 1 rear, 3 none (not in playback). */
    public static int mFilelistId = 3;
    /** 3 or 5 (front and rear camera). */
    public static int CAMERA_TYPE = 3;
    /** A camera is connected and its live view is shown. */
    public static boolean CLICK_LOGIN = false;
    /** The last camera report that carried the camera's address, hotspot_ip (set by CameraSniffer). */
    public static String STATION_IP = null;
    /** The camera was switched to station mode. */
    public static boolean TOSTATION = false;
    /** False while a file list is loading; the playback buttons wait for it. */
    public static boolean BUTTON_ENABLE = true;
    public static boolean VIDEO_RECORD = false;
    public static boolean GOOGLE_ENABLE = false;
    /** The live view is in full screen. */
    public static boolean FULLSCREEN = false;
    /** Keeps the screen in portrait: MySensorHelper turns it only while this is false. */
    public static boolean ISPORTIONT = false;
    public static int SCREEN_WIDTH = 0;
    public static int SCREEN_HEIGHT = 0;
    public static NiceVideoPlayer mNiceVideoPlayer;

    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
}
