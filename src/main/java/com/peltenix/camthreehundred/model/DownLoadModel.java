package com.peltenix.camthreehundred.model;

import android.graphics.Bitmap;

/**
 * One cell of the download dialog: a frame, its time label and its position in the recording.
 */
public class DownLoadModel {

    private final Bitmap bitmap;
    private final String time;
    private final long timeLine;

    public DownLoadModel(Bitmap bitmap, String time, long timeLine) {
        this.bitmap = bitmap;
        this.time = time;
        this.timeLine = timeLine;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public String getTime() {
        return time;
    }

    public long getTimeLine() {
        return timeLine;
    }
}
