/*
 * Shows a three-column grid of videos a user has liked, with pages loaded through
 * PlaylistPresenter. The "is_main" argument switches to the signed-in user's own likes, which need
 * login and take the id from the session. The first request waits until the fragment first becomes
 * visible. Later refreshes come from pull-to-refresh or the global MY_LIKES_CHANGED flag. On
 * onStart, a list that VideoDetailActivity left pending is taken back, page included, so paging
 * continues where the detail screen stopped. Tapping a cover hands the current list and page to
 * VideoDetailActivity.
 */
package com.alnolia.xijing.user.user.view;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.alnolia.base.core.UserSessionManager;
import com.alnolia.common.util.DensityUtil;
import com.alnolia.common.util.ScreenUtil;
import com.alnolia.common.util.ToastUtil;
import com.alnolia.common.image.ImageLoader;
import com.alnolia.common.widget.LoadBaseView;
import com.alnolia.common.widget.refresh.recyclerview.BaseRecyclerAdapter;
import com.alnolia.common.widget.refresh.recyclerview.RecyclerViewHolder;
import com.alnolia.common.widget.refresh.recyclerview.WrapperAdapter;
import com.alnolia.common.widget.refresh.recyclerview.XRecyclerView;
import com.alnolia.xijing.R;
import com.alnolia.xijing.util.CountFormatter;
import com.alnolia.xijing.app.AppConstants;
import com.alnolia.xijing.app.BaseFragment;
import com.alnolia.xijing.user.user.presenter.PlaylistPresenter;
import com.alnolia.xijing.video.model.entity.PlayEntity;
import com.alnolia.xijing.video.model.entity.PlayEntityWrapper;
import com.alnolia.xijing.video.view.VideoDetailActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * description :用户喜欢视频fragment
 */
public class UserLikeFragment extends BaseFragment implements UserLikeView {

    private XRecyclerView recyclerView;
    private WrapperAdapter wrapperAdapter;

    private LikeAdapter adapter;
    /**
     * Holds the list the adapter shows. setVideos and refreshFromCache replace it, and
     * appendVideos adds to it.
     */
    private List<PlayEntity> items = new ArrayList<>();

    //个人喜欢不需要传入id 当个人喜欢时，即使有userid也不生成对应数据
    private int userId;
    private boolean isMine;

    private LoadBaseView loadView;

    private PlaylistPresenter presenter;

