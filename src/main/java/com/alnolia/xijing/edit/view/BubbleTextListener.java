package com.alnolia.xijing.edit.view;

import com.alnolia.xijing.edit.model.entity.BubbleData;
import com.alnolia.xijing.edit.model.entity.TypefacesResponse;

/**
 * Callbacks for bubble and typeface page loads: loaded bubbles and typefaces, and a failed bubble
 * or typeface load.
 */
public interface BubbleTextListener {

    void onTypefacesLoadFailed();

    void onBubblesLoaded(BubbleData bubbleData);

    void onTypefacesLoaded(TypefacesResponse.Typefaces typefaces);

    void onBubblesLoadFailed();

}
