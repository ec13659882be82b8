/*
 * Holds a video's playback state, made of a mode flag, position, volume and speed, together with
 * its Detail record. Detail reuses Chapter for its actors, clips, featured, poster, tags and
 * writers entries, and lists its Subtitle tracks.
 */
package com.alnolia.yiplayer.data;

public class VideoData {

	/**
	 * count starts at 1, while every other field starts null or 0.
	 */
	public static class Detail {

		/** 唯一标识 */
		public int id;

		/** 视频类型 */
		public String type;

		/** 视频标题 */
		public String title;

		/** 封面图地址 */
		public String cover;

		/** 剧集 */
		public int count = 1;

		/** 时长 */
		public int length;

		/** 上映年份 */
		public int year;

		/** 支持语言 */
		public String language;

		/** 导演 */
		public String director;

		/** 主演 */
		public Chapter[] actors;

		/** 花絮 */
		public Chapter[] clips;

		/** 推荐 */
		public Chapter featured;

		/** 地区 */
		public String region;

		/** 字幕 */
		public Subtitle[] subtitles;

		public String description;

		public String imageUrl;

		public int playCount;

		public String score;

		public Chapter poster;

		public Chapter[] tags;

		public Chapter[] writers;

	}

	public static final int STATE_IDLE = 0;

	/**
	 * Derived from STATE_IDLE, so its value is 1.
	 */
	public static final int STATE_PLAYING = STATE_IDLE + 1;

	/**
	 * mode starts at STATE_IDLE; position, volume and speed have no initializer, so they start at
	 * 0.
	 */
	public int mode = STATE_IDLE;

	/** 媒体信息 */
	public Detail detail;

	/** 当前进度 */
	public int position;

	/** 当前音量 */
	public int volume;

	/** 倍速 */
	public double speed;

	public static class Subtitle {

		/** 字幕名称 */
		public String name;

		/** 字幕地址 */
		public String url;

	}

	public static class Chapter {

		public int start;

		public String title;

		public String thumbnail;

		public String name;

	}

}
