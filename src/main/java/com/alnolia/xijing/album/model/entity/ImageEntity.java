package com.alnolia.xijing.album.model.entity;

/**
 * One picture of the album: its file path, or the camera entry at the top of the first folder.
 */
public class ImageEntity {
    private String path;
    private boolean camera;

    public ImageEntity(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public boolean isCamera() {
        return camera;
    }

    public void setCamera(boolean camera) {
        this.camera = camera;
    }
}
