/*
 * Fetches pages of video lists from XijingApi and delivers the raw response strings to one
 * MyListListener. getList asks getUserVideos for a given user id, while getMyList asks
 * getVideoList with only a page number, and VideoListPresenter chooses between them. In both, a
 * success consumer casts the emission to String and an error consumer logs the error and passes an
 * empty string. Page 1 is routed to onRefreshed and other pages to onLoadedMore.
 */
package com.alnolia.xijing.user.user.model.api;

import io.reactivex.functions.Consumer;

import com.alnolia.common.util.Logger;
import com.alnolia.xijing.data.XijingApi;

public class MyListApiImpl implements MyListApi {
    private final String tag = MyListApiImpl.class.getSimpleName();
    /**
     * The only result receiver. VideoListPresenter sets itself here and clears the field in
     * detach, and results that arrive after that are ignored.
     */
    private MyListListener listener;

    public void setListener(MyListListener listener) {
        this.listener = listener;
    }

    // Methods
    @Override
    public void getList(final int page,int id) {
        // Both consumers capture page to choose the callback. id is passed through unchanged to
        // getUserVideos.
        XijingApi.getInstance().getUserVideos(page,id)
                .subscribe(new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        onSuccess((String) o);
                    }

                    public void onSuccess(String result) throws Exception {
                        if (listener != null) {
                            // For example, loadPage(true) sends page 1, which lands in
                            // onRefreshed. loadPage(false) from page 1 sends page 2, which lands
                            // in onLoadedMore.
                            if (page == 1) {
                                listener.onRefreshed(result);
                            } else {
                                listener.onLoadedMore(result);
                            }
                        }
                    }
                }, new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        onError((Throwable) o);
                    }

                    public void onError(Throwable error) throws Exception{
                        Logger.error(tag, new Object[]{"getList,Error:" + error.getMessage()});
                        if (listener != null) {
                            // On error the same page test decides the callback, so the presenter
                            // rolls back its page counter only for load-more failures.
                            if (page == 1) {
                                listener.onRefreshed("");
                            } else {
                                listener.onLoadedMore("");
                            }
                        }
                    }
                });
    }


    /**
     * The page-only variant, used when the presenter's isMyList flag is true. It is backed by
     * getVideoList, which takes no user id.
     */
    @Override
    public void getMyList(final int page) {
        XijingApi.getInstance().getVideoList(page)
                .subscribe(new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        onSuccess((String) o);
                    }

                    public void onSuccess(String result) throws Exception {
                        if (listener != null) {
                            if (page == 1) {
                                listener.onRefreshed(result);
                            } else {
                                listener.onLoadedMore(result);
                            }
                        }
                    }
                }, new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        onError((Throwable) o);
                    }

                    public void onError(Throwable error) throws Exception{
                        // Logged as getMyList, so these errors can be told apart from getList
                        // failures.
                        Logger.error(tag, new Object[]{"getMyList,Error:" + error.getMessage()});
                        if (listener != null) {
                            if (page == 1) {
                                listener.onRefreshed("");
                            } else {
                                listener.onLoadedMore("");
                            }
                        }
                    }
                });
    }


    // Listener
    public interface MyListListener {
        /**
         * Page-1 results and failures arrive in onRefreshed, and later pages arrive in
         * onLoadedMore.
         */
        void onRefreshed(String result);
        void onLoadedMore(String result);
    }


}
