/*
 * Base for persisted records. It supplies an auto-increment _id column and non-null created_at and
 * updated_at columns, derives a table name from a class name, and bases equality and hashing on id
 * alone.
 */
package com.alnolia.yiplayer.data.local;

import java.util.Locale;

/**
 * Common persistent object
 */
public abstract class BaseEntity {

	@Column(
			type = Column.ColumnType.INTEGER,
			name = "_id",
			primaryKey = true,
			autoIncrement = true)
	public long id = -1;

	@Column(
			type = Column.ColumnType.INTEGER,
			name = "created_at",
			nullable = false)
	public long createdAt;

	@Column(
			type = Column.ColumnType.INTEGER,
			name = "updated_at",
			nullable = false)
	public long updatedAt;

	public static String tableNameOf(Class<?> type) {
		String className = type.getSimpleName();
		// Inserts _ between a lowercase and an uppercase letter, or before an uppercase-lowercase
		// pair, lowercases the result and appends s: VideoEntry gives video_entrys, and HTTPServer
		// gives http_servers.
		return className.replaceAll("(?:(?<=[a-z])(?=[A-Z]))|(?:(?<=\\w)(?=[A-Z][a-z]))", "_")
				.toLowerCase(Locale.US) + "s";
	}

	public boolean isNew() {
		return id == -1;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof BaseEntity)) {
			return false;
		}
		BaseEntity other = (BaseEntity) o;
		return other != null && other.id == this.id;
	}

	@Override
	public int hashCode() {
		// Folds the 64-bit id into an int by XOR of its high and low halves, consistent with
		// equals comparing id only.
		return (int) (id ^ (id >>> 32));
	}

}
