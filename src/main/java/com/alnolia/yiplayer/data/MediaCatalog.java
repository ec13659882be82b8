/*
 * Holds a catalog's links, sections, episodes, tags and headers as public arrays, plus three
 * selection indices for quality, episode and source that fall back to a default of 0 until they
 * are set.
 */
package com.alnolia.yiplayer.data;

public class MediaCatalog {

	/**
	 * -1 marks an index as unset; transient keeps these selections out of the serialized form.
	 */
	private transient int qualityIndex = -1;
	private transient int episodeIndex = -1;
	private transient int sourceIndex = -1;

	public Link[] links;

	public Section[] items;

	public Episode[] episodes;

	public Tag[] tags;

	public Tag[] headers;

	public void setQualityIndex(int qualityIndex) {
		this.qualityIndex = qualityIndex;
	}

	public int getQualityIndex() {
		// Setting -1 brings the default back; the result is not checked against any array's
		// length, so an index stays as set even after the arrays change.
		return qualityIndex != -1 ? qualityIndex : getDefaultQualityIndex();
	}

	public int getDefaultQualityIndex() {
		return 0;
	}

	public void setEpisodeIndex(int episodeIndex) {
		this.episodeIndex = episodeIndex;
	}

	public int getEpisodeIndex() {
		return episodeIndex != -1 ? episodeIndex : getDefaultEpisodeIndex();
	}

	public int getDefaultEpisodeIndex() {
		return 0;
	}

	public void setSourceIndex(int sourceIndex) {
		this.sourceIndex = sourceIndex;
	}

	public int getSourceIndex() {
		return sourceIndex != -1 ? sourceIndex : getDefaultSourceIndex();
	}

	public int getDefaultSourceIndex() {
		return 0;
	}

	public static class Link {

		public int id;

		public String name;

		public String url;

	}

	public static class Episode {

		public int id;

		public String title;

		public int start;

		public int end;

	}

	public static class Tag {

		public int id;

		public String name;

		public String value;

	}

	public static class Section {

		public int id;

		public String name;

		public int[] itemIds;

	}

}
