/*
 * Requests hot tags from XijingApi and forwards the returned string to a HotTagListener. Failures
 * are logged and reported as an empty string, so a listener cannot tell a failure from an empty
 * result.
 */
package com.alnolia.xijing.upload.model.video;

import io.reactivex.functions.Consumer;

import com.alnolia.common.util.Logger;
import com.alnolia.xijing.data.XijingApi;

public class HotTagModel implements HotTagLoader {

    private final String tag = HotTagModel.class.getSimpleName();
    private HotTagListener listener;

    public void setListener(HotTagListener listener) {
        this.listener = listener;
    }

    @Override
    public void fetchHotTags() {
        // No scheduler is applied here, so the callbacks run on whatever thread getHotTags() emits
        // on.
        XijingApi.getInstance().getHotTags().subscribe(new Consumer<String>() {
            @Override
            public void accept(String hotTag) throws Exception {
                if (listener != null) {
                    listener.onHotTag(hotTag);
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                Logger.log(tag, "getHotTag,error:" + throwable.getMessage());
                if (listener != null) {
                    listener.onHotTag("");
                }
            }
        });
    }

    public interface HotTagListener {
        void onHotTag(String licHotTag);
    }
}
