package com.alnolia.yiplayer.data;

/**
 * One cast item of a MediaItem, and a Movie's sub-movie.
 */
public class SubMovie {

    /** Numeric text. */
    public String id;

    public String title;

    public String imagePath;

    /** Seconds, as text. */
    public String duration;

    public String playCount;

    public PlayUrl[] urls;
}
