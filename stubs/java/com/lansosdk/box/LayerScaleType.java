/*
 * Stand-in for the unavailable video engine (com.lansosdk): how a video layer is scaled into the pad.
 */
package com.lansosdk.box;

public enum LayerScaleType {
    SCALETYPE_FULL_CROP,
    SCALETYPE_MATCH_DRAWPAD
}
