/*
 * Plain data holder for one material item: ids, title, view count, poster size, uploader fields
 * and a text duration.
 */
package com.alnolia.xijing.main.model.entity;

public class MaterialEntity {

    public int material_id;
    public String title = "";
    public int view_num;
    public int poster_width;
    public int poster_height;
    public String up_name = "";
    public int up_id;
    public String avatar = "";
    public String poster = "";
    public String duration = "";

}
