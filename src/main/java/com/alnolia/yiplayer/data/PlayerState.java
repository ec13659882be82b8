/*
 * Keeps one process-wide record of what is playing: the playlist, the position in it, the
 * definition index and the started and completed flags. The static play overloads create that
 * record on first use and reinitialize it on every later call. getInstance returns null until one
 * of them has run.
 */
package com.alnolia.yiplayer.data;

public class PlayerState {

	private static PlayerState instance = null;

	/** 当前播放的视频列表 */
	private Playlist media;

	/** 当前播放的位置 */
	private int position;

	/** 播放的清晰度序号 */
	private int definitionIndex;

	/** 是否开始播放 */
	public boolean started;

	/** 是否结束播放 */
	public boolean completed;

	/** 播放指定列表 */
	public static void play(Playlist media, int position) {
		// The definition index defaults to 0, and started and completed are reset to false.
		play(media, position, 0);
	}

	/** 播放指定视频 */
	public synchronized static void play(Playlist media, int position, int definitionIndex) {
		if (instance == null) {
			instance = new PlayerState();
		}
		instance.init(media, position, definitionIndex);
	}

	public synchronized static void play(Playlist media, int position, int definitionIndex, boolean started) {
		if (instance == null) {
			instance = new PlayerState();
		}
		instance.init(media, position, definitionIndex, started);
	}

	public synchronized static void play(Playlist media, int position, int definitionIndex, boolean started,
			boolean completed) {
		if (instance == null) {
			instance = new PlayerState();
		}
		instance.init(media, position, definitionIndex, started, completed);
	}

	/**
	 * Unlike the play overloads this is not synchronized, and it returns null before the first
	 * play call.
	 */
	public static PlayerState getInstance() {
		return instance;
	}

	public Playlist getMedia() {
		return media;
	}

	public int getPosition() {
		return position;
	}

	public int getDefinitionIndex() {
		return definitionIndex;
	}

	private void init(Playlist media, int position, int definitionIndex) {
		this.media = media;
		this.position = position;
		this.definitionIndex = definitionIndex;
		this.started = false;
		this.completed = false;
	}

	/**
	 * Runs the base init first, which resets both flags, so only started is overridden here and
	 * completed stays false.
	 */
	private void init(Playlist media, int position, int definitionIndex, boolean started) {
		init(media, position, definitionIndex);
		this.started = started;
	}

	/**
	 * The base init runs first, so its reset of both flags is replaced by the given values.
	 */
	private void init(Playlist media, int position, int definitionIndex, boolean started, boolean completed) {
		init(media, position, definitionIndex);
		this.completed = completed;
		this.started = started;
	}

}
