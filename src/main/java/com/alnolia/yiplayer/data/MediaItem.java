/*
 * Plain data holder for one media item: its duration, bitrate and dimensions, grouped sources,
 * cover, summary, cast, and related and interview video lists.
 */
package com.alnolia.yiplayer.data;

public class MediaItem {

	public int id;

	public String title;

	public int duration;

	public int bitrate;

	public int width;

	public int height;

	public SourceGroups sources;

	public String coverUrl;

	/** 相关影片 */
	public VideoItem[] related;

	/** 精彩访谈 */
	public VideoItem[] conversations;

	public String summary;

	public SubMovie[] cast;

}
