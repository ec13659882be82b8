package com.alnolia.common.network.entity;

/**
 * One progress event of {@link com.alnolia.common.network.DownloadManager#download}.
 */
public class DownloadInfoEntity {

    private final int progress;
    private final boolean downloadEnd;

    public DownloadInfoEntity(int progress, boolean downloadEnd) {
        this.progress = progress;
        this.downloadEnd = downloadEnd;
    }

    /**
     * @return percentage downloaded, 0-100
     */
    public int getProgress() {
        return progress;
    }

    /**
     * @return true only for the last event, when the whole file is saved
     */
    public boolean isDownloadEnd() {
        return downloadEnd;
    }

    @Override
    public String toString() {
        return "DownloadInfoEntity{progress=" + progress + ", downloadEnd=" + downloadEnd + "}";
    }
}
