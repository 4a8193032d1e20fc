package com.peltenix.camthreehundred.mdc;

import android.util.Log;

import com.peltenix.camthreehundred.comment.CameraCommand;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Pages through the camera's file listing: url is the camera's CGI, count the files a page.
 */
public class FileBrowser {
    private static final String TAG = "FileBrowser";

    private final URL mUrl;
    private final int mCount;
    private List<FileNode> mFileList = new ArrayList<FileNode>();
    private boolean mIsCompleted;

    public FileBrowser(URL url, int count) {
        mUrl = url;
        mCount = count;
    }

    /**
     * Reads the page starting at from of folder dir (Normal, Photo, Event, or DCIM for all) of the
     * front (listId 0) or rear (1) camera. Returns where the next page starts; getFileList holds
     * this page and isCompleted tells whether it was the last. Blocks: call it off the main thread.
     */
    public int retrieveFileList(int listId, String dir, FileNode.Format format, int from) {
        mFileList = new ArrayList<FileNode>();
        mIsCompleted = true;
        try {
            URL url = new URL(mUrl + "?action=dir&property=" + URLEncoder.encode(dir, "UTF-8")
                    + "&format=" + format + "&count=" + mCount + "&from=" + from
                    + "&camid=" + (listId == 1 ? "rear" : "front"));
            String reply = CameraCommand.sendRequest(url);
            if (reply == null) {
                return from;
            }
            FileBrowserModel model = new FileBrowserModel(reply);
            mFileList = model.getFileList();
            int next = from + mFileList.size();
            mIsCompleted = mFileList.size() < mCount || next >= model.getTotal();
            return next;
        } catch (MalformedURLException | UnsupportedEncodingException | FileBrowserModel.ModelException e) {
            Log.e(TAG, "listing " + dir + " from " + from + ": " + e);
            return from;
        }
    }

    public List<FileNode> getFileList() {
        return mFileList;
    }

    public boolean isCompleted() {
        return mIsCompleted;
    }
}
