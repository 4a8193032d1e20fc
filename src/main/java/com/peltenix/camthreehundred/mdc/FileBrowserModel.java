/*
 * Parses the camera's reply to action=dir in the constructor into FileNode objects and the
 * folder's total. FileBrowser then reads getFileList and getTotal to work out where the next page
 * starts. A refused reply or any bad line throws ModelException, so no object comes back holding a
 * half-read page.
 */
package com.peltenix.camthreehundred.mdc;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of the camera's file listing, read from its reply to action=dir:
 * <pre>
 * 0
 * OK
 * Dir.Total=23
 * File=/SD/Normal/F/FILE0102-120000F.MP4|mp4|12288|rw|2024-01-02_12-00-00
 * ...
 * </pre>
 * Dir.Total counts every file of the folder; each File line is path|format|size|attributes|time.
 */
public class FileBrowserModel {

    public static class ModelException extends Exception {
        public ModelException(String message) {
            super(message);
        }
    }

    private final List<FileNode> mFileList = new ArrayList<FileNode>();
    private int mTotal;

    public FileBrowserModel(String reply) throws ModelException {
        String[] lines = reply.split("\n");
        // The status line "0" is checked before "OK". Trimming also drops a trailing carriage
        // return, and a refusal such as "709" ends up in the message.
        if (lines.length < 2 || !lines[0].trim().equals("0") || !lines[1].trim().equals("OK")) {
            throw new ModelException("listing refused: " + lines[0].trim());
        }
        try {
            for (int i = 2; i < lines.length; i++) {
                String line = lines[i].trim();
                if (line.startsWith("Dir.Total=")) {
                    // Without a Dir.Total line mTotal stays 0, and a later Dir.Total line
                    // overwrites an earlier one.
                    mTotal = Integer.parseInt(line.substring("Dir.Total=".length()));
                } else if (line.startsWith("File=")) {
                    // The limit -1 keeps empty trailing fields, so "a|mp4|1|rw|" still gives five
                    // fields.
                    String[] field = line.substring("File=".length()).split("\\|", -1);
                    if (field.length != 5) {
                        throw new ModelException("bad file line: " + line);
                    }
                    // valueOf matches only the lower-case enum names, so "MP4" throws
                    // IllegalArgumentException, which the catch below turns into a ModelException.
                    mFileList.add(new FileNode(field[0], FileNode.Format.valueOf(field[1]),
                            Long.parseLong(field[2]), field[3], field[4]));
                }
            }
        } catch (IllegalArgumentException e) {
            // also NumberFormatException
            throw new ModelException("bad listing: " + e.getMessage());
        }
    }

    public List<FileNode> getFileList() {
        return mFileList;
    }

    public int getTotal() {
        return mTotal;
    }
}
