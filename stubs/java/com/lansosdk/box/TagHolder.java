/*
 * Stand-in for the unavailable video engine (com.lansosdk): holds a pad's log tag.
 */
package com.lansosdk.box;

public class TagHolder {

    private final String tag;

    public TagHolder(String tag) {
        this.tag = tag;
    }
}
