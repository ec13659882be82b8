package com.alnolia.yiplayer.data;

import java.util.Set;

/**
 * Exposes read-only state plus pause, resume and index changes for one playback item.
 */
public  interface PlaybackControl {
	
	int getIndex();
	
	void setIndex(int index);
	
	boolean isPlaying();
	
	boolean isSelected(int index);
	
	int getDuration();
	
	String getTitleAt(int index);
	
	String getTitle();
	
	String getSubtitle();
	
	String getUrl();
	
	String getImageUrl();
	
	boolean isLoading();
	
	String getSource();
	
	int getProgress();
	
	void pause();
	
	void resume();
	
	boolean isCompleted();
	
	boolean isBuffering();
	
	com.alnolia.yiplayer.data.local.VideoEntry getLocalInfo();
	
	Set<Integer> getDownloadedIndexes();
	
	boolean isReady();
	
	int getWidth();
	
	int getHeight();
	
	boolean isFullscreen();

    int getVolume();

    long getPosition();

    int getVideoId();
}
