/*
 * Entry points for requesting a page of bubbles or typefaces.
 */
package com.alnolia.xijing.edit.presenter;

public interface BubbleAndFontController {
    void loadBubbles(int page);

    void loadTypefaces(int page);
}
