/*
 * Fetches bubble and typeface pages through the shared XijingApi instance and routes each outcome
 * to the matching registered callback. A load method only subscribes when its callback is set.
 * Each result handler checks the callback again before calling it, so setting a callback to null
 * silences pending results. Bubble success needs a zero response code, while typeface success only
 * needs a non-null data section. Every failure path, including a thrown error, ends in that
 * callback's onError.
 */
package com.alnolia.xijing.edit.model.biz;

import io.reactivex.functions.Consumer;

import com.alnolia.common.util.Logger;
import com.alnolia.xijing.data.XijingApi;
import com.alnolia.xijing.edit.model.entity.BubbleData;
import com.alnolia.xijing.edit.model.entity.TypefacesResponse;

public class BubbleAndTypefaceBizImpl implements BubbleAndTypefaceBiz {
    private static final String TAG = "SubtitleBiz";
    private BubbleCallback bubbleCallback;
    private TypefaceCallback typefaceCallback;

    @Override
    public void setBubbleCallback(BubbleCallback callback) {
        bubbleCallback = callback;
    }

    @Override
    public void setTypefaceCallback(TypefaceCallback callback) {
        this.typefaceCallback = callback;
    }

    @Override
    public void loadBubbles(int page) {
        // Without a registered callback no request is made at all, so setBubbleCallback must be
        // called before loadBubbles.
        if (bubbleCallback != null) {
            XijingApi.getInstance().getBubbles(page).subscribe(new Consumer<BubbleData>() {
                @Override
                public void accept(BubbleData data) throws Exception {
                    handleBubbles(data);
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) throws Exception {
                    handleError(throwable);
                }

            });
        }
    }

    @Override
    public void loadTypefaces(int page) {
        if (typefaceCallback != null) {
            XijingApi.getInstance().getFonts(page).subscribe(new Consumer<TypefacesResponse>() {
                @Override
                public void accept(TypefacesResponse data) throws Exception {
                    handleTypefaces(data);
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) throws Exception {
                    handleTypefaceError(throwable);
                }

            });
        }
    }

    private void handleBubbles(BubbleData data) throws Exception {
        if (bubbleCallback != null) {
            // A null body or any non-zero code, such as 1, is reported as an error; otherwise the
            // whole bubble response is passed on unchanged.
            if (data != null && data.code == 0) {
                bubbleCallback.onBubblesLoaded(data);
            } else {
                bubbleCallback.onError();
            }
        }
    }

    private void handleTypefaces(TypefacesResponse response) throws Exception {
        if (typefaceCallback != null) {
            // The typeface response's code is not checked here; only a missing body or a missing
            // data section counts as failure.
            if (response != null && response.data != null) {
                typefaceCallback.onTypefacesLoaded(response.data);
            } else {
                typefaceCallback.onError();
            }
        }
    }

    private void handleError(Throwable throwable) throws Exception {
        if (bubbleCallback != null) {
            bubbleCallback.onError();
        }
        // The message is logged even when no callback is registered.
        Logger.log(TAG, "loadBubble failed , error : " + throwable.getMessage());
    }

    private void handleTypefaceError(Throwable throwable) throws Exception {
        if (typefaceCallback != null) {
            typefaceCallback.onError();
        }
        Logger.log(TAG, "loadBubble failed , error : " + throwable.getMessage());
    }

}
