/*
 * Plain pair of a URL and its display label.
 */
package com.alnolia.yiplayer.data;

public class Source2 {
	
	public String url;
	public String label;
	
}
