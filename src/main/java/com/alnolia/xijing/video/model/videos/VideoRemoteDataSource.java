/*
 * Wraps ten XijingApi requests, each forwarding the raw string response to its own ResultListener
 * method. Every operation follows the same pattern: subscribe, pass the result through on success,
 * or log the error and pass an empty string on failure. All operations share a single listener,
 * read when each response arrives, so a listener swapped mid-request receives the older request's
 * result. This class sets no schedulers, so the thread that callbacks run on is whatever
 * XijingApi's observables use.
 */
package com.alnolia.xijing.video.model.videos;

import io.reactivex.functions.Consumer;

import com.alnolia.common.util.Logger;
import com.alnolia.xijing.data.XijingApi;

/**
 * @Description: 视频请求 Source
 */

public class VideoRemoteDataSource implements VideoOperations {

    private final String tag = VideoRemoteDataSource.class.getSimpleName();

    /**
     * Shared by all ten operations; while null, every result and failure is dropped.
     */
    private ResultListener listener;

    /**
     * Replaces any previous listener, and requests still in flight report to the new one.
     */
    public void setListener(ResultListener listener) {
        this.listener = listener;
    }


    /**
     * The uid is passed through unchanged; the response body goes to onFavourVideoList.
     */
    @Override
    public void getFavourVideoList(int uid) {
        XijingApi.getInstance().getFavourVideos(uid).subscribe(new Consumer<String>() {
            @Override
            public void accept(String result) throws Exception {
                if (listener != null) {
                    listener.onFavourVideoList(result);
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                Logger.error(tag, "getFavourVideoList,error:" + throwable.getMessage());

                if (listener != null) {
                    listener.onFavourVideoList("");
                }
            }
        });
    }

    @Override
    public void getFavourVideoByAnotherList(int uid, int page) {
        // XijingApi takes page before uid, the reverse of this method's parameter order, so the
        // arguments are swapped here on purpose; e.g. uid 7, page 2 becomes
        // getFavourVideosByUser(2, 7).
        XijingApi.getInstance().getFavourVideosByUser(page, uid).subscribe(new Consumer<String>() {
            @Override
            public void accept(String result) throws Exception {
                if (listener != null) {
                    listener.onFavourVideoByAnotherList(result);
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                Logger.error(tag, "getFavourVideoByAnotherList,error:" + throwable.getMessage());

                if (listener != null) {
                    listener.onFavourVideoByAnotherList("");
                }
            }
        });
    }

    /**
     * Own works are fetched through getVideoList with just the uid, with no paging.
     */
    @Override
    public void getMineWorks(int uid) {
        XijingApi.getInstance().getVideoList(uid).subscribe(new Consumer<String>() {
            @Override
            public void accept(String result) throws Exception {
                if (listener != null) {
                    listener.onMineWorks(result);
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                Logger.error(tag, "getMineWorks,error:" + throwable.getMessage());

                if (listener != null) {
                    listener.onMineWorks("");
                }
            }
        });
    }

    @Override
    public void getUserWorks(int uid, int page) {
        // As with favourites by another user, the API expects page first and uid second.
        XijingApi.getInstance().getUserVideos(page, uid).subscribe(new Consumer<String>() {
            @Override
            public void accept(String result) throws Exception {
                if (listener != null) {
                    listener.onUserWorks(result);
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                Logger.error(tag, "getUserWorks,error:" + throwable.getMessage());

                if (listener != null) {
                    listener.onUserWorks("");
                }
            }
        });
    }

    /**
     * Here the parameter order already matches the API call, page then sid.
     */
    @Override
    public void getMaterialDetailVideo(int page, int sid) {
        XijingApi.getInstance().getRelatedMaterialVideos(page, sid).subscribe(new Consumer<String>() {
            @Override
            public void accept(String result) throws Exception {
                if (listener != null) {
                    listener.onMaterialDetailVideo(result);
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                Logger.error(tag, "getMaterialDetailVideo,error:" + throwable.getMessage());

                if (listener != null) {
                    listener.onMaterialDetailVideo("");
                }
            }
        });
    }

    /**
     * Requests a single video's data by id; the raw body goes to onDataByVideo.
     */
    @Override
    public void getDataByVideo(int vid) {
        XijingApi.getInstance().getVideo(vid).subscribe(new Consumer<String>() {
            @Override
            public void accept(String result) throws Exception {
                if (listener != null) {
                    listener.onDataByVideo(result);
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                Logger.error(tag, "getDataByVideo,error:" + throwable.getMessage());

                if (listener != null) {
                    listener.onDataByVideo("");
                }
            }
        });
    }

    @Override
    public void deleteVideo(int vid) {
        // The delete call takes the id as a string, e.g. vid 42 is sent as "42".
        XijingApi.getInstance().deleteVideos(String.valueOf(vid)).subscribe(new Consumer<String>() {
            @Override
            public void accept(String result) {
                if (listener != null) {
                    listener.onVideoDeleted(result);
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) {
                Logger.error(tag, "deleteVideo,Error:" + throwable.getMessage());

                if (listener != null) {
                    listener.onVideoDeleted("");
                }
            }
        });
    }

    @Override
    public void postVideoFavour(int vid) {
        // Passes the constant 1 as the first argument, the same value deleteVideoFavour passes to
        // removeFavour, so adding and removing act on the same kind of favourite.
        XijingApi.getInstance().addFavour(1, vid).subscribe(new Consumer<String>() {
            @Override
            public void accept(String result) throws Exception {
                if (listener != null) {
                    listener.onVideoFavourPosted(result);
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                Logger.error(tag, "postVideoFavour,Error:" + throwable.getMessage());

                if (listener != null) {
                    listener.onVideoFavourPosted("");
                }
            }
        });
    }

    @Override
    public void deleteVideoFavour(int vid) {
        // Mirrors postVideoFavour, with the same constant first argument and the video id second.
        XijingApi.getInstance().removeFavour(1, vid).subscribe(new Consumer<String>() {
            @Override
            public void accept(String result) throws Exception {
                if (listener != null) {
                    listener.onVideoFavourDeleted(result);
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                Logger.error(tag, "deleteVideoFavour,Error:" + throwable.getMessage());

                if (listener != null) {
                    listener.onVideoFavourDeleted("");
                }
            }
        });
    }

    @Override
    public void postFocus(int uid) {
        // Follows the given user; the raw response or "" on failure goes to onFocusPosted.
        XijingApi.getInstance().followUser(uid).subscribe(new Consumer<String>() {
            @Override
            public void accept(String result) throws Exception {
                if (listener != null) {
                    listener.onFocusPosted(result);
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                Logger.error(tag, "postFocus,Error:" + throwable.getMessage());

                if (listener != null) {
                    listener.onFocusPosted("");
                }
            }
        });
    }

    /**
     * One callback per operation, each receiving the raw response body on success or "" on
     * failure, so an empty string is the only failure signal.
     */
    public interface ResultListener {
        void onFavourVideoList(String result);

        void onFavourVideoByAnotherList(String result);

        void onMineWorks(String result);

        void onUserWorks(String result);

        void onMaterialDetailVideo(String result);

        void onDataByVideo(String result);

        void onVideoDeleted(String result);

        void onVideoFavourPosted(String result);

        void onVideoFavourDeleted(String result);

        void onFocusPosted(String result);
    }
}
