/*
 * Single entry point for starting an image load; results arrive through the implementation's own
 * callback.
 */
package com.alnolia.xijing.album.model.loader;

public interface ImageSource {
    void load();
}
