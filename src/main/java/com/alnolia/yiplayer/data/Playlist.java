/*
 * Holds one title's episodes for playback along with display metadata. Episodes are looked up by
 * position, by type through a lazily built cache, or by the first definition's segmentCount.
 */
package com.alnolia.yiplayer.data;

import android.util.SparseArray;

import java.io.Serializable;

public class Playlist implements Serializable {
	private static final long serialVersionUID = 1L;

	public int movieId;
	public int categoryId;

	public String title;
	public String subtitle;
	public String imageUrl;
	public float rating;
	public String remark;

	public int status;
	public int flag;
	public String url;
	public boolean finished;
	public int sortOrder = -1;
	public int total;
	public int fileSize;

	public Video[] episodes;
	public Video[] extras;

	public Playlist() {
	}

	public Playlist(int count) {
		episodes = new Video[count];
	}

	/**
	 * Out-of-range indexes are ignored silently; episodes must already be allocated.
	 */
	public void setEpisode(Video episode, int index) {
		if (index >= episodes.length || index < 0)
			return;

		episodes[index] = episode;
	}

	/**
	 * Checks only the first episode.
	 */
	public boolean hasPlayableEpisode() {
		Video firstEpisode = null;
		if (episodes != null && episodes.length > 0) {
			firstEpisode = episodes[0];
		}
		return (firstEpisode != null && firstEpisode.hasSegments());
	}

	/**
	 * Built on the first lookup from episodes keyed by type, and not rebuilt afterwards, so later
	 * changes to episodes or their types are not reflected. Being transient, it is rebuilt after
	 * deserialization.
	 */
	private transient SparseArray<Video> episodeCache;

	public Video getEpisodeById(int id) {
		if (episodeCache == null) {
			episodeCache = new SparseArray<Video>(episodes.length);
			for (Video episode : episodes) {
				if (episode != null) {
					episodeCache.append(episode.type, episode);
				}
			}
		}
		return episodeCache.get(id);
	}

	public Video findEpisodeByValue(int value) {
		Video episode = null;
		for (int i = 0; i < episodes.length; i++) {
			episode = episodes[i];
			if (value == episode.definitions[0].segmentCount) {
				return episode;
			}
		}
		return null;
	}

}
