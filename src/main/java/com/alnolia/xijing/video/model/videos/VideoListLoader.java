/*
 * Fetches related videos for a video id through XijingApi and routes the raw string response to
 * one of two listener methods chosen by type. A type of 1 goes to onPrimaryList and any other
 * value to onSecondaryList. On failure the error is logged and an empty string goes to the same
 * method success would have used.
 */
package com.alnolia.xijing.video.model.videos;

import io.reactivex.functions.Consumer;

import com.alnolia.common.util.Logger;
import com.alnolia.xijing.data.XijingApi;

/**
 * @Description: VideoListSource implementation
 */

public class VideoListLoader implements VideoListSource {

    private final String tag = VideoListLoader.class.getSimpleName();

    /**
     * While null, responses and failures are dropped.
     */
    private ListListener listener;

    public void setListener(ListListener listener) {
        this.listener = listener;
    }

    @Override
    public void getVideoList(int id, final int type) {
        XijingApi.getInstance().getRelatedVideos(id, type).subscribe(new Consumer<String>() {
            @Override
            public void accept(String result) throws Exception {
                if (listener != null) {
                    // Only exactly 1 counts as primary; e.g. type 2 or 0 both land in
                    // onSecondaryList.
                    if (type == 1) {
                        listener.onPrimaryList(result);
                    } else {
                        listener.onSecondaryList(result);
                    }
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                Logger.error(tag, "getList,Error:" + throwable.getMessage());

                // The empty string reaches the same method as a successful body, so callers must
                // treat "" as the failure signal.
                if (listener != null) {
                    if (type == 1) {
                        listener.onPrimaryList("");
                    } else {
                        listener.onSecondaryList("");
                    }
                }
            }
        });
    }

    public interface ListListener {
        void onPrimaryList(String result);

        void onSecondaryList(String result);
    }
}
