/*
 * Response envelope for a page of typefaces. Unlike bubbles and stickers, it has no helper that
 * refreshes item download states.
 */
package com.alnolia.xijing.edit.model.entity;

import java.util.List;

public class TypefacesResponse {

    public int code;
    public String message;
    public Typefaces data;

    public class Typefaces {
        public int total;
        public int current_page;
        public int per_page;
        public int has_next_page;
        public List<TypefaceEntity> items;
    }
}
