/*
 * Contract for paging bubble and typeface lists. A caller registers one callback per kind, then
 * requests a page number, and results or failures come back through that kind's callback.
 */
package com.alnolia.xijing.edit.model.biz;

import com.alnolia.xijing.edit.model.entity.BubbleData;
import com.alnolia.xijing.edit.model.entity.TypefacesResponse;

public interface BubbleAndTypefaceBiz {
    void setBubbleCallback(BubbleCallback callback);

    void setTypefaceCallback(TypefaceCallback callback);

    void loadBubbles(int page);

    void loadTypefaces(int page);

    interface BubbleCallback {
        void onBubblesLoaded(BubbleData data);

        void onError();
    }


    interface TypefaceCallback {
        void onTypefacesLoaded(TypefacesResponse.Typefaces data);

        void onError();
    }
}
