/*
 * Three Movie arrays named primary, backup and fallback; MediaItem.sources holds one of these.
 */
package com.alnolia.yiplayer.data;

public class SourceGroups {
	
	public Movie[] primary;
	public Movie[] backup;
	public Movie[] fallback;
	
}
