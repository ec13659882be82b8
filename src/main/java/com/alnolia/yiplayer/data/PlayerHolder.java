/*
 * Declares navigation over a playlist for the player: current, indexed, next and previous items,
 * position and count, and the started, completed and locked state.
 */
package com.alnolia.yiplayer.data;

public interface PlayerHolder {
	public PlaybackControl getCurrent();
	
	public PlaybackControl getByIndex(int index);
	
	public PlaybackControl getNext();

	public PlaybackControl getNextByIndex(int index);
	
	public PlaybackControl getPrevious();
	
	public int getPosition();
	
	public boolean hasNext();
	
	public boolean hasPrevious();
	
	public boolean isStarted();
	
	public boolean isCompleted();
	
	public int getEntryCount();
	
	public Playlist getPlaylist();
	
	public boolean isLocked();
}
