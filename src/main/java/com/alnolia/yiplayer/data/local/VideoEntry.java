/*
 * Row type for a video record stored on the client, declaring its columns with @Column on top of
 * BaseEntity's id and timestamp columns. The full constructor fills every column except hash and
 * leaves id at -1, so a new entry reports isNew until an id is assigned. extra carries no
 * annotation.
 */
package com.alnolia.yiplayer.data.local;

/**
 * Client Side Video Record
 */
public class VideoEntry extends BaseEntity {

	@Column(type = Column.ColumnType.INTEGER, nullable = false)
	public int season;

	@Column(type = Column.ColumnType.INTEGER, nullable = false)
	public int episode;

	@Column(type = Column.ColumnType.TEXT, nullable = false)
	public String path;

	@Column(type = Column.ColumnType.TEXT, nullable = false)
	public String title;

	@Column(type = Column.ColumnType.INTEGER, nullable = false)
	public int size;

	@Column(type = Column.ColumnType.INTEGER, nullable = false)
	public int width;

	@Column(type = Column.ColumnType.INTEGER, nullable = false)
	public int height;

	@Column(type = Column.ColumnType.INTEGER, nullable = false)
	public int major;

	@Column(type = Column.ColumnType.INTEGER, nullable = false)
	public int minor;

	@Column(type = Column.ColumnType.TEXT, nullable = false)
	public String language;

	@Column(type = Column.ColumnType.INTEGER, nullable = false)
	public int startOffset;

	@Column(type = Column.ColumnType.INTEGER, nullable = false)
	public int endOffset;

	@Column(type = Column.ColumnType.REAL, nullable = false)
	public float ratio;

	/** 1 when watched, 0 otherwise */
	@Column(type = Column.ColumnType.INTEGER, nullable = false)
	public int watched;

	@Column(type = Column.ColumnType.TEXT, nullable = false)
	public String hash;

	/** Not persisted */
	public String extra;

	public VideoEntry() { }

	public VideoEntry(int season, int episode, String path, String title, int size,
					  int width, int height, int major, int minor, String language,
					  int startOffset, int endOffset, float ratio, boolean watched, String extra) {

		this.season = season;
		this.episode = episode;
		this.path = path;
		this.title = title;
		this.size = size;
		this.width = width;
		this.height = height;
		this.major = major;
		this.minor = minor;
		this.language = language;
		this.startOffset = startOffset;
		this.endOffset = endOffset;
		this.ratio = ratio;
		// Stored as 1 or 0 because the column type is INTEGER.
		this.watched = watched ? 1 : 0;
		this.extra = extra;

	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder(64);
		// Produces title:season,episode,path,hash; title Pilot, season 1, episode 2, path a.mp4
		// and an unset hash give Pilot:1,2,a.mp4,null.
		builder.append(title).append(":")
				.append(season).append(",")
				.append(episode).append(",")
				.append(path).append(",")
				.append(hash);
		return builder.toString();
	}

	public int getVersion() {
		// Packs major and minor into one number, so 2 and 5 give 205; values stay distinct only
		// while minor is below 100, since 1 and 105 also give 205.
		return major * 100 + minor;
	}

}
