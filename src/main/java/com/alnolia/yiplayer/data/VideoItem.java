package com.alnolia.yiplayer.data;

/**
 * Element of MediaItem.related and MediaItem.conversations.
 */
public class VideoItem {
}
