/*
 * Plays a vertically paged, full-screen list of videos one at a time, with comments, favourites,
 * following, sharing and deletion. The page runs in one of two modes. With a video_id extra it
 * asks VideoDetailPresenter for that one video and shows it when onVideoAddResult arrives. Without
 * one it takes the list, page and position from the static pendingWrapper set by start2, and loads
 * further pages with the wrapper's type and id. Presenter replies arrive through the
 * VideoDetailView callbacks, which rebuild or extend the entities list that PlayItemAdapter
 * renders through WrapperAdapter. In wrapper mode onPause writes that state back into
 * pendingWrapper.
 */
package com.alnolia.xijing.video.view;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PagerSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.alnolia.base.core.UserSessionManager;
import com.alnolia.common.util.PermissionHelper;
import com.alnolia.common.util.ToastUtil;
import com.alnolia.common.widget.CommonDialog;
import com.alnolia.common.widget.LoadBaseView;
import com.alnolia.common.widget.refresh.recyclerview.WrapperAdapter;
import com.alnolia.common.widget.refresh.recyclerview.XRecyclerView;
import com.alnolia.xijing.R;
import com.alnolia.xijing.app.KankanBaseStartupActivity;
import com.alnolia.xijing.comment.view.CommentFragment;
import com.alnolia.xijing.material.view.MaterialDetailActivity;
import com.alnolia.xijing.reaction.view.ReactionActivity;
import com.alnolia.xijing.user.login.view.LoginActivity;
import com.alnolia.xijing.user.user.view.UserInfoActivity;
import com.alnolia.xijing.util.PermissionUtils;
import com.alnolia.xijing.video.model.entity.PlayEntity;
import com.alnolia.xijing.video.model.entity.PlayEntityWrapper;
import com.alnolia.xijing.video.presenter.VideoDetailPresenter;
import com.alnolia.xijing.widget.ShareDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * 视频播放页面
 */
