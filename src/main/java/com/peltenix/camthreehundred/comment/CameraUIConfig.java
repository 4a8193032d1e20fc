package com.peltenix.camthreehundred.comment;

/**
 * The kind of camera user interface the app runs ("CARDV", a dash camera).
 */
public class CameraUIConfig {
    private static String sUIType = "CARDV";

    public static void setUItype(String type) {
        sUIType = type;
    }
}
