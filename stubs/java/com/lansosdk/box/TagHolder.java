/*
 * Stand-in for the unavailable video engine (com.lansosdk): takes a pad's log tag; the stand-in logs nothing.
 */
package com.lansosdk.box;

public class TagHolder {

    public TagHolder(String tag) {
    }
}
