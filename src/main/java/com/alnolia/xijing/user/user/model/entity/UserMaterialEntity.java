/*
 * Holds one material entry with its poster size, title, uploader name and avatar; isVisibility
 * treats only visibility 1 as visible and any other value as hidden.
 */
package com.alnolia.xijing.user.user.model.entity;

public class UserMaterialEntity {

    public int up_id;

    public int material_id;

    public String poster = "";

    public int poster_width;

    public int poster_height;

    public String title = "";

    public String up_name = "";

    public String avatar = "";

    public String duration = "";

    public int visibility;

    /**
     * 是否可见
     */
    public boolean isVisibility() {
        return visibility == 1;
    }
}
