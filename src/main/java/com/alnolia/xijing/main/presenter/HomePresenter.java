/*
 * Loads the home video feed page by page for a HomeView and also handles related videos, deleting,
 * favouriting and following. Each request goes through VideoService, and its result comes back as
 * a raw JSON string to one of the callback methods. Each callback parses the ResponseEntity
 * envelope, then its data, and calls the view. An empty string is treated as a network failure,
 * and a failed envelope passes the server's message on. page and loading are shared between
 * loadHomeList and the list callbacks to track which page is being fetched.
 */
package com.alnolia.xijing.main.presenter;

import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.alnolia.common.network.JsonParser;
import com.alnolia.common.util.AppContext;
import com.alnolia.xijing.R;
import com.alnolia.xijing.data.entity.common.ResponseEntity;
import com.alnolia.xijing.data.entity.common.ResponseListWrapper;
import com.alnolia.xijing.main.model.entity.HomeEntity;
import com.alnolia.xijing.main.model.entity.HomeEntityWrapper;
import com.alnolia.xijing.main.model.repository.VideoService;
import com.alnolia.xijing.main.model.repository.VideoServiceImpl;
import com.alnolia.xijing.main.view.HomeView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class HomePresenter implements VideoServiceImpl.VideoCallback {

    private HomeView view;
    private VideoService service;

    public HomePresenter(HomeView view) {
        this.view = view;
        // The service is built here and given this presenter as its callback listener, which
        // requires the concrete VideoServiceImpl type.
        service = new VideoServiceImpl();
        ((VideoServiceImpl) service).setListener(this);
    }

    /**
     * Unhooks the callback first so that no late response reaches the view, then drops both
     * references. The request methods need service, so they can be used only before this call.
     */
    public void detach() {
        ((VideoServiceImpl) service).setListener(null);
        service = null;
        view = null;
    }

    /**
     * Holds the page of the last request, or the server's current_page after a reply. loading
     * blocks a second next-page request until onAltHomeList runs.
     */
    private int page;
    private boolean loading;

    public void loadHomeList(boolean refresh) {
        if (refresh) {
            // A refresh always restarts at page 1 and is not blocked by the loading flag.
            page = 1;
            service.getHomeList(page);
        } else {
            if (!loading) {
                // The next page is requested only when no next-page request is in flight. For
                // example, from page 2 it sends page 3 and keeps loading set until the reply
                // arrives.
                page++;
                loading = true;
                service.getHomeList(page);
            }
        }
    }

    @Override
    public void onHomeList(String result) {
        // The leading true tells the view that the failure belongs to a refresh rather than a
        // next-page load.
        if (TextUtils.isEmpty(result)) {
            view.showRefreshError(true, "\u54ce\u5440\uff0c\u7f51\u7edc\u51fa\u73b0\u5f02\u5e38\u4e86~");
        } else {
            ResponseEntity responseEntity = JsonParser.fromJson(result, ResponseEntity.class);
            if (responseEntity.isFail()) {
                view.showRefreshError(true, responseEntity.getMessage());
            } else {
                ResponseListWrapper<HomeEntityWrapper> wrapper = JsonParser.fromJson(responseEntity.getStringData(),
                        new TypeToken<ResponseListWrapper<HomeEntityWrapper>>() {
                        }.getType()
                );
                // The server's current_page replaces the local counter, so later next-page
                // requests continue from the page that was actually returned.
                page = wrapper.current_page;
                if (wrapper.hasData()) {
                    view.finishLoading(true, wrapper.hasMore());
                    view.showList(wrapper.items);
                } else {
                    view.showEmpty();
                }
            }
        }
    }

    @Override
    public void onAltHomeList(String result) {
        // Cleared before any branch so that a failed page does not block further loads.
        loading = false;
        if (TextUtils.isEmpty(result)) {
            // Undoes the increment made in loadHomeList so a retry asks for the same page. For
            // example, if page 3 fails, page goes back to 2 and the next call requests 3 again.
            page--;
            view.showRefreshError(false, "\u54ce\u5440\uff0c\u7f51\u7edc\u51fa\u73b0\u5f02\u5e38\u4e86~");
        } else {
            ResponseEntity responseEntity = JsonParser.fromJson(result, ResponseEntity.class);
            if (responseEntity.isFail()) {
                page--;
                view.showRefreshError(false, responseEntity.getMessage());
            } else {
                ResponseListWrapper<HomeEntityWrapper> wrapper = JsonParser.fromJson(responseEntity.getStringData(),
                        new TypeToken<ResponseListWrapper<HomeEntityWrapper>>() {
                        }.getType()
                );
                page = wrapper.current_page;
                // A null items list is replaced with an empty one, so appendList always receives a
                // list.
                if (wrapper.items == null) {
                    wrapper.items = new ArrayList<>();
                }
                view.finishLoading(false, wrapper.hasMore());
                view.appendList(wrapper.items);
            }
        }
    }

    /**
     * mode is passed through to the reply, so the view can tell which request a result answers.
     */
    public void getHomeSubList(int videoId, int mode, int pageNum) {
        service.getHomeSubList(videoId, mode, pageNum);
    }

    @Override
    public void onHomeSubList(String result, int mode) {
        if (TextUtils.isEmpty(result)) {
            // Failures are reported with success false, more pages true and no list.
            view.showRelatedVideos(false, true, mode, null);
        } else {
            ResponseEntity responseEntity = JsonParser.fromJson(result, ResponseEntity.class);
            if (responseEntity.isFail()) {
                view.showRelatedVideos(false, true, mode, null);
            } else {
                ResponseListWrapper<HomeEntity> wrapper = JsonParser.fromJson(responseEntity.getStringData(),
                        new TypeToken<ResponseListWrapper<HomeEntity>>() {
                        }.getType()
                );
                if (wrapper.items == null) {
                    wrapper.items = new ArrayList<>();
                }
                // A has_next_page value of 1 means more pages exist; any other value means none.
                view.showRelatedVideos(true, wrapper.has_next_page == 1, mode, wrapper.items);
            }
        }
    }

    public void deleteVideo(int id) {
        service.deleteVideo(id);
    }

    @Override
    public void onDeleteVideo(String result) {
        if (TextUtils.isEmpty(result)) {
            view.showDeleteResult(false, "\u54ce\u5440\uff0c\u7f51\u7edc\u51fa\u73b0\u5f02\u5e38\u4e86~");
        } else {
            ResponseEntity responseEntity = JsonParser.fromJson(result, ResponseEntity.class);
            // Both the success flag and the message come from the server envelope, whichever way
            // it went.
            view.showDeleteResult(responseEntity.isSuccess(), responseEntity.getMessage());
        }
    }

    public void postVideoFavour(int id) {
        service.postVideoFavour(id);
    }

    @Override
    public void onPostVideoFavour(String result) {
        if (TextUtils.isEmpty(result)) {
            view.showFavourError(false, "\u54ce\u5440\uff0c\u7f51\u7edc\u51fa\u73b0\u5f02\u5e38\u4e86~");
        } else {
            ResponseEntity responseEntity = JsonParser.fromJson(result, ResponseEntity.class);
            if (responseEntity.isFail()) {
                view.showFavourError(false, responseEntity.getMessage());
            } else {
                try {
                    JSONObject data = new JSONObject(responseEntity.getStringData());
                    // A result of 1 or 2 counts as success. Data without an integer "result" field
                    // throws and goes to the catch, which reports failure with a fixed message.
                    int result1 = data.getInt("result");
                    boolean success = result1 == 1 || result1 == 2;
                    view.showFavourError(success, AppContext.getContext().getResources().getString(R.string.focus_fail));
                } catch (JSONException e) {
                    view.showFavourError(false, "\u670d\u52a1\u5668\u5f02\u5e38\uff0c\u5de5\u7a0b\u5e08\u6b63\u5728\u62a2\u4fee~");
                }
            }
        }
    }

    public void deleteVideoFavour(int id) {
        service.deleteVideoFavour(id);
    }

    @Override
    public void onDeleteVideoFavour(String result) {
        if (TextUtils.isEmpty(result)) {
            view.showFavourError(false, "\u54ce\u5440\uff0c\u7f51\u7edc\u51fa\u73b0\u5f02\u5e38\u4e86~");
        } else {
            ResponseEntity responseEntity = JsonParser.fromJson(result, ResponseEntity.class);
            if (responseEntity.isFail()) {
                view.showFavourError(false, responseEntity.getMessage());
            } else {
                try {
                    JSONObject data = new JSONObject(responseEntity.getStringData());
                    int result1 = data.getInt("result");
                    // Unlike adding a favourite, removing one counts only result 1 as success.
                    boolean success = result1 == 1;
                    view.showFavourError(success, AppContext.getContext().getResources().getString(R.string.focus_delete_fail));
                } catch (JSONException e) {
                    view.showFavourError(false, "\u670d\u52a1\u5668\u5f02\u5e38\uff0c\u5de5\u7a0b\u5e08\u6b63\u5728\u62a2\u4fee~");
                }
            }
        }
    }

    public void postFocus(int id) {
        service.postFocus(id);
    }

    @Override
    public void onPostFocus(String result) {
        if (TextUtils.isEmpty(result)) {
            view.showFocusError(false, "\u54ce\u5440\uff0c\u7f51\u7edc\u51fa\u73b0\u5f02\u5e38\u4e86~");
        } else {
            ResponseEntity responseEntity = JsonParser.fromJson(result, ResponseEntity.class);
            if (responseEntity.isFail()) {
                view.showFocusError(false, responseEntity.getMessage());
            } else {
                try {
                    JSONObject data = new JSONObject(responseEntity.getStringData());
                    int result1 = data.getInt("result");
                    // Result 1 or 2 counts as success, reported through showFocusError.
                    boolean success = result1 == 1 || result1 == 2;
                    view.showFocusError(success, AppContext.getContext().getResources().getString(R.string.focus_fail));
                } catch (JSONException e) {
                    view.showFocusError(false, "\u670d\u52a1\u5668\u5f02\u5e38\uff0c\u5de5\u7a0b\u5e08\u6b63\u5728\u62a2\u4fee~");
                }
            }
        }
    }
}
