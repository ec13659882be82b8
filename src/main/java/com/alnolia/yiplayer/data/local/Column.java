/*
 * Describes how a field maps to a table column: its name, storage type, default value,
 * nullability, primary key and auto-increment. Runtime retention lets the annotation be read by
 * reflection on fields.
 */
package com.alnolia.yiplayer.data.local;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Common Column Annotation
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {

	enum ColumnType {
		INTEGER, BIGINT, REAL, TEXT, BLOB
	};

	String name() default "";

	ColumnType type() default ColumnType.TEXT;

	String defaultValue() default "";

	boolean nullable() default true;

	boolean primaryKey() default false;

	boolean autoIncrement() default false;

}
