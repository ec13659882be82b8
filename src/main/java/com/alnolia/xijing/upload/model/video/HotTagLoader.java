/*
 * Asks for the current hot tags; implementations report them through their own listener.
 */
package com.alnolia.xijing.upload.model.video;

public interface HotTagLoader {

    void fetchHotTags();
}
