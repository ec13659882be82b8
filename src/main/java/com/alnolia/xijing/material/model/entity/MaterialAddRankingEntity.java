/*
 * Plain data holder for one ranking entry: title, uploader name and avatar, poster URL and size,
 * duration text, ids and view count.
 */
package com.alnolia.xijing.material.model.entity;

/**
 * @Package： com.alnolia.xijing.material.model.entity
 * @ClassName： MaterialAddRankingEntity.java
 */
public class MaterialAddRankingEntity {

    public String title = "";
    public String up_name = "";
    public String avatar = "";
    public String poster = "";
    public String duration = "";
    public int poster_height;
    public int poster_width;
    public int video_id;
    public int up_id;
    public int view_num;
}
