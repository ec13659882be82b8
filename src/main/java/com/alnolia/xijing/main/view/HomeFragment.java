/*
 * Shows a vertically paged feed of cards and plays the card the list settles on. HomePresenter
 * loads pages and reports back through the HomeView callbacks, which edit the shared entities list
 * and then pass it to HomeAdapter. HomeAdapter reports taps through onItemAction and asks for more
 * related videos through onLoadMore. The fragment also shows upload progress from UploadManager, a
 * one-time guide overlay, and share and delete dialogs. Setup in onViewCreated must run in order,
 * and onDestroyView releases the presenter, the upload listener and the dialog.
 */
package com.alnolia.xijing.main.view;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PagerSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.alnolia.base.core.UserSessionManager;
import com.alnolia.common.util.PermissionHelper;
import com.alnolia.common.util.PreferenceHelper;
import com.alnolia.common.util.ToastUtil;
import com.alnolia.common.widget.CommonDialog;
import com.alnolia.common.widget.LoadBaseView;
import com.alnolia.common.widget.refresh.recyclerview.WrapperAdapter;
import com.alnolia.common.widget.refresh.recyclerview.XRecyclerView;
import com.alnolia.xijing.R;
import com.alnolia.xijing.app.BaseFragment;
import com.alnolia.xijing.util.PermissionUtils;
import com.alnolia.xijing.main.model.entity.HomeEntity;
import com.alnolia.xijing.main.model.entity.HomeEntityWrapper;
import com.alnolia.xijing.main.presenter.HomePresenter;
import com.alnolia.xijing.material.view.MaterialDetailActivity;
import com.alnolia.xijing.reaction.view.ReactionActivity;
import com.alnolia.xijing.upload.view.UploadManager;
import com.alnolia.xijing.upload.widget.UploadProgressView;
import com.alnolia.xijing.user.login.view.LoginActivity;
import com.alnolia.xijing.user.user.view.UserInfoActivity;
import com.alnolia.xijing.widget.ShareDialog;

import java.util.ArrayList;
import java.util.List;

