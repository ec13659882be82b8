/*
 * Named group of images used as one album folder, with a display name and a mutable list. The
 * two-argument constructor and setImages keep the given list rather than copying it, so other
 * callers holding that list see later changes.
 */
package com.alnolia.xijing.album.model.entity;

import java.util.ArrayList;
import java.util.List;

public class ImageFolderEntity {
    private String folder;
    private List<ImageEntity> images;

    public ImageFolderEntity(String folder) {
        this.folder = folder;
        this.images = new ArrayList<>();
    }

    public ImageFolderEntity(String folder, List<ImageEntity> images) {
        this.folder = folder;
        this.images = images;
    }

    public void setFolder(String folder) {
        this.folder = folder;
    }

    public String getFolder() {
        return folder;
    }

    public void setImages(List<ImageEntity> images) {
        this.images = images;
    }

    public List<ImageEntity> getImages() {
        return images;
    }

    /**
     * Null entries are ignored, and the list is created on demand if it was set to null.
     */
    public void addImage(ImageEntity entity) {
        if (entity != null) {
            if (this.images == null) {
                this.images = new ArrayList<>();
            }
            this.images.add(entity);
        }
    }

    /**
     * Returns an empty string when there are no images. The camera placeholder at index 0 is
     * skipped only when a real image follows it, so a folder holding just that entry yields the
     * placeholder's own path.
     */
    public String getCover() {
        if (images == null || images.size() == 0) {
            return "";
        }
        // Skip the camera entry when choosing the cover
        if (images.get(0).isCamera() && images.size() > 1) {
            return images.get(1).getPath();
        }
        return images.get(0).getPath();
    }

    /**
     * Counts every entry in the list, including a camera placeholder if one was inserted.
     */
    public int getNum() {
        return images == null ? 0 : images.size();
    }
}
