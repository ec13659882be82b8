/*
 * Narrows the generic page holder to Movie items, as toPage fills it.
 */
package com.alnolia.yiplayer.data;

public class MoviePage  extends Page<Movie>{


}
