/*
 * Loads pages from XijingApi.getMyMaterialVideos and passes the raw response to one
 * UserListListener. Page 1 goes to onRefreshed and other pages go to onLoadedMore. Errors are
 * logged and reported to the same callbacks as an empty string.
 */
package com.alnolia.xijing.user.user.model.api;

import io.reactivex.functions.Consumer;

import com.alnolia.common.util.Logger;
import com.alnolia.xijing.data.XijingApi;

public class UserListApiImpl implements UserListApi {
    private final String tag = UserListApiImpl.class.getSimpleName();
    /**
     * Set by UserMaterialPresenter and cleared in its detach. While it is null, results are
     * dropped.
     */
    private UserListListener listener;

    public void setListener(UserListListener listener) {
        this.listener = listener;
    }

    // Methods
    @Override
    public void getList(final int page) {
        // Only the page is sent, with no user id. Both consumers capture page to route the
        // outcome.
        XijingApi.getInstance().getMyMaterialVideos(page)
                .subscribe(new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        onSuccess((String) o);
                    }

                    public void onSuccess(String result) throws Exception {
                        if (listener != null) {
                            // For example, UserMaterialPresenter.loadPage(false) after a first
                            // load sends page 2, which arrives in onLoadedMore.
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
                            // Failure routing matches success routing, so the presenter's
                            // onLoadedMore can undo its page increment.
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
    public interface UserListListener {
        /**
         * Implemented by UserMaterialPresenter. An empty string means the request failed.
         */
        void onRefreshed(String result);
        void onLoadedMore(String result);
    }

}
