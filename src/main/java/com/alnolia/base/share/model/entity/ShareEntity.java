package com.alnolia.base.share.model.entity;

/**
 * What a video shares as: the "share" object of a video item, {"title", "desc", "url",
 * "image"}.
 */
public class ShareEntity {
    public String title = "";
    public String desc = "";
    /** the page the share links to */
    public String url = "";
    /** thumbnail URL */
    public String image = "";

    public ShareEntity() {
    }
}
