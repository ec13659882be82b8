/*
 * Stand-in for the unavailable video engine (com.lansosdk): the geometry an ImageFilter draws.
 */
package com.lansosdk.box;

public class FullRectFilter {

    public FullRectFilter(DrawTarget target) {
    }
}