public class VideoDetailActivity extends KankanBaseStartupActivity
        implements CommentFragment.CommentListener, VideoDetailView, PlayItemAdapter.OnPlayActionListener {

    /**
     * Hands the list from start2 to the new instance instead of the Intent. When no video_id extra
     * is present, initData, onCreate and saveState read it, so start2 must have set it first;
     * onCreate closes the page when it is missing.
     */
    private static PlayEntityWrapper pendingWrapper;

    /**
     * Taken when the instance is built, so it exists before onCreate and initComments use it.
     */
    private FragmentManager fragmentManager = getSupportFragmentManager();
    private CommentFragment commentFragment;
    private FrameLayout commentContainer;
    private LinearLayout commentAddLayout;
    private PlayItemAdapter videoAdapter;
    private WrapperAdapter wrapperAdapter;
    private XRecyclerView recyclerView;
    private LoadBaseView loadView;

    /**
     * 0 means wrapper mode, because getIntExtra returns the default 0 when no video_id extra is
     * present; any other value is the single video loaded by id.
     */
    private int videoId;
    /**
     * Index into this list with videoAdapter.getPosition() to get the playing entry. In wrapper
     * mode it starts as the very list object held in pendingWrapper.items. showVideos can swap in
     * a new list, and saveState writes the current one back.
     */
    private List<PlayEntity> entities = new ArrayList<>();

    private VideoDetailPresenter presenter;

    /**
     * Source tag passed to the adapter's play parameters; it falls back to "UNKNOW" when the extra
     * is missing or empty.
     */
    private String statisticsFrom;

    /**
     * Built on the first DELETE share action, reused for later ones, and dismissed in onDestroy.
     */
    private CommonDialog deleteDialog;

    public enum VideoListType {
        USER_LIKE,
        MINE_LIKE,
        USER_WORKS,
        MINE_WORKS,
        MATERIAL,
    }

    /**
     * Entry whose uploader profile was opened through AVATAR; onActivityResult writes a returned
     * focus state onto it for request code 109.
     */
    private PlayEntity selectedEntity;

    /**
     * Does nothing for a null wrapper. Otherwise it stores the wrapper statically and sends no
     * video_id, so the new page opens in wrapper mode.
     */
    public static void start2(Context context, PlayEntityWrapper wrapper, String from) {
        if (wrapper != null) {
            pendingWrapper = wrapper;
            Intent intent = new Intent(context, VideoDetailActivity.class);
            intent.putExtra("statistics_from", from);
            context.startActivity(intent);
        }
    }

    /**
     * Opens in id mode; note that a video_id of 0 would be read as wrapper mode by onCreate.
     */
    public static void startById(Context context, int video_id, String statisticsFrom) {
        Intent intent = new Intent(context, VideoDetailActivity.class);
        intent.putExtra("video_id", video_id);
        intent.putExtra("statistics_from", statisticsFrom);
        context.startActivity(intent);
    }

    public static PlayEntityWrapper getPendingWrapper() {
        return pendingWrapper != null ? pendingWrapper : null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 全屏并保持屏幕常亮
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // A wrapper-mode page restored after its process was killed has lost its wrapper, so it
        // closes.
        if (getIntent().getIntExtra("video_id", 0) == 0 && pendingWrapper == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_video_detail);
        initData();
        initComments(savedInstanceState);
        initViews();
        // Wrapper mode resumes at the saved position with no request; id mode starts with an empty
        // list until loadVideo answers. initViews must run after initData, since it attaches the
        // adapters that initData builds.
        if (videoId == 0) {
            videoAdapter.playAt(pendingWrapper.position);
        } else {
            loadData();
        }
    }

    private void initData() {
        videoId = getIntent().getIntExtra("video_id", 0);
        if (videoId == 0) {
            // Paging continues from the wrapper's current_page, and entities shares the wrapper's
            // items list, so local edits show up in the wrapper too.
            presenter = new VideoDetailPresenter(this, pendingWrapper.current_page);
            entities = pendingWrapper.items;
        } else {
            // In id mode the presenter starts at page 0.
            presenter = new VideoDetailPresenter(this, 0);
        }
        statisticsFrom = getIntent().getStringExtra("statistics_from");
        if (TextUtils.isEmpty(statisticsFrom)) {
            statisticsFrom = "UNKNOW";
        }
        videoAdapter = new PlayItemAdapter(this, entities, R.layout.adapter_video_detail);
        videoAdapter.setPlayParams(statisticsFrom, "video_detail");
        videoAdapter.setActionListener(this);
        // Data changes are announced on this wrapper rather than on videoAdapter, as the callbacks
        // below do.
        wrapperAdapter = new WrapperAdapter(videoAdapter);
    }

    // fragment
    private void initComments(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            commentFragment = new CommentFragment();
        } else {
            // After recreation, the fragment is looked up by its class name, which is the same tag
            // the add below uses. A new one is made only if the lookup finds nothing; a restored
            // one is already added and is only shown.
            commentFragment = (CommentFragment) fragmentManager.findFragmentByTag(CommentFragment.class.getName());
            if (commentFragment == null) {
                commentFragment = new CommentFragment();
            }
        }
        commentFragment.setCommentListener(this);
        // A restored fragment is only shown; a new one is added under its class name so the lookup
        // in the else branch can find it after recreation.
        if (commentFragment.isAdded()) {
            fragmentManager.beginTransaction().show(commentFragment).commit();
        } else {
            fragmentManager.beginTransaction()
                    .add(R.id.fl_comment, commentFragment, commentFragment.getClass().getName())
                    .show(commentFragment).commit();
        }
    }

    private void initViews() {
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        //RecyclerView
        recyclerView = (XRecyclerView) findViewById(R.id.xrv_content);
        // Pull-to-refresh stays off, so onRefresh below is not triggered by the user.
        recyclerView.setRefreshEnabled(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(wrapperAdapter);
        videoAdapter.bindRecyclerView(recyclerView);
        // Flings settle on a single item, so the first visible position is the item that should
        // play.
        new PagerSnapHelper().attachToRecyclerView(recyclerView.getRecyclerView());

        recyclerView.setXRecyclerViewListener(new XRecyclerView.XRecyclerViewListener() {
            @Override
            public void onRefresh() {
                // Refresh and load-more both read pendingWrapper's type and id, so they only work
                // in wrapper mode.
                presenter.loadDetail(pendingWrapper.type, pendingWrapper.id, true);
            }

            @Override
            public void onLoadMore() {
                presenter.loadDetail(pendingWrapper.type, pendingWrapper.id, false);
            }
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                LinearLayoutManager manager = (LinearLayoutManager) VideoDetailActivity.this.recyclerView.getRecyclerView().getLayoutManager();
                int position = manager.findFirstVisibleItemPosition();
                // Acts only once scrolling stops on an item other than the one playing. With 10
                // entities, settling on position 7 (7 >= 10 - 3) requests the next page while
                // playback moves to 7.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && videoAdapter.getPosition() != position) {
                    if (!VideoDetailActivity.this.recyclerView.isNoMore() && position >= entities.size() - 3) {
                        presenter.loadDetail(pendingWrapper.type, pendingWrapper.id, false);
                    }
                    videoAdapter.playAt(position);
                }
            }
        });

        // 根据是否还有下一页设置加载状态
        recyclerView.setNoMore(pendingWrapper == null || !pendingWrapper.hasMore());

        // ErrorView
        loadView = (LoadBaseView) findViewById(R.id.view_base);
        loadView.getErrorRetryView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Retry repeats the by-id load.
                loadData();
            }
        });

        // 评论添加
        commentAddLayout = (LinearLayout) findViewById(R.id.ll_comment_add);
        commentAddLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens a reply to the video currently playing, passing its comment count.
                if (commentFragment != null && !commentFragment.isDetached()) {
                    videoAdapter.setFullScreen(true);
                    commentContainer.setVisibility(View.VISIBLE);
                    PlayEntity p = entities.get(videoAdapter.getPosition());
                    commentFragment.openReply(p.video_id, p.comment_num);
                }
            }
        });
        // Assigned last; the click listeners above read it only when clicked, which is after
        // initViews has finished.
        commentContainer = (FrameLayout) findViewById(R.id.fl_comment);
    }

    /**
     * 创建删除提示对话框
     */
    private void createDeleteDialog() {
        deleteDialog = CommonDialog.create(this)
                .setTitle(R.string.tips)
                .setMessage(R.string.delete_video_hint)
                .setMessageColor(getResources().getColor(R.color.color_999999))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The current entry is removed locally before the server answers, and
                        // onDeleteResult only reports failure. If the list is now empty the page
                        // is left; otherwise the adapter gets the shorter list and playback
                        // restarts through replayAtPosition.
                        PlayEntity p = entities.remove(videoAdapter.getPosition());
                        int videoId = p.video_id;
                        videoAdapter.suspend();
                        presenter.deleteVideo(videoId);
                        videoAdapter.setFullScreen(false);
                        if (entities == null || entities.size() == 0) {
                            onBackPressed();
                        } else {
                            videoAdapter.setData(entities);
                            wrapperAdapter.notifyDataSetChanged();
                            videoAdapter.replayAtPosition();
                        }
                    }
                })
                .setPositiveColor(getResources().getColor(R.color.color_f16384))
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Cancelling only leaves full-screen; the list is untouched.
                        videoAdapter.setFullScreen(false);
                    }
                })
                .setNegativeColor(getResources().getColor(R.color.color_c8c8c8));
    }

    /**
     * 加载数据
     */
    private void loadData() {
        // Hides the list and shows the load view in state 1. onVideoAddResult later switches it to
        // state 4 and hides it on success, or shows state 3 on failure.
        recyclerView.setLoadMoreEnabled(false);
        recyclerView.setRefreshEnabled(false);
        recyclerView.setVisibility(View.GONE);
        loadView.setVisibility(View.VISIBLE);
        loadView.setState(1);
        // Starts the load for videoId through the presenter's loadVideo call.
        presenter.loadVideo(videoId);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 109 carries user_focus_state. The -1 default marks it as absent, and the result
        // is ignored when no entry was selected.
        switch (requestCode) {
            case 109:
                if (resultCode == RESULT_OK && data != null) {
                    int newIsFocusState = data.getIntExtra("user_focus_state", -1);
                    if (newIsFocusState != -1 && selectedEntity != null) {
                        selectedEntity.is_focused = newIsFocusState;
                        videoAdapter.updateItemStats(selectedEntity);
                    }
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (videoAdapter != null) {
            videoAdapter.resume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only wrapper mode (videoId 0) writes its state back into pendingWrapper.
        if (videoId == 0) {
            saveState();
        }
        if (videoAdapter != null) {
            videoAdapter.suspend();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (deleteDialog != null) {
            deleteDialog.dismiss();
            deleteDialog = null;
        }
        // Detached and cleared so late presenter results are not delivered to this finished page.
        if (presenter != null) {
            presenter.detach();
            presenter = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open comment panel; only the next back pauses playback and leaves.
        if (commentContainer.isShown() && commentFragment != null) {
            commentContainer.setVisibility(View.GONE);
            commentFragment.closeComments();
        } else {
            pauseVideos();
            super.onBackPressed();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);//回调
        // Forwards the result so the callback registered in openReaction (request 100) runs.
        PermissionHelper.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    /**
     * 暂停视频
     */
    private void pauseVideos() {
        if (videoAdapter != null) {
            videoAdapter.suspend();
        }
    }

    /**
     * 保存状态
     */
    private void saveState() {
        // This lets a later onCreate in wrapper mode reopen the same list, page and item.
        // has_next_page becomes 0 when the list is marked as having no more pages, and 1
        // otherwise.
        pendingWrapper.items = entities;
        pendingWrapper.current_page = presenter.getPage();
        pendingWrapper.position = videoAdapter.getPosition();
        pendingWrapper.has_next_page = recyclerView.isNoMore() ? 0 : 1;
    }

    @Override
    public void onAction(final PlayEntity p, final PlayItemAdapter.PlayAction actionType) {
        switch (actionType) {
            case AVATAR:
                pauseVideos();
                // Remembered so that a focus state returned for request 109 can be applied to this
                // entry.
                selectedEntity = p;
                UserInfoActivity.start(this, p.up.user_id);
                break;
            case FOCUS_ADD:
                followUser(p);
                break;
            case FAVOUR:
                toggleFavour(false, p);
                break;
            case DOUBLE_FAVOUR:
                toggleFavour(true, p);
                break;
            case COMMENT:
                videoAdapter.setFullScreen(true);
                if (commentFragment != null) {
                    commentContainer.setVisibility(View.VISIBLE);
                    commentFragment.openComments(p.video_id);
                }
                break;
            case SHARE:
                showShareDialog(p);
                break;
            case EDIT:
                openReaction(p);
                break;
            case MATERIAL_DETAIL:
                // Opens the material of the entry at the adapter's current position rather than p.
                MaterialDetailActivity.start(this, entities.get(videoAdapter.getPosition()).material.material_id, "");
                break;
        }
    }

    public void openReaction(final PlayEntity p) {
        // 检查相机和录音权限
        PermissionHelper.requestPermissions(this,
                100,
                new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                new PermissionHelper.PermissionCallback() {
                    @Override
                    public void onGranted() {
                        pauseVideos();
                        Intent intent = new Intent(VideoDetailActivity.this, ReactionActivity.class);
                        intent.putExtra("video_width", p.material.poster_width);
                        intent.putExtra("video_height", p.material.poster_height);
                        intent.putExtra("material_id", p.material.material_id);
                        startActivity(intent);
                    }

                    @Override
                    public void onDenied(String[] deniedPermissions) {
                        PermissionUtils.showPermissionDeniedDialog(
                                deniedPermissions, VideoDetailActivity.this, false);
                    }
                });
    }

    // 关闭评论窗
    @Override
    public void onClose(int commentCount) {
        // Writes the final count into the playing entry before the panel closes and full-screen
        // ends.
        updateCommentCount(commentCount);
        commentContainer.setVisibility(View.GONE);
        commentFragment.closeComments();
        videoAdapter.setFullScreen(false);
    }

    //-----------------------------视频播放-----------------------------//
    @Override
    public void showVideos(List<PlayEntity> entities) {
        // Copies into a new list, so entities stops being the same object as pendingWrapper.items
        // until saveState writes it back.
        this.entities = new ArrayList<>();
        this.entities.addAll(entities);
        videoAdapter.setData(this.entities);
        wrapperAdapter.notifyDataSetChanged();
    }

    @Override
    public void onRefreshResult(boolean success, String message) {
        if (success) {
            // The message is toasted on success as well as on failure.
            recyclerView.finishLoadSuccess(false, true);
        } else {
            recyclerView.finishLoadFailure(false, true);
        }
        ToastUtil.show(message);
    }

    @Override
    public void onLoadMoreResult(boolean success, boolean hasMore) {
        if (success) {
            recyclerView.finishLoadSuccess(true, hasMore);
        } else {
            recyclerView.finishLoadFailure(true, hasMore);

        }
    }

    @Override
    public void onVideoAddResult(boolean success, String message, PlayEntity videoEntity) {
        if (success) {
            recyclerView.setVisibility(View.VISIBLE);
            loadView.setState(4);
            loadView.setVisibility(View.GONE);
            // In id mode the list starts empty, so the added video lands at index 0 and plays
            // there.
            entities.add(videoEntity);
            videoAdapter.setData(entities);
            wrapperAdapter.notifyDataSetChanged();
            videoAdapter.playAt(0);
        } else {
            recyclerView.setVisibility(View.GONE);
            loadView.setVisibility(View.VISIBLE);
            loadView.setState(3);
            ToastUtil.show(message);
        }
    }

    @Override
    public void appendVideos(List<PlayEntity> entities) {
        this.entities.addAll(entities);
        videoAdapter.setData(this.entities);
        // The range starts at the old size. With 10 entries and 5 appended, the size becomes 15
        // and the insert covers 10 to 14.
        wrapperAdapter.notifyItemRangeInserted(this.entities.size() - entities.size(), entities.size());
    }

    @Override
    public void onFavourResult(boolean success, String message) {
        // Only failures are reported; the favour state set in toggleFavour is left as it is.
        if (!success) {
            ToastUtil.show(message);
        }
    }

    @Override
    public void onShareResult(boolean success, String message) {
        if (!success) {
            ToastUtil.show(message);
        }
    }

    @Override
    public void onDeleteResult(boolean success, String message) {
        // The entry removed in the delete dialog is not put back here.
        if (!success) {
            ToastUtil.show(message);
        }
    }

    @Override
    public void onFocusResult(boolean success, String message) {
        if (!success) {
            ToastUtil.show(message);
        }
    }


    //-----------------------------其它-----------------------------//
    private void toggleFavour(boolean isDoubleTap, PlayEntity p) {
        // A double tap only ever adds a favour. With has_favour 1 and favour_num 8, a double tap
        // changes nothing, while a single tap calls cancelCollect and leaves 0 and 7.
        if (!UserSessionManager.getInstance().isUserLoggedIn()) {
            startActivity(new Intent(this, LoginActivity.class));
        } else if (p != null) {
            if (isDoubleTap) {
                if (p.has_favour != 1) {
                    presenter.collectVideo(p.video_id);
                    p.has_favour = 1;
                    p.favour_num++;
                }
            } else {
                if (p.has_favour == 0) {
                    presenter.collectVideo(p.video_id);
                    p.has_favour = 1;
                    p.favour_num++;
                } else {
                    presenter.cancelCollect(p.video_id);
                    p.has_favour = 0;
                    p.favour_num--;
                }
            }
        }
    }

    /**
     * 关注用户
     */
    private void followUser(PlayEntity p) {
        if (!UserSessionManager.getInstance().isUserLoggedIn()) {
            startActivity(new Intent(this, LoginActivity.class));
        } else {
            // Marked as followed locally right away, then presenter.followUser is called with the
            // uploader's user id.
            p.is_focused = 1;
            presenter.followUser(p.up.user_id);
        }
    }

    public void updateCommentCount(int count) {
        if (videoAdapter != null) {
            // Updates the entry at the adapter's current position, not necessarily the one the
            // comments were opened for.
            PlayEntity p = entities.get(videoAdapter.getPosition());
            p.comment_num = count;
            videoAdapter.updateItemStats(p);
        }
    }

    private void showShareDialog(final PlayEntity playEntity) {
        videoAdapter.setFullScreen(true);
        // USER type is chosen only when a user is logged in and is this video's uploader; any
        // other case gets COMMON.
        ShareDialog.show(this,
                UserSessionManager.getInstance().isUserLoggedIn() &&
                        UserSessionManager.getInstance().getCurrentUser().getUserId() == playEntity.up.user_id
                        ? ShareDialog.ShareType.USER : ShareDialog.ShareType.COMMON, playEntity.share,
                new ShareDialog.OnShareActionListener() {
                    @Override
                    public void onShareAction(ShareDialog.ShareAction actionType) {
                        // DELETE keeps full-screen until the dialog's OK or cancel ends it, while
                        // any other action ends it at once.
                        if (!UserSessionManager.getInstance().isUserLoggedIn()) {
                            startActivity(new Intent(VideoDetailActivity.this, LoginActivity.class));
                        } else if (actionType == ShareDialog.ShareAction.DELETE) {
                            if (deleteDialog == null) {
                                createDeleteDialog();
                            }
                            deleteDialog.show();
                        } else {
                            videoAdapter.setFullScreen(false);
                        }
                    }
                }
        );
    }
}
