package com.alnolia.xijing.material.model.entity;

import com.google.gson.JsonElement;

/**
 * A label of the material chooser: {"id", "name", "childrens": [idols]}.
 */
public class MaterialChoiceLabelEntity {
    private int id;
    private String name;
    private JsonElement childrens;

    public MaterialChoiceLabelEntity(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * @return the label's idols as JSON text, "" when it has none
     */
    public String getChildrensString() {
        if (childrens == null || childrens.isJsonNull()) {
            return "";
        }
        return childrens.toString();
    }
}
