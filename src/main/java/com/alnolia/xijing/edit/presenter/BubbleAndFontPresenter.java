/*
 * Connects a bubble-and-text view to the bubble and typeface loader. It creates the loader,
 * registers its two callbacks and forwards page requests. Results flow back from the loader's
 * callbacks to the matching view methods, and each call first checks that the view is not null.
 */
package com.alnolia.xijing.edit.presenter;

import com.alnolia.xijing.edit.model.biz.BubbleAndTypefaceBiz;
import com.alnolia.xijing.edit.model.biz.BubbleAndTypefaceBizImpl;
import com.alnolia.xijing.edit.model.entity.BubbleData;
import com.alnolia.xijing.edit.model.entity.TypefacesResponse;
import com.alnolia.xijing.edit.view.BubbleTextListener;

public class BubbleAndFontPresenter implements BubbleAndFontController {
    private BubbleAndTypefaceBiz bubbleAndTypefaceBiz;
    private BubbleTextListener view;

    public BubbleAndFontPresenter(BubbleTextListener listener) {
        super();
        this.view = listener;
        // The callback fields are initialized before this constructor body runs, so non-null
        // callbacks are registered here. Without them the loader would skip every load request.
        bubbleAndTypefaceBiz = new BubbleAndTypefaceBizImpl();
        bubbleAndTypefaceBiz.setBubbleCallback(bubbleCallback);
        bubbleAndTypefaceBiz.setTypefaceCallback(typefaceCallback);
    }

    @Override
    public void loadBubbles(int page) {
        // With a null view, requests are dropped, because results would have nowhere to go.
        if (view != null && bubbleAndTypefaceBiz != null) {
            bubbleAndTypefaceBiz.loadBubbles(page);
        }
    }

    @Override
    public void loadTypefaces(int page) {
        if (view != null && bubbleAndTypefaceBiz != null) {
            bubbleAndTypefaceBiz.loadTypefaces(page);
        }
    }

    /**
     * A bubble failure, including a non-zero response code, is reported to the view as
     * onBubblesLoadFailed.
     */
    private BubbleAndTypefaceBiz.BubbleCallback bubbleCallback = new BubbleAndTypefaceBiz.BubbleCallback() {
        @Override
        public void onBubblesLoaded(BubbleData data) {
            if (view != null) {
                view.onBubblesLoaded(data);
            }
        }

        @Override
        public void onError() {
            if (view != null) {
                view.onBubblesLoadFailed();
            }
        }
    };
    /**
     * A typeface failure only calls onTypefacesLoadFailed; unlike bubbles, onBubblesLoadFailed is
     * not called.
     */
    private BubbleAndTypefaceBiz.TypefaceCallback typefaceCallback = new BubbleAndTypefaceBiz.TypefaceCallback() {
        @Override
        public void onTypefacesLoaded(TypefacesResponse.Typefaces data) {
            // Only the inner typefaces block reaches the view, not the response code or message.
            if (view != null) {
                view.onTypefacesLoaded(data);
            }
        }

        @Override
        public void onError() {
            if (view != null) {
                view.onTypefacesLoadFailed();
            }
        }
    };

}
