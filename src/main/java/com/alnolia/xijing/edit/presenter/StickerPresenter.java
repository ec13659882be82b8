/*
 * Connects a sticker view to the sticker loader. The constructor creates the loader and registers
 * the callback field, and page requests are forwarded only while a view is set. The callback
 * passes the loaded data or a failure on to the view after checking that the view is not null.
 */
package com.alnolia.xijing.edit.presenter;

import com.alnolia.xijing.edit.model.biz.StickerBiz;
import com.alnolia.xijing.edit.model.biz.StickerBizImpl;
import com.alnolia.xijing.edit.model.entity.StickerData;
import com.alnolia.xijing.edit.view.StickerListener;

public class StickerPresenter implements StickerController {
    private StickerBiz stickerBiz;
    private StickerListener view;

    public StickerPresenter(StickerListener listener) {
        super();
        this.view = listener;
        // The callback field initializer has already run at this point, so a non-null callback is
        // registered.
        stickerBiz = new StickerBizImpl();
        stickerBiz.setCallback(callback);
    }

    @Override
    public void loadStickers(int page) {
        if (view != null && stickerBiz != null) {
            stickerBiz.loadStickers(page);
        }
    }

    /**
     * Success goes to onStickersLoaded. A failure or non-zero code goes to onStickersLoadFailed; the
     * view gets no separate error signal.
     */
    private StickerBiz.StickerCallback callback = new StickerBiz.StickerCallback() {
        @Override
        public void onStickersLoaded(StickerData data) {
            if (view != null) {
                view.onStickersLoaded(data);
            }
        }

        @Override
        public void onError() {
            if (view != null) {
                view.onStickersLoadFailed();
            }
        }
    };
}
