/*
 * Drives a video-detail screen through one VideoRemoteDataSource, whose replies arrive on this
 * class's ResultListener methods. It covers paged video lists of several kinds, loading and
 * deleting a single video, collecting or uncollecting it, and following a user. loadDetail sets
 * page and the loadingMore guard, and dispatchRequest picks the remote call for the list type.
 * Each list callback checks the envelope, then passes the data to handleFirstPage or
 * handleNextPage depending on whether page is 1. Both handlers copy current_page from the reply
 * into page. Every other action is one request plus one callback that reports a success flag and a
 * message to the view.
 */
package com.alnolia.xijing.video.presenter;

import android.text.TextUtils;

import com.alnolia.common.util.AppContext;
import com.alnolia.common.network.JsonParser;
import com.alnolia.xijing.R;
import com.alnolia.xijing.data.entity.common.ResponseEntity;
import com.alnolia.xijing.data.entity.common.ResponseListWrapper;
import com.alnolia.xijing.video.model.entity.PlayEntity;
import com.alnolia.xijing.video.model.videos.VideoOperations;
import com.alnolia.xijing.video.model.videos.VideoRemoteDataSource;
import com.alnolia.xijing.video.view.VideoDetailActivity;
import com.alnolia.xijing.video.view.VideoDetailView;

import java.util.ArrayList;

