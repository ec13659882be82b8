package com.alnolia.xijing.download.model.entity;

/**
 * A fully downloaded material file (row of MATERIAL_FILE_ENTITY): a later download is skipped
 * while the file still has this size and modification time.
 */
public class MaterialFileEntity {
    public String name;
    public long lastModifyTime;
    public long fileSize;

    public MaterialFileEntity() {
    }

    public MaterialFileEntity(String name, long lastModifyTime, long fileSize) {
        this.name = name;
        this.lastModifyTime = lastModifyTime;
        this.fileSize = fileSize;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getLastModifyTime() {
        return lastModifyTime;
    }

    public void setLastModifyTime(long lastModifyTime) {
        this.lastModifyTime = lastModifyTime;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }
}
