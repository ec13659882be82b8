/*
 * Stand-in for the unavailable video engine (com.lansosdk): an MV layer reached its end.
 */
package com.lansosdk.box;

public interface onMVLayerEndListener {
}
