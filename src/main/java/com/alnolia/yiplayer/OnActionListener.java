/*
 * Callback for a component becoming shown or hidden.
 */
package com.alnolia.yiplayer;

public interface OnActionListener {

    void onShow();

    void onHide();
}
