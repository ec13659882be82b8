/*
 * Holds one result page; toPage stores the result count in count and the page count in total.
 */
package com.alnolia.yiplayer.data;

public class Page<T> {
    public int page;
    public int pageSize;
    
    public int count;
    public int total;
    public T[] items;
    
 
}
