package com.alnolia.xijing.edit.view;

import com.alnolia.xijing.edit.model.entity.BubbleData;
import com.alnolia.xijing.edit.model.entity.TypefacesResponse;

/**
 * Callbacks from the bubble text editor: bubble and typeface choice, cancel, and typeface load
 * failure.
 */
public interface BubbleTextListener {

    void onTypefacesLoadFailed();

    void onBubbleSelected(BubbleData bubbleData);

    void onTypefaceSelected(TypefacesResponse.Typefaces typefaces);

    void onTextEditCancel();

}
