/*
 * Fetches material videos for a type through XijingApi and hands the raw response string to a
 * ListCallback set with setListener. Type 1 results go to onList, and any other type goes to
 * onAltList. A failure is logged and reports an empty string to the same method.
 */
package com.alnolia.xijing.main.model.repository;

import com.alnolia.common.util.Logger;
import com.alnolia.xijing.data.XijingApi;

import io.reactivex.functions.Consumer;

public class ListServiceImpl implements ListService {
    private final String TAG = ListServiceImpl.class.getSimpleName();
    /**
     * Read when the response arrives, not when getList is called; if it is null then, the result
     * is dropped.
     */
    private ListCallback listener;

    public void setListener(ListCallback listener) {
        this.listener = listener;
    }

    @Override
    public void getList(int type) {
        XijingApi.getInstance().getMaterialVideos(type)
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String s) throws Exception {
                        if (listener != null) {
                            if (type == 1) {
                                listener.onList(s);
                            } else {
                                listener.onAltList(s);
                            }
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) throws Exception {
                        Logger.error(TAG, "getList:" + e.getMessage());
                        if (listener != null) {
                            if (type == 1) {
                                listener.onList("");
                            } else {
                                listener.onAltList("");
                            }
                        }
                    }
                });
    }

    /**
     * Both methods receive the response text, or an empty string on failure.
     */
    public interface ListCallback {
        void onList(String s);

        void onAltList(String s);
    }
}
