package com.peltenix.camthreehundred.util;

/**
 * Display names of file paths, e.g. "/SD/Normal/F/FILE0101-120000F.MP4" gives
 * "FILE0101-120000F".
 */
public class SubStringUtil {

    public static String substringJpg(String path) {
        return fileName(path);
    }

    public static String substringVideo(String path) {
        return fileName(path);
    }

    /** The part after the last '/' (or '\'), without its extension. */
    private static String fileName(String path) {
        if (path == null) {
            return "";
        }
        String name = path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }
}
