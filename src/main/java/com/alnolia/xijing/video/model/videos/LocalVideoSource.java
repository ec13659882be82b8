/*
 * Contract for a source that reloads local videos on demand.
 */
package com.alnolia.xijing.video.model.videos;

public interface LocalVideoSource {
    void refresh();
}
