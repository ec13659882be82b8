/*
 * Stand-in for the unavailable video engine (com.lansosdk): what an MV layer does at its end.
 */
package com.lansosdk.box;

public enum MVLayerENDMode {
    LOOP,
    INVISIBLE
}
