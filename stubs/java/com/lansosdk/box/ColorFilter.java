/*
 * Stand-in for the unavailable video engine (com.lansosdk): the colour and alpha factors an MV
 * layer is drawn with.
 */
package com.lansosdk.box;

public class ColorFilter {

    public ColorFilter() {
    }

    public void setAlpha(float value) {
    }

    public void setRed(float value) {
    }

    public void setGreen(float value) {
    }

    public void setBlue(float value) {
    }

    public void release() {
    }
}