import com.google.gson.reflect.TypeToken;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoDetailPresenter implements VideoRemoteDataSource.ResultListener {

    private VideoDetailView view;
    private VideoOperations model;

    /**
     * Seeded by the constructor, set to 1 on refresh, raised by one for each load-more, and
     * overwritten with current_page from each parsed list reply.
     */
    private int page;
    /**
     * This is set when a next-page request is sent. It is cleared when an empty or failed reply
     * arrives, or when a successful reply arrives while page is not 1.
     */
    private boolean loadingMore;

    /**
     * The caller supplies the starting page, and a load-more then asks for the next one, so a
     * screen opened on page 3 first requests page 4.
     */
    public VideoDetailPresenter(VideoDetailView view, int page) {
        this.view = view;
        model = new VideoRemoteDataSource();
        ((VideoRemoteDataSource) model).setListener(this);
        this.page = page;
    }

    public int getPage() {
        return page;
    }

    public void detach() {
        ((VideoRemoteDataSource) model).setListener(null);
        model = null;
        view = null;
    }

    public void loadDetail(VideoDetailActivity.VideoListType type, int uid, boolean isRefresh) {
        // A refresh always sends a request, even while a next-page request is pending, and leaves
        // loadingMore as it is.
        if (isRefresh) {
            page = 1;
            dispatchRequest(type, uid);
        } else if (!loadingMore) {
            page++;
            loadingMore = true;
            dispatchRequest(type, uid);
        }
    }

    /**
     * Only page and, for some types, uid are passed; the MINE_LIKE and MINE_WORKS calls do not
     * take uid, and a type not listed here sends no request.
     */
    private void dispatchRequest(VideoDetailActivity.VideoListType type, int uid) {
        switch (type) {
            case USER_LIKE:
                model.getFavourVideoByAnotherList(uid, page);
                break;
            case MINE_LIKE:
                model.getFavourVideoList(page);
                break;
            case USER_WORKS:
                model.getUserWorks(uid, page);
                break;
            case MINE_WORKS:
                model.getMineWorks(page);
                break;
            case MATERIAL:
                model.getMaterialDetailVideo(uid, page);
                break;
            default:
                break;
        }
    }

    @Override
    public void onFavourVideoList(String response) {

        // All five list callbacks follow this shape: an empty reply or a failed envelope clears
        // loadingMore and reports through onRefreshResult with true; otherwise page decides
        // whether the data replaces the list or is appended.
        if (TextUtils.isEmpty(response)) {
            loadingMore = false;
            view.onRefreshResult(true, "哎呀，网络出现异常了~");
        } else {
            ResponseEntity entity = JsonParser.fromJson(response, ResponseEntity.class);
            if (entity.isFail()) {
                loadingMore = false;
                view.onRefreshResult(true, entity.getMessage());
            } else {
                // page is read when the reply arrives, not when the request was sent, so a reply
                // that lands after a refresh has set page to 1 is handled as a first page.
                if (page == 1) {//第一页数据，替换数据
                    handleFirstPage(entity.getStringData());
                } else {//非第一页数据，追加数据
                    // Cleared before handleNextPage runs, so a later load-more is allowed once
                    // this reply has been handled.
                    loadingMore = false;
                    handleNextPage(entity.getStringData());
                }
            }
        }
    }

    /**
     * The same steps as onFavourVideoList, for the USER_LIKE request.
     */
    @Override
    public void onFavourVideoByAnotherList(String response) {
        if (TextUtils.isEmpty(response)) {
            loadingMore = false;
            view.onRefreshResult(true, "哎呀，网络出现异常了~");
        } else {
            ResponseEntity entity = JsonParser.fromJson(response, ResponseEntity.class);
            if (entity.isFail()) {
                loadingMore = false;
                view.onRefreshResult(true, entity.getMessage());
            } else {
                if (page == 1) {//第一页数据，替换数据
                    handleFirstPage(entity.getStringData());
                } else {//非第一页数据，追加数据
                    loadingMore = false;
                    handleNextPage(entity.getStringData());
                }
            }
        }
    }


    /**
     * The same steps as onFavourVideoList, for the MINE_WORKS request.
     */
    @Override
    public void onMineWorks(String response) {
        if (TextUtils.isEmpty(response)) {
            loadingMore = false;
            view.onRefreshResult(true, "哎呀，网络出现异常了~");
        } else {
            ResponseEntity entity = JsonParser.fromJson(response, ResponseEntity.class);
            if (entity.isFail()) {
                loadingMore = false;
                view.onRefreshResult(true, entity.getMessage());
            } else {
                if (page == 1) {//第一页数据，替换数据
                    handleFirstPage(entity.getStringData());
                } else {//非第一页数据，追加数据
                    loadingMore = false;
                    handleNextPage(entity.getStringData());
                }
            }
        }

    }

    /**
     * The same steps as onFavourVideoList, for the USER_WORKS request.
     */
    @Override
    public void onUserWorks(String response) {
        if (TextUtils.isEmpty(response)) {
            loadingMore = false;
            view.onRefreshResult(true, "哎呀，网络出现异常了~");
        } else {
            ResponseEntity entity = JsonParser.fromJson(response, ResponseEntity.class);
            if (entity.isFail()) {
                loadingMore = false;
                view.onRefreshResult(true, entity.getMessage());
            } else {
                if (page == 1) {//第一页数据，替换数据
                    handleFirstPage(entity.getStringData());
                } else {//非第一页数据，追加数据
                    loadingMore = false;
                    handleNextPage(entity.getStringData());
                }
            }
        }
    }

    /**
     * The same steps as onFavourVideoList, for the MATERIAL request.
     */
    @Override
    public void onMaterialDetailVideo(String response) {
        if (TextUtils.isEmpty(response)) {
            loadingMore = false;
            view.onRefreshResult(true, "哎呀，网络出现异常了~");
        } else {
            ResponseEntity entity = JsonParser.fromJson(response, ResponseEntity.class);
            if (entity.isFail()) {
                loadingMore = false;
                view.onRefreshResult(true, entity.getMessage());
            } else {
                if (page == 1) {//第一页数据，替换数据
                    handleFirstPage(entity.getStringData());
                } else {//非第一页数据，追加数据
                    loadingMore = false;
                    handleNextPage(entity.getStringData());
                }
            }
        }
    }

    private void handleFirstPage(String response) {
        ResponseListWrapper<PlayEntity> listWrapper = JsonParser.
                fromJson(response, new TypeToken<ResponseListWrapper<PlayEntity>>() {
                }.getType());
        // Taking the server's current_page means the next load-more asks for current_page + 1,
        // whatever page was requested.
        page = listWrapper.current_page;
        view.onLoadMoreResult(true, listWrapper.hasMore());
        view.showVideos(listWrapper.items);
    }

    private void handleNextPage(String response) {
        ResponseListWrapper<PlayEntity> listWrapper = JsonParser.
                fromJson(response, new TypeToken<ResponseListWrapper<PlayEntity>>() {
                }.getType());
        page = listWrapper.current_page;
        // A null items list is replaced with an empty one before appendVideos, as
        // RelatedVideoPresenter does.
        if (listWrapper.items == null) {
            listWrapper.items = new ArrayList<>();
        }
        view.onLoadMoreResult(false, listWrapper.hasMore());
        view.appendVideos(listWrapper.items);
    }

    /**
     * The reply arrives on onDataByVideo, which parses the data straight into a PlayEntity and
     * passes null to the view on either failure path.
     */
    public void loadVideo(int videoId) {
        model.getDataByVideo(videoId);
    }

    @Override
    public void onDataByVideo(String response) {
        if (TextUtils.isEmpty(response)) {
            view.onVideoAddResult(false, "哎呀，网络出现异常了~", null);
        } else {
            ResponseEntity entity = JsonParser.fromJson(response, ResponseEntity.class);
            if (entity.isFail()) {
                view.onVideoAddResult(false, entity.getMessage(), null);
            } else {
                PlayEntity videoDetailEntity = JsonParser.fromJson(entity.getStringData(), PlayEntity.class);
                view.onVideoAddResult(true, "", videoDetailEntity);
            }
        }
    }

    public void deleteVideo(int videoId) {
        model.deleteVideo(videoId);
    }

    @Override
    public void onVideoDeleted(String response) {
        // An empty reply counts as a network failure; otherwise the envelope's isSuccess gives the
        // flag, and the server message is passed through either way.
        if (TextUtils.isEmpty(response)) {
            view.onDeleteResult(false, "哎呀，网络出现异常了~");
        } else {
            ResponseEntity entity = JsonParser.fromJson(response, ResponseEntity.class);
            view.onDeleteResult(entity.isSuccess(), entity.getMessage());
        }
    }

    public void collectVideo(int vid) {
        model.postVideoFavour(vid);
    }

    /**
     * Collecting succeeds when the data's result field is 1 or 2; data without an integer result
     * field is reported as a server error through the JSONException branch.
     */
    @Override
    public void onVideoFavourPosted(String response) {
        if (TextUtils.isEmpty(response)) {
            view.onFavourResult(false, "哎呀，网络出现异常了~");
        } else {
            ResponseEntity entity = JsonParser.fromJson(response, ResponseEntity.class);
            if (entity.isFail()) {
                view.onFavourResult(false, entity.getMessage());
            } else {
                try {
                    JSONObject jsonObject = new JSONObject(entity.getStringData());
                    int result = jsonObject.getInt("result");
                    // For example, result 2 gives true and result 0 gives false; the view gets the
                    // focus_fail string in both cases and must go by the flag.
                    boolean state = result == 1 || result == 2;
                    view.onFavourResult(state, AppContext.getContext().getResources().getString(R.string.focus_fail));
                } catch (JSONException e) {
                    view.onFavourResult(false, "服务器异常，工程师正在抢修~");
                }
            }
        }
    }

    public void cancelCollect(int vid) {
        model.deleteVideoFavour(vid);
    }

    @Override
    public void onVideoFavourDeleted(String response) {
        if (TextUtils.isEmpty(response)) {
            view.onFavourResult(false, "哎呀，网络出现异常了~");
        } else {
            ResponseEntity entity = JsonParser.fromJson(response, ResponseEntity.class);
            if (entity.isFail()) {
                view.onFavourResult(false, entity.getMessage());
            } else {
                try {
                    JSONObject jsonObject = new JSONObject(entity.getStringData());
                    int result = jsonObject.getInt("result");
                    // Uncollecting accepts only result 1, whereas collecting also accepts 2.
                    boolean state = (result == 1);
                    view.onFavourResult(state, AppContext.getContext().getResources().getString(R.string.focus_delete_fail));
                } catch (JSONException e) {
                    view.onFavourResult(false, "服务器异常，工程师正在抢修~");
                }
            }
        }
    }

    public void followUser(int userId) {
        model.postFocus(userId);
    }

    @Override
    public void onFocusPosted(String response) {
        if (TextUtils.isEmpty(response)) {
            view.onFocusResult(false, "哎呀，网络出现异常了~");
        } else {
            ResponseEntity entity = JsonParser.fromJson(response, ResponseEntity.class);
            if (entity.isFail()) {
                view.onFocusResult(false, entity.getMessage());
            } else {
                try {
                    JSONObject jsonObject = new JSONObject(entity.getStringData());
                    int result = jsonObject.getInt("result");
                    // Following uses the same rule as collecting, so result 1 or 2 means success.
                    boolean state = result == 1 || result == 2;
                    view.onFocusResult(state, AppContext.getContext().getResources().getString(R.string.focus_fail));
                } catch (JSONException e) {
                    view.onFocusResult(false, "服务器异常，工程师正在抢修~");
                }
            }

        }
    }
}
