/*
 * Holds one material for the chooser lists. Fields are private and there are no setters or
 * value-taking constructor, so each getter returns whatever the field was populated with, or 0 or
 * null if it never was.
 */
package com.alnolia.xijing.material.model.entity;

/**
 * A material in the chooser's lists: {"material_id", "title", "poster", "nickname", "length"
 * (seconds), "poster_width", "poster_height"}.
 */
public class MaterialListEntity {
    private int material_id;
    private String title;
    private String poster;
    private String nickname;
    /**
     * The length is kept as text, so a caller that needs seconds as a number has to parse it and
     * cope with null.
     */
    private String length;
    private int poster_width;
    private int poster_height;

    public int getMaterial_id() {
        return material_id;
    }

    public String getTitle() {
        return title;
    }

    public String getPoster() {
        return poster;
    }

    public String getNickname() {
        return nickname;
    }

    public String getLength() {
        return length;
    }

    public int getPoster_width() {
        return poster_width;
    }

    public int getPoster_height() {
        return poster_height;
    }
}
