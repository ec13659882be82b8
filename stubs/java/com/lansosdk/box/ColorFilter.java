/*
 * Stand-in for the unavailable video engine (com.lansosdk): the colour and alpha factors an MV
 * layer is drawn with.
 */
package com.lansosdk.box;

public class ColorFilter {

    private float alpha = 1.0f;
    private float red = 1.0f;
    private float green = 1.0f;
    private float blue = 1.0f;

    public ColorFilter() {
    }

    public void setAlpha(float value) {
        alpha = value;
    }

    public void setRed(float value) {
        red = value;
    }

    public void setGreen(float value) {
        green = value;
    }

    public void setBlue(float value) {
        blue = value;
    }

    public void release() {
    }
}
