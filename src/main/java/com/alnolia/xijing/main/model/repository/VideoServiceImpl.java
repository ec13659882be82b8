/*
 * Wraps the video-related XijingApi calls for home lists, channel sub-pages, deletion, favourites
 * and following. Each method subscribes to its API call with one consumer for the response and one
 * for the error. It forwards the raw string to the matching VideoCallback method of the single
 * listener set by setListener. Errors are logged with the method name and reported as an empty
 * string, so every callback must read an empty string as failure. Nothing is parsed here; callers
 * decode the text themselves.
 */
package com.alnolia.xijing.main.model.repository;

import com.alnolia.common.util.Logger;
import com.alnolia.xijing.data.XijingApi;

import io.reactivex.functions.Consumer;

public class VideoServiceImpl implements VideoService {
    private static final String TAG = VideoServiceImpl.class.getSimpleName();
    /**
     * Shared by all requests and read when each response arrives; a null listener drops results,
     * though errors are still logged.
     */
    private VideoCallback listener;

    public void setListener(VideoCallback listener) {
        this.listener = listener;
    }

    /**
     * Routes by type for both success and failure: 1 goes to onHomeList and any other value to
     * onAltHomeList. A caller loading two types at once can therefore tell the answers apart.
     */
    @Override
    public void getHomeList(int type) {
        XijingApi.getInstance().getIndexPage(type)
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String s) throws Exception {
                        if (listener != null) {
                            if (type == 1) {
                                listener.onHomeList(s);
                            } else {
                                listener.onAltHomeList(s);
                            }
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) throws Exception {
                        Logger.error(TAG, "getHomeList:" + e.getMessage());
                        if (listener != null) {
                            if (type == 1) {
                                listener.onHomeList("");
                            } else {
                                listener.onAltHomeList("");
                            }
                        }
                    }
                });
    }

    /**
     * Only channelId and page reach the API. type is not sent, but it is handed back unchanged as
     * the second argument of onHomeSubList, letting the caller match the reply to its request.
     */
    @Override
    public void getHomeSubList(int channelId, int page, int type) {
        XijingApi.getInstance().getIndexSubPage(channelId, page)
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String s) throws Exception {
                        if (listener != null) {
                            listener.onHomeSubList(s, type);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) throws Exception {
                        Logger.error(TAG, "getHomeSubList:" + e.getMessage());
                        if (listener != null) {
                            listener.onHomeSubList("", type);
                        }
                    }
                });
    }

    /**
     * The API takes the id as a string, so the int is converted with String.valueOf; the result or
     * an empty string goes to onDeleteVideo.
     */
    @Override
    public void deleteVideo(int id) {
        XijingApi.getInstance().deleteVideos(String.valueOf(id))
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String s) {
                        if (listener != null) {
                            listener.onDeleteVideo(s);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) {
                        Logger.error(TAG, "deleteVideo,Error:" + e.getMessage());
                        if (listener != null) {
                            listener.onDeleteVideo("");
                        }
                    }
                });
    }

    /**
     * Adds a favour through addFavour with a fixed first argument of 1 and the video id, and
     * reports through onPostVideoFavour.
     */
    @Override
    public void postVideoFavour(int id) {
        XijingApi.getInstance().addFavour(1, id)
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String s) throws Exception {
                        if (listener != null) {
                            listener.onPostVideoFavour(s);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) throws Exception {
                        Logger.error(TAG, "postVideoFavour,Error:" + e.getMessage());
                        if (listener != null) {
                            listener.onPostVideoFavour("");
                        }
                    }
                });
    }

    /**
     * Mirrors postVideoFavour, using removeFavour with the same fixed 1 and reporting through
     * onDeleteVideoFavour.
     */
    @Override
    public void deleteVideoFavour(int id) {
        XijingApi.getInstance().removeFavour(1, id)
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String s) throws Exception {
                        if (listener != null) {
                            listener.onDeleteVideoFavour(s);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) throws Exception {
                        Logger.error(TAG, "deleteVideoFavour,Error:" + e.getMessage());
                        if (listener != null) {
                            listener.onDeleteVideoFavour("");
                        }
                    }
                });
    }

    /**
     * Follows the user uid through followUser and reports the result through onPostFocus.
     */
    @Override
    public void postFocus(int uid) {
        XijingApi.getInstance().followUser(uid)
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String s) throws Exception {
                        if (listener != null) {
                            listener.onPostFocus(s);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) throws Exception {
                        Logger.error(TAG, "postFocus,Error:" + e.getMessage());
                        if (listener != null) {
                            listener.onPostFocus("");
                        }
                    }
                });
    }

    /**
     * Receives the raw response text for each request; the second onHomeSubList argument carries
     * the type passed to getHomeSubList.
     */
    public interface VideoCallback {
        void onHomeList(String s);

        void onHomeSubList(String s, int totalPage);

        void onAltHomeList(String it);

        void onDeleteVideo(String s);

        void onPostVideoFavour(String v);

        void onDeleteVideoFavour(String v);

        void onPostFocus(String v);
    }
}