    /**
     * Makes the first visibility trigger loadData exactly once; later visibility changes only
     * react to the likes-changed flag.
     */
    private boolean firstLoad = true;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // rootView is kept across view recreation, so the layout is inflated only once for this
        // fragment instance.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_user_like, container, false);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initData();
        initView(view);
    }

    private void initData() {
        // Without arguments userId stays 0 and isMine false, so the list is requested for id 0 as
        // another user's likes.
        if (getArguments() != null) {
            userId = getArguments().getInt("user_id", 0);
            isMine = getArguments().getBoolean("is_main", false);
        }

        presenter = new PlaylistPresenter(this);
        adapter = new LikeAdapter(getContext(), items, R.layout.adapter_user_like);
        wrapperAdapter = new WrapperAdapter(adapter);


        statsEnabled = true;
    }

    private void initView(View view) {
        recyclerView = (XRecyclerView) view.findViewById(R.id.xrv_content);

        recyclerView.setXRecyclerViewListener(new XRecyclerView.XRecyclerViewListener() {
            @Override
            public void onRefresh() {
                // For your own list opened without an id, the id is read from the session on the
                // first refresh, and the loading overlay is shown while it loads.
                if (userId == 0 && isMine) {
                    userId = UserSessionManager.getInstance().getCurrentUser().getUserId();
                    recyclerView.setVisibility(View.GONE);
                    loadView.setVisibility(View.VISIBLE);
                    loadView.setState(1);
                }
                presenter.loadPlaylist(true, userId, isMine);
            }

            @Override
            public void onLoadMore() {
                presenter.loadPlaylist(false, userId, isMine);
            }
        });

        // Three columns, matching the width LikeAdapter computes for each cover.
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));
        recyclerView.setAdapter(wrapperAdapter);

        loadView = (LoadBaseView) view.findViewById(R.id.view_base);
        //设置特定文字
        loadView.setEmptyInfo(R.mipmap.user_no_likes, getResources().getString(R.string.user_no_likes_hint), "");
        loadView.getErrorRetryView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadData();
            }
        });

    }

    /**
     * Three cases. Your own list without login shows state 5 and sends no request. Your own list
     * with login uses the session's id. Another user's list uses the argument id. Every requested
     * case hides the grid behind the loading view until a callback arrives.
     */
    private void loadData() {
        if (isMine) {
            if (!UserSessionManager.getInstance().isUserLoggedIn()) {
                recyclerView.setVisibility(View.GONE);
                loadView.setVisibility(View.VISIBLE);
                loadView.setState(5);
            } else {
                userId = UserSessionManager.getInstance().getCurrentUser().getUserId();
                recyclerView.setVisibility(View.GONE);
                loadView.setVisibility(View.VISIBLE);
                loadView.setState(1);
                presenter.loadPlaylist(true, userId, isMine);
            }
        } else {
            recyclerView.setVisibility(View.GONE);
            loadView.setVisibility(View.VISIBLE);
            loadView.setState(1);
            presenter.loadPlaylist(true, userId, isMine);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        refreshFromCache();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is cleared before refreshing, so one likes change causes one refresh. Logging
        // out while this fragment is hidden shows the same state 5 on return that loadData uses
        // for guests.
        if (UserSessionManager.getInstance().isUserLoggedIn() && isMine) {
            if (AppConstants.DataChangedFlags.MY_LIKES_CHANGED) {
                AppConstants.DataChangedFlags.MY_LIKES_CHANGED = false;
                recyclerView.refresh();
            }
        } else if (!UserSessionManager.getInstance().isUserLoggedIn() && isMine) {
            recyclerView.setVisibility(View.GONE);
            loadView.setVisibility(View.VISIBLE);
            loadView.setState(5);
        }

    }

    @Override
    protected void onVisibilityChanged(boolean isVisible) {
        super.onVisibilityChanged(isVisible);
        if (isVisible && firstLoad) {
            firstLoad = false;
            loadData();
        }
        if (UserSessionManager.getInstance().isUserLoggedIn() && isMine && isVisible) {
            if (AppConstants.DataChangedFlags.MY_LIKES_CHANGED) {
                AppConstants.DataChangedFlags.MY_LIKES_CHANGED = false;
                recyclerView.refresh();
            }
        } else if (!UserSessionManager.getInstance().isUserLoggedIn() && isVisible && isMine) {
            recyclerView.setVisibility(View.GONE);
            loadView.setVisibility(View.VISIBLE);
            loadView.setState(5);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (presenter != null)  {
            presenter.detach();
            presenter = null;
        }
    }

    //刷新缓存数据
    private void refreshFromCache() {
        VideoDetailActivity.VideoListType videoListType = isMine? VideoDetailActivity.VideoListType.MINE_LIKE :
                VideoDetailActivity.VideoListType.USER_LIKE;
        PlayEntityWrapper values = VideoDetailActivity.getPendingWrapper();
        // The pending list is used only when its type matches this fragment's list type and it
        // holds data; release() then stops it from being applied twice.
        if (values != null && values.type == videoListType && values.hasData()) {
            //刷新数据
            items =values.items;
            // Page numbering continues from the page the detail screen reached, so the next
            // load-more does not fetch pages already in the list.
            presenter.setPage(values.current_page);
            recyclerView.setNoMore(!values.hasMore());
            adapter.setData(items);
            wrapperAdapter.notifyDataSetChanged();

            values.release();
        }


    }


    @Override
    public void showLoadError(boolean init, String errMsg) {
        // When a refresh fails but earlier items are on screen, they stay visible. The error view
        // replaces the grid only when nothing is loaded. A failed load-more only closes the
        // footer.
        if (init) {
            recyclerView.refreshComplete(false, true);

            if (items == null || items.size() == 0) {
                //show error view
                loadView.setVisibility(View.VISIBLE);
                loadView.setState(3);
                recyclerView.setVisibility(View.GONE);
            }
        } else {
            recyclerView.loadMoreComplete(false, true);
        }

        ToastUtil.show(errMsg);
    }

    @Override
    public void showEmpty() {
        recyclerView.refreshComplete(true, false);

        // The empty view uses the image and hint set with setEmptyInfo in initView.
        loadView.setVisibility(View.VISIBLE);
        loadView.setState(2);
        recyclerView.setVisibility(View.GONE);
    }

    @Override
    public void showContent(boolean init, boolean hasNextPage) {
        // The first page also swaps the loading view for the grid. Later pages only update the
        // footer with hasNextPage.
        if (init) {
            recyclerView.refreshComplete(true, hasNextPage);
            loadView.setState(4);
            loadView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);

        } else {
            recyclerView.loadMoreComplete(true, hasNextPage);
        }
    }


    @Override
    public void setVideos(List<PlayEntity> entities) {
        items = entities;
        adapter.setData(items);
        wrapperAdapter.notifyDataSetChanged();
    }

    @Override
    public void appendVideos(List<PlayEntity> entities) {
        // The inserted range starts at the old size. For example, 12 items plus 6 new ones gives
        // 18, so rows 12 to 17 are announced.
        items.addAll(entities);
        adapter.setData(items);
        wrapperAdapter.notifyItemRangeInserted(items.size()-entities.size(), entities.size());
    }

    class LikeAdapter extends BaseRecyclerAdapter<PlayEntity> {

        /**
         * Computed once in the constructor, so a change of screen width after creation does not
         * resize the covers.
         */
        private int itemWidth;

        public LikeAdapter(Context context, List<PlayEntity> items, int layoutResId) {
            super(context,items,layoutResId);
            // Three columns share the screen width minus 6 dp of gaps. For example, on a 1080 px
            // screen where dp2px(6) gives 18, each item is (1080 - 18) / 3 = 354 px.
            itemWidth = (ScreenUtil.getScreenWidth() - DensityUtil.dp2px(2*3)) / 3;
        }

        @Override
        public void convert(final RecyclerViewHolder holder, final PlayEntity item) {

            adjustCoverSize(holder.getView(R.id.iv_cover));

            ImageLoader.getInstance().load(UserLikeFragment.this.getContext(), item.poster, holder.getView(R.id.iv_cover),
                    R.mipmap.img_load_default_207x368, R.mipmap.img_load_default_207x368);
            holder.setText(R.id.tv_play_num, CountFormatter.formatCount(item.view_num));
            // The private marker shows only on your own list, only for videos uploaded by this
            // user id, and only when isVisibility() is false.
            holder.setVisible(R.id.iv_private,  isMine && item.up.user_id == userId && !item.isVisibility());

            holder.getItemView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The wrapper carries the page, has_next_page (0 once the grid reports no
                    // more), position and list, so the detail screen can keep paging.
                    // refreshFromCache reads it back on return when its type matches.
                    PlayEntityWrapper wrapper = new PlayEntityWrapper();
                    wrapper.current_page = presenter.getPage();
                    wrapper.has_next_page = recyclerView.isNoMore()? 0 : 1;
                    wrapper.position = holder.getItemPosition();
                    wrapper.id = userId;
                    wrapper.items = data;
                    wrapper.type = isMine? VideoDetailActivity.VideoListType.MINE_LIKE : VideoDetailActivity.VideoListType.USER_LIKE;

                    String source = isMine? "my_like" : "up_like";
                    VideoDetailActivity.start2(UserLikeFragment.this.getContext(),wrapper,source);
                }
            });
        }


        private void adjustCoverSize(View view) {
            //重置封面大小
            int height = (int) (itemWidth * 1.3387097f);
            ViewGroup.LayoutParams params = view.getLayoutParams();
            if (params == null) {
                view.setLayoutParams(new FrameLayout.LayoutParams(itemWidth, height));
            } else {
                // Params are rewritten only when the width differs, so recycled views that are
                // already sized skip a layout request.
                if (params.width != itemWidth) {
                    params.width = itemWidth;
                    params.height = height;
                    view.setLayoutParams(params);
                }
            }
        }

    }
}
