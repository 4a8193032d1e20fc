package com.peltenix.camthreehundred.mdc;

/**
 * A file on the camera (mName is its path there, e.g. /SD/Normal/F/A.MP4) or on the phone (mName
 * is its local path).
 */
public class FileNode {

    public enum Format {
        all, jpeg, avi, mp4
    }

    public String mName;
    public Format mFormat;
    public long mSize;
    public String mAttribute;
    public String mTime;
    public boolean mSelected;

    /**
     * @param attribute "r", "w" or "rw"
     * @param time      when the file was made, as shown to the user
     */
    public FileNode(String name, Format format, long size, String attribute, String time)
            throws FileBrowserModel.ModelException {
        if (name == null || name.length() == 0 || format == null) {
            throw new FileBrowserModel.ModelException("file without name or format: " + name);
        }
        mName = name;
        mFormat = format;
        mSize = size;
        mAttribute = attribute;
        mTime = time;
    }
}
