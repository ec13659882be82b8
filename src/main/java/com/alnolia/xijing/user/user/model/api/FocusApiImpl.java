/*
 * Issues the getFansList, followUser and unfollowUser calls of XijingApi and relays the raw
 * response strings to one FocusListener. Each call subscribes two RxJava consumers. One casts the
 * emitted object to String and passes it on. The other logs the Throwable under this class's tag
 * and passes an empty string to the same listener method. Parsing and UI decisions are left to the
 * listener, which can tell failure apart only by the empty string. A listener must be registered
 * first, because with none set, results are silently dropped.
 */
package com.alnolia.xijing.user.user.model.api;

import io.reactivex.functions.Consumer;

import com.alnolia.common.util.Logger;
import com.alnolia.xijing.data.XijingApi;

public class FocusApiImpl implements FocusApi {
    private final String tag = FocusApiImpl.class.getSimpleName();
    /**
     * The single receiver of results. Null is allowed and turns every callback into a no-op.
     */
    private FocusListener listener;

    public void setListener(FocusListener listener) {
        this.listener = listener;
    }

    /**
     * The interface names the first argument type, but here it is used as a page number. The data
     * comes from getFansList for the given user id.
     */
    @Override
    public void getList(final int page,int id) {
        XijingApi.getInstance().getFansList(page,id)
                .subscribe(new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        onSuccess((String) o);
                    }

                    public void onSuccess(String result) throws Exception {
                        if (listener != null) {
                            // Page 1 means the list starts over and goes to onRefreshed. Any other
                            // page appends through onLoadedMore, so page 4, for example, reaches
                            // onLoadedMore.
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
                            // Failed requests follow the same rule, so the callback chosen on
                            // failure matches the one a success would have used.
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
     * Follows user id through followUser, and both outcomes end in onPostFocus.
     */
    @Override
    public void postFocus(int id) {
        XijingApi.getInstance().followUser(id)
                .subscribe(new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        onSuccess((String) o);
                    }

                    public void onSuccess(String result) throws Exception {
                        if (listener != null) {
                            listener.onPostFocus(result);
                        }
                    }
                }, new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        onError((Throwable) o);
                    }

                    public void onError(Throwable error) throws Exception{
                        // Only the message text reaches the log. The listener just sees an empty
                        // string.
                        Logger.error(tag, new Object[]{"postFocus,Error:" + error.getMessage()});
                        if (listener != null) {
                            listener.onPostFocus("");
                        }
                    }
                });
    }

    /**
     * Unfollows user id through unfollowUser. Both outcomes end in onDeleteFocus, with an empty
     * string on error.
     */
    @Override
    public void deleteFocus(int id) {
        XijingApi.getInstance().unfollowUser(id)
                .subscribe(new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        onSuccess((String) o);
                    }

                    public void onSuccess(String result) throws Exception {
                        if (listener != null) {
                            listener.onDeleteFocus(result);
                        }
                    }
                }, new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        onError((Throwable) o);
                    }

                    public void onError(Throwable error) throws Exception{
                        Logger.error(tag, new Object[]{"deleteFocus,Error:" + error.getMessage()});
                        if (listener != null) {
                            listener.onDeleteFocus("");
                        }
                    }
                });
    }

    /**
     * Each callback takes the unparsed response body, or an empty string on failure.
     */
    public interface FocusListener {
        void onRefreshed(String result);
        void onLoadedMore(String result);

        void onPostFocus(String result);

        void onDeleteFocus(String result);
    }


}
