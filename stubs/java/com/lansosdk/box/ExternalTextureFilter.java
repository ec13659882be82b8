/*
 * Stand-in for the unavailable video engine (com.lansosdk): the program that draws a decoder's
 * external (OES) texture. The stand-in engine does not render, so it holds nothing.
 */
package com.lansosdk.box;

public class ExternalTextureFilter {

    public ExternalTextureFilter() {
    }
}
