/*
 * Carries one progress step of the direct HTTP download from the io thread to the main thread.
 */
package com.alnolia.xijing.download.model.entity;

public class DownloadInfoEntity {

    public int progress;

    public boolean isDownloadEnd;

}
