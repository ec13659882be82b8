/*
 * Stand-in for the unavailable video engine (com.lansosdk): the shape a filter draws (a centred rectangle, or the whole target).
 */
package com.lansosdk.box;

public enum DrawTarget {
    RECTANGLE,
    FULL_RECTANGLE
}
