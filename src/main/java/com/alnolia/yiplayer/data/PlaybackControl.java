/*
 * Declares what a single playable item offers the player: display text, image and play URL,
 * loading and readiness state, progress and duration, video dimensions, the limited flag, ids, and
 * stepping through or setting definition levels, with queries for which levels exist.
 */
package com.alnolia.yiplayer.data;

import java.util.Set;

/**
 * Exposes read-only state plus previousDefinition, nextDefinition and level changes for one
 * playback item.
 */
public  interface PlaybackControl {
	
	int getLevel();
	
	void setLevel(int index);
	
	boolean hasMultipleLevels();
	
	boolean hasLevel(int index);
	
	int getDuration();
	
	String getTitleAt(int index);
	
	String getTitle();
	
	String getSubtitle();
	
	String buildFullDisplayName();
	
	String getImageUrl();
	
	boolean isLoading();
	
	String getPlayUrl();
	
	int getProgress();
	
	void previousDefinition();
	
	void nextDefinition();
	
	boolean hasLowerDefinition();
	
	boolean hasHigherDefinition();
	
	com.alnolia.yiplayer.data.local.VideoEntry getLocalInfo();
	
	Set<Integer> getAvailableLevels();
	
	boolean isReady();
	
	int getWidth();
	
	int getHeight();
	
	boolean isLimited();

    int getCategoryId();

    long getFirstSegmentDuration();

    int getVideoId();
}