public class HomeFragment extends BaseFragment implements HomeAdapter.OnItemActionListener,
        HomeAdapter.OnRelatedVideosRequestListener, HomeView {

    /**
     * Passed to the adapter's setPlayStats as the second value, after statisticsFrom.
     */
    private static final String FROM_HOME = "index";
    /**
     * Card list shared with the adapter. The adapter's selected card and item indices point into
     * it, so every change here is followed by setData and a notify call on wrapperAdapter, keeping
     * indices and display in step.
     */
    private ArrayList<HomeEntityWrapper> entities;
    private HomePresenter presenter;
    /**
     * Read from the "statistics_from" argument. Falls back to "UNKNOW" when there are no arguments
     * or the key is absent.
     */
    private String statisticsFrom;
    private HomeAdapter homeAdapter;
    private WrapperAdapter wrapperAdapter;
    private XRecyclerView recyclerView;
    private CommentListener commentListener;
    private LoadBaseView loadBaseView;
    private LinearLayout guideLayout;
    private UploadProgressView uploadProgressView;
    private CommonDialog deleteDialog;
    /**
     * Set when an avatar is tapped. handleFocusResult later writes the returned follow state into
     * this entity.
     */
    private HomeEntity currentEntity;

    public HomeFragment() {
        entities = new ArrayList<>();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initAdapters must come first because the recycler view is given wrapperAdapter and bound
        // to homeAdapter. refreshData must come last because it uses recyclerView and
        // loadBaseView, which initRecyclerView assigns.
        initAdapters();
        initRecyclerView();
        refreshData();
    }

    private void initAdapters() {
        statisticsFrom = getArguments() == null ? "UNKNOW" : getArguments().getString("statistics_from", "UNKNOW");
        presenter = new HomePresenter(this);
        homeAdapter = new HomeAdapter(getActivity(), entities, R.layout.adapter_home);
        homeAdapter.setPlayStats(statisticsFrom, FROM_HOME);
        homeAdapter.setActionListener(this);
        homeAdapter.setLoadMoreListener(this);
        // The RecyclerView is given this wrapper, so change notifications in this class go to
        // wrapperAdapter and not to homeAdapter.
        wrapperAdapter = new WrapperAdapter(homeAdapter);
    }

    private void initRecyclerView() {
        if (getView() != null) {
            recyclerView = (XRecyclerView) getView().findViewById(R.id.xrv_content);
            // Pull-to-refresh is off, so first-page loads come only from refreshData, which runs
            // on creation and on error retry.
            recyclerView.setRefreshEnabled(false);
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
            recyclerView.setAdapter(wrapperAdapter);
            homeAdapter.bindRecyclerView(recyclerView);
            // Snaps each fling to a single item, so scrolling comes to rest on a card boundary.
            PagerSnapHelper pagerSnapHelper = new PagerSnapHelper();
            pagerSnapHelper.attachToRecyclerView(recyclerView.getRecyclerView());
            recyclerView.setXRecyclerViewListener(new XRecyclerView.XRecyclerViewListener() {

                @Override
                public void onRefresh() {
                    presenter.loadHomeList(true);
                }

                @Override
                public void onLoadMore() {
                    presenter.loadHomeList(false);
                }
            });
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    // The cast relies on the LinearLayoutManager set above. The first visible
                    // position is the card the list has settled on.
                    int pos = ((LinearLayoutManager) HomeFragment.this.recyclerView.getRecyclerView().getLayoutManager()).findFirstVisibleItemPosition();
                    // Acts only once scrolling stops on a card other than the selected one, so a
                    // scroll that settles back on the same card does not restart playback.
                    if (newState == RecyclerView.SCROLL_STATE_IDLE && homeAdapter.getSelectedCard() != pos) {
                        // preload the next page when the user gets close to the end of the list
                        if (!HomeFragment.this.recyclerView.isLoadingMore() && pos >= entities.size() - 3) {
                            // For example, with 10 cards, settling on position 7 or later requests
                            // the next page. The isLoadingMore check avoids a second request while
                            // one is running.
                            presenter.loadHomeList(false);
                        }
                        homeAdapter.playItemAt(pos, 0);
                    }
                }
            });
            loadBaseView = (LoadBaseView) getView().findViewById(R.id.view_base);
            loadBaseView.getErrorRetryView().setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    refreshData();
                }
            });

            uploadProgressView = (UploadProgressView) getView().findViewById(R.id.view_upload);
            // The listener updates uploadProgressView, so it is cleared in onDestroyView and no
            // callback reaches a destroyed view.
            UploadManager.getInstance().setListener(new UploadManager.UploadListener() {

                @Override
                public void onStart() {
                    uploadProgressView.setState(UploadProgressView.ProgressState.START);
                }

                @Override
                public void onProgress(int progress) {
                    uploadProgressView.setState(UploadProgressView.ProgressState.PROGRESS);
                    uploadProgressView.setProgress(progress);
                }

                @Override
                public void onError(String error) {
                    ToastUtil.show(error);
                    uploadProgressView.setState(UploadProgressView.ProgressState.FAIL);
                }

                @Override
                public void onFinished(boolean isClose) {
                    // When isClose is true the success toast is skipped, but the view still moves
                    // to COMPLETE.
                    if (!isClose) {
                        ToastUtil.show(getResources().getString(R.string.upload_success));
                    }
                    uploadProgressView.setState(UploadProgressView.ProgressState.COMPLETE);
                }
            });
            guideLayout = (LinearLayout) getView().findViewById(R.id.ll_guide);
            // The guide stays visible on every open until the "is_hide_guide" preference has been
            // set to true.
            guideLayout.setVisibility(PreferenceHelper.getInstance().getBoolean("is_hide_guide", false) ? View.GONE : View.VISIBLE);
            guideLayout.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    guideLayout.setVisibility(View.GONE);
                    PreferenceHelper.getInstance().putBoolean("is_hide_guide", true);
                    // Returning false leaves the touch unconsumed by this listener. The first
                    // touch both hides the guide for good and still gets its normal handling.
                    return false;
                }
            });
        }
    }

    /**
     * Built lazily the first time a delete is chosen from the share dialog. The same instance is
     * reused until onDestroyView dismisses it and sets it to null.
     */
    private void createDeleteDialog() {
        deleteDialog = CommonDialog.create(getContext())
                .setTitle(R.string.tips)
                .setMessage(R.string.delete_video_hint)
                .setMessageColor(getResources().getColor(R.color.color_999999))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The delete target is the adapter's selection at the moment of
                        // confirmation. Its id is read before any removal, because removing shifts
                        // the indices.
                        int delVideoId = entities.get(homeAdapter.getSelectedCard()).related_videos.items.get(homeAdapter.getSelectedItem()).video_id;
                        // A card with 3 related videos drops to 2 and stays. A card whose only
                        // video is deleted is removed from the list entirely.
                        if (entities.get(homeAdapter.getSelectedCard()).related_videos.items.size() > 1) {
                            entities.get(homeAdapter.getSelectedCard()).related_videos.items.remove(homeAdapter.getSelectedItem());
                        } else {
                            entities.remove(homeAdapter.getSelectedCard());
                        }
                        // Playback stops before the data changes. clampSelection runs after the
                        // notify so the selected indices fall inside the now shorter list.
                        homeAdapter.suspendPlayback();
                        homeAdapter.setData(entities);
                        wrapperAdapter.notifyDataSetChanged();
                        homeAdapter.clampSelection();
                        // The server request goes out after the local edit. showDeleteResult only
                        // shows a toast on failure, so the local removal stays either way.
                        presenter.deleteVideo(delVideoId);
                    }
                })
                .setPositiveColor(getResources().getColor(R.color.color_f16384))
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setNegativeColor(getResources().getColor(R.color.color_c8c8c8));
    }

    /**
     * Shows the list and the loading overlay with state 1, then asks for the first page. The
     * presenter answers through showList and finishLoading, showEmpty, or showRefreshError.
     */
    private void refreshData() {
        recyclerView.setVisibility(View.VISIBLE);
        loadBaseView.setVisibility(View.VISIBLE);
        loadBaseView.setState(1);
        presenter.loadHomeList(true);
    }

    public void setCommentListener(CommentListener commentListener) {
        this.commentListener = commentListener;
    }

    public void handleFocusResult(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && data != null) {
            // -1 is the default and means the extra is missing. Any other value is copied into
            // is_focused of the entity whose avatar opened the profile.
            int state = data.getIntExtra("user_focus_state", -1);
            if (state != -1 && currentEntity != null) {
                currentEntity.is_focused = state;
                homeAdapter.refreshCardStats(currentEntity);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Playback does not resume while the fragment is hidden. homeAdapter is null until
        // onViewCreated has run.
        if (!isHidden() && homeAdapter != null) {
            homeAdapter.resumePlayback();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (homeAdapter != null) {
            homeAdapter.suspendPlayback();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Release order: the upload dialog, then the upload listener that points at this view,
        // then the delete dialog, and last the presenter. Each field is nulled so a later call
        // does not reach old objects.
        if (uploadProgressView != null) {
            uploadProgressView.dismissDialog();
        }
        UploadManager.getInstance().clearListener();
        if (deleteDialog != null) {
            deleteDialog.dismiss();
            deleteDialog = null;
        }
        if (presenter != null) {
            presenter.detach();
            presenter = null;
        }
    }

    public void suspendPlayback() {
        if (homeAdapter != null) {
            homeAdapter.suspendPlayback();
        }
    }

    public void resumePlayback() {
        if (homeAdapter != null) {
            // Calls the adapter's resumeCurrent, unlike onResume, which calls the adapter's
            // resumePlayback.
            homeAdapter.resumeCurrent();
        }
    }

    public void resetItemState() {
        // Clears the repeat flag that the COMMENT action sets. There is no null check, so this
        // must only be called after onViewCreated.
        homeAdapter.setRepeatCurrent(false);
    }

    @Override
    public void onItemAction(HomeEntity entity, HomeAdapter.HomeAction action) {
        switch (action) {
            case AVATAR:
                suspendPlayback();
                // Remembered so the follow state returned by the profile screen can be applied to
                // this card.
                currentEntity = entity;
                UserInfoActivity.start(getActivity(), entity.up.user_id);
                break;
            case FOCUS_ADD:
                followUser(entity);
                break;
            case FAVOUR:
                toggleFavour(false, entity);
                break;
            case DOUBLE_FAVOUR:
                toggleFavour(true, entity);
                break;
            case COMMENT:
                // The repeat flag is set before the comment listener is told which video id was
                // tapped.
                homeAdapter.setRepeatCurrent(true);
                if (commentListener != null) {
                    commentListener.onCommentClicked(entity.video_id);
                }
                break;
            case SHARE:
                showShareDialog(entity);
                break;
            case EDIT:
                // EDIT and MATERIAL_DETAIL read the material from the selected card's
                // HomeEntityWrapper and not from the entity passed in.
                startReaction(entities.get(homeAdapter.getSelectedCard()));
                break;
            case MATERIAL_DETAIL:
                MaterialDetailActivity.start(getContext(), entities.get(homeAdapter.getSelectedCard()).material.material_id, "");
                break;
            default:
                break;
        }
    }

    public void startReaction(final HomeEntityWrapper entityWrapper) {
        // Both camera and microphone must be granted before the reaction screen opens. 100 is the
        // request code handed to PermissionHelper.
        String[] permissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
        PermissionHelper.requestPermissions(getContext(), 100, permissions, new PermissionHelper.PermissionCallback() {

            @Override
            public void onGranted() {
                // Playback stops before the reaction screen opens. The poster size and material id
                // of the selected card travel as extras.
                suspendPlayback();
                Intent intent = new Intent(getContext(), ReactionActivity.class);
                intent.putExtra("video_width", entityWrapper.material.poster_width);
                intent.putExtra("video_height", entityWrapper.material.poster_height);
                intent.putExtra("material_id", entityWrapper.material.material_id);
                startActivity(intent);
            }

            @Override
            public void onDenied(String[] permissions) {
                PermissionUtils.showPermissionDeniedDialog(permissions, getActivity(), false);
            }
        });
    }

    @Override
    public void onLoadMore(int position) {
        // The page counter is raised before the request is sent, so a card on page 1 asks for page
        // 2. showRelatedVideos lowers it again if the request fails.
        presenter.getHomeSubList(++entities.get(position).related_videos.current_page, entities.get(position).material.material_id, position);
    }

    @Override
    public void showRefreshError(boolean isRefresh, String error) {
        if (isRefresh) {
            recyclerView.refreshComplete(false, true);
            // A failed refresh keeps any cards already shown. Error state 3 and the hidden list
            // appear only when there is nothing to show.
            if (entities == null || entities.size() == 0) {
                loadBaseView.setVisibility(View.VISIBLE);
                loadBaseView.setState(3);
                recyclerView.setVisibility(View.GONE);
            }
        } else {
            // A failed load-more still passes true as hasNextPage, so loading more stays possible.
            recyclerView.loadMoreComplete(false, true);
        }
        ToastUtil.show(error);
    }

    @Override
    public void showEmpty() {
        // An empty first page shows state 2 and hides the list.
        recyclerView.refreshComplete(true, false);
        loadBaseView.setVisibility(View.VISIBLE);
        loadBaseView.setState(2);
        recyclerView.setVisibility(View.GONE);
    }

    @Override
    public void finishLoading(boolean isRefresh, boolean hasNextPage) {
        if (isRefresh) {
            recyclerView.refreshComplete(true, hasNextPage);
            // A successful refresh sets state 4 and hides the overlay. A load-more only updates
            // the footer through loadMoreComplete.
            loadBaseView.setState(4);
            loadBaseView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.loadMoreComplete(true, hasNextPage);
        }
    }

    @Override
    public void showList(List<HomeEntityWrapper> homes) {
        // A new list replaces the field, and setData hands it to the adapter so both use the same
        // list. scrollToItem(0, 0) then returns to the first card.
        entities = new ArrayList<>();
        entities.addAll(homes);
        homeAdapter.setData(entities);
        wrapperAdapter.notifyDataSetChanged();
        homeAdapter.scrollToItem(0, 0);
    }

    @Override
    public void appendList(List<HomeEntityWrapper> homes) {
        entities.addAll(homes);
        homeAdapter.setData(entities);
        // The insert range starts at the old size. For example, 10 cards plus 5 new ones gives
        // size 15, a start of 10 and a count of 5.
        wrapperAdapter.notifyItemRangeInserted(entities.size() - homes.size(), homes.size());
    }

    @Override
    public void showDeleteResult(boolean success, String message) {
        if (!success) {
            ToastUtil.show(message);
        }
    }

    @Override
    public void showRelatedVideos(boolean success, boolean hasNextPage, int position, List<HomeEntity> entities) {
        // The position was captured when the request started. The list may have been replaced or
        // shortened since then, so out-of-range results are dropped.
        if (position < this.entities.size()) {
            this.entities.get(position).related_videos.isLoading = false;
            // has_next_page is stored as 1 or 0. isLoading is cleared whether or not the request
            // succeeded.
            this.entities.get(position).related_videos.has_next_page = hasNextPage ? 1 : 0;
            if (success) {
                this.entities.get(position).related_videos.items.addAll(entities);
                homeAdapter.setData(this.entities);
                wrapperAdapter.notifyDataSetChanged();
            } else {
                // Undoes the increment made in onLoadMore, so the same page is requested again
                // next time.
                this.entities.get(position).related_videos.current_page--;
            }
        }
    }

    private void toggleFavour(boolean isDoubleFavour, HomeEntity entity) {
        // Signed-out users are sent to the login screen instead. Signed-in users get the local
        // count and flag changed at once, and showFavourError only shows a toast without reverting
        // them.
        if (!UserSessionManager.getInstance().isUserLoggedIn()) {
            Intent intent = new Intent(getActivity(), LoginActivity.class);
            startActivity(intent);
        } else {
            if (entity != null) {
                if (isDoubleFavour) {
                    // A double favour only adds: has_favour 1 leaves everything unchanged, and any
                    // other value becomes 1 and raises favour_num by 1.
                    if (entity.has_favour != 1) {
                        presenter.postVideoFavour(entity.video_id);
                        entity.has_favour = 1;
                        entity.favour_num++;
                    }
                } else {
                    // A single favour toggles: 0 becomes 1 with the count raised by 1, and any
                    // other value becomes 0 with the count lowered by 1.
                    if (entity.has_favour == 0) {
                        presenter.postVideoFavour(entity.video_id);
                        entity.has_favour = 1;
                        entity.favour_num++;
                    } else {
                        presenter.deleteVideoFavour(entity.video_id);
                        entity.has_favour = 0;
                        entity.favour_num--;
                    }
                }
            }
        }
    }

    @Override
    public void showFavourError(boolean success, String error) {
        if (!success) {
            ToastUtil.show(error);
        }
    }

    @Override
    public void showFocusError(boolean success, String error) {
        if (!success) {
            ToastUtil.show(error);
        }
    }

    private void followUser(HomeEntity entity) {
        if (!UserSessionManager.getInstance().isUserLoggedIn()) {
            Intent intent = new Intent(getActivity(), LoginActivity.class);
            startActivity(intent);
        } else {
            // is_focused is set locally before the request. showFocusError only shows a toast on
            // failure.
            entity.is_focused = 1;
            presenter.postFocus(entity.up.user_id);
        }
    }

    @Override
    public void showCommentError(boolean success, String error) {
        if (!success) {
            ToastUtil.show(error);
        }
    }

    public void updateCommentCount(int commentCount) {
        if (homeAdapter != null) {
            // Writes to the adapter's currently selected card and item, so the selection must
            // still point at the commented video. Nothing happens before the adapter exists.
            HomeEntity item = entities.get(homeAdapter.getSelectedCard()).related_videos.items.get(homeAdapter.getSelectedItem());
            item.comment_num = commentCount;
            homeAdapter.refreshCardStats(item);
        }
    }

    private void showShareDialog(final HomeEntity entity) {
        homeAdapter.setRepeatCurrent(true);
        // The USER share type is used only when a user is signed in and is the uploader of the
        // card. Everyone else gets COMMON.
        ShareDialog.ShareType shareType = UserSessionManager.getInstance().isUserLoggedIn() && UserSessionManager.getInstance().getCurrentUser().getUserId() == entity.up.user_id ?
                ShareDialog.ShareType.USER : ShareDialog.ShareType.COMMON;
        ShareDialog.show(getActivity(), shareType, entity.share, new ShareDialog.OnShareActionListener() {

            @Override
            public void onShareAction(ShareDialog.ShareAction action) {
                // Any share action clears the repeat flag set when the dialog opened. Only DELETE
                // goes further, and it requires a signed-in user.
                homeAdapter.setRepeatCurrent(false);
                if (action == ShareDialog.ShareAction.DELETE) {
                    if (!UserSessionManager.getInstance().isUserLoggedIn()) {
                        Intent intent = new Intent(getActivity(), LoginActivity.class);
                        startActivity(intent);
                    } else {
                        if (deleteDialog == null) {
                            createDeleteDialog();
                        }
                        deleteDialog.show();
                    }
                }
            }
        });
    }

    /**
     * Implemented by whoever hosts this fragment. It receives the video id when a comment action
     * is tapped.
     */
    public interface CommentListener {

        void onCommentClicked(int videoId);
    }
}
