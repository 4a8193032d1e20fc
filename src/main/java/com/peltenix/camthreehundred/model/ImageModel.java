package com.peltenix.camthreehundred.model;

/**
 * A photo or video file on the phone, and whether it is selected in the grid.
 */
public class ImageModel {

    private String name;
    private String path;
    private boolean onSelected;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public boolean isOnSelected() {
        return onSelected;
    }

    public void setOnSelected(boolean onSelected) {
        this.onSelected = onSelected;
    }
}
