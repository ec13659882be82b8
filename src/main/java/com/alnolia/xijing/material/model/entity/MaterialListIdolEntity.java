package com.alnolia.xijing.material.model.entity;

/**
 * An idol under a chooser label: {"id", "name", "img"}.
 */
public class MaterialListIdolEntity {
    private int id;
    private String name;
    private String img;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getImg() {
        return img;
    }
}
