/*
 * Shows a user's works in a three-column grid that loads page by page through VideoListPresenter,
 * either for the logged-in user's own page or for another user's page, as chosen by the is_main
 * and user_id arguments. The first visible call runs loadData; after that, pull-to-refresh,
 * load-more and the error retry drive the presenter. The presenter answers through setVideos,
 * appendVideos and the showContent, showEmpty and showLoadError callbacks, which switch between
 * the grid and LoadBaseView. Tapping a cover hands the current list, page and position to
 * VideoDetailActivity in a PlayEntityWrapper, and on the next onStart, restoreFromCache takes a
 * pending wrapper of the matching type back into the grid. On the own page, the shared
 * MY_WORKS_CHANGED flag causes one refresh, and a logout shows the logged-out state.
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
import com.alnolia.xijing.user.user.presenter.VideoListPresenter;
import com.alnolia.xijing.video.model.entity.PlayEntity;
import com.alnolia.xijing.video.model.entity.PlayEntityWrapper;
import com.alnolia.xijing.video.view.VideoDetailActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Description: 作品列表页
 */
public class WorksListFragment extends BaseFragment implements UserVideoView {
    /**
     * Lets onVisibilityChanged run loadData only on the first visible call.
     */
    private boolean firstLoad = true;

    private VideoListPresenter presenter;
    private WorksAdapter worksAdapter;
    private WrapperAdapter wrapperAdapter;

    /**
     * Owner of the listed works. It stays 0 when no argument sets it; on the own page, loadData
     * and onRefresh take it from the session.
     */
    private int userId;
    /**
     * True for the own page. It gates the login checks, the change flag, the private badge and the
     * VideoListType used for the detail hand-off and the cache.
     */
    private boolean isMine;

    private List<PlayEntity> works = new ArrayList<>();

    private XRecyclerView recyclerView;
    private LoadBaseView loadView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_user_works, container, false);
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
        if (getArguments() != null) {
            // Without arguments, userId stays 0 and isMine stays false, which makes this another
            // user's page with id 0.
            userId = getArguments().getInt("user_id", 0);
            isMine = getArguments().getBoolean("is_main", false);
        }
        presenter = new VideoListPresenter(this);

        // The adapter starts on the works list; setVideos and restoreFromCache later give it a new
        // one through setData.
        worksAdapter = new WorksAdapter(getContext(), works, R.layout.adapter_user_works);
        wrapperAdapter = new WrapperAdapter(worksAdapter);

        statsEnabled = true;
    }

    private void initView(View rootView) {
        recyclerView = (XRecyclerView) rootView.findViewById(R.id.xrv_content);
        recyclerView.setXRecyclerViewListener(new XRecyclerView.XRecyclerViewListener() {
            @Override
            public void onRefresh() {
                // The own page can be refreshed before loadData has read the user id. In that case
                // the id is taken from the session and the loading state replaces the grid.
                if (userId == 0 && isMine) {
                    userId = UserSessionManager.getInstance().getCurrentUser().getUserId();


                    recyclerView.setVisibility(View.GONE);
                    loadView.setState(1);
                    loadView.setVisibility(View.VISIBLE);

                }
                // userId and isMine go with every request, so both must be set before the first
                // one.
                presenter.loadPage(true, userId, isMine);
            }

            @Override
            public void onLoadMore() {
                // Load-more uses the same userId as the refresh that started the list.
                presenter.loadPage(false, userId, isMine);
            }
        });
        // Three columns, matching the divisor in WorksAdapter.itemWidth.
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));
        recyclerView.setAdapter(wrapperAdapter);

        // loading view
        loadView = (LoadBaseView) rootView.findViewById(R.id.view_base);
        loadView.setEmptyInfo(R.mipmap.user_no_works,
                getResources().getString(R.string.user_no_works_hint),
                "");
        // Retry runs the whole of loadData, so the own page checks login again before any request.
        loadView.getErrorRetryView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadData();
            }
        });
    }

    private void loadData() {
        // The own page needs a logged-in user and reads the id from the session on each call;
        // logged out, it shows state 5, the state this class uses for that case.
        if (isMine){
            //判断是否登录.
            if (UserSessionManager.getInstance().isUserLoggedIn()) {
                userId = UserSessionManager.getInstance().getCurrentUser().getUserId();
                recyclerView.setVisibility(View.GONE);
                loadView.setVisibility(View.VISIBLE);
                loadView.setState(1);
                presenter.loadPage(true, userId, isMine);
            } else {
                recyclerView.setVisibility(View.GONE);
                loadView.setVisibility(View.VISIBLE);
                loadView.setState(5);
            }
        }else{
            // Another user's page loads with the id from the arguments and never checks login.
            recyclerView.setVisibility(View.GONE);
            loadView.setVisibility(View.VISIBLE);
            loadView.setState(1);
            presenter.loadPage(true, userId, isMine);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart runs before onResume, so works brought back from the detail screen are in place
        // before the change flag is checked.
        restoreFromCache();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only the own page reacts to its own shared flag MY_WORKS_CHANGED.
        // The flag is cleared before refreshing so one setting causes a single refresh.
        if (UserSessionManager.getInstance().isUserLoggedIn()
                && isMine
                && AppConstants.DataChangedFlags.MY_WORKS_CHANGED) {
            AppConstants.DataChangedFlags.MY_WORKS_CHANGED = false;
            recyclerView.refresh();
        } else if (!UserSessionManager.getInstance().isUserLoggedIn()
                && isMine) {
            // Runs on every resume of the own page while logged out, so a logout elsewhere hides
            // the list on return.
            recyclerView.setVisibility(View.GONE);
            loadView.setVisibility(View.VISIBLE);
            loadView.setState(5);
        }
    }

    @Override
    protected void onVisibilityChanged(boolean visible) {
        super.onVisibilityChanged(visible);
        if (visible && firstLoad) {
            // If the change flag is also set, the block below clears it and refreshes right after
            // loadData starts.
            firstLoad = false;

            loadData();
        }

        // Only visible calls on the own page react, so the flag stays set while hidden and is
        // consumed here or in onResume, whichever runs first.
        if (UserSessionManager.getInstance().isUserLoggedIn()
                && isMine
                && visible
                && AppConstants.DataChangedFlags.MY_WORKS_CHANGED) {
            AppConstants.DataChangedFlags.MY_WORKS_CHANGED = false;
            recyclerView.refresh();
        } else if (!UserSessionManager.getInstance().isUserLoggedIn()
                && visible
                && isMine) {
            recyclerView.setVisibility(View.GONE);
            loadView.setVisibility(View.VISIBLE);
            loadView.setState(5);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Detaches the presenter and drops it; onViewCreated builds a new one if the view is
        // created again.
        if (presenter != null) {
            presenter.detach();
            presenter = null;
        }
    }

    private void restoreFromCache() {
        // The cached wrapper is used only if it was built for the same kind of list, own or other
        // user's, as this page.
        VideoDetailActivity.VideoListType videoType = isMine
                ? VideoDetailActivity.VideoListType.MINE_WORKS
                : VideoDetailActivity.VideoListType.USER_WORKS;
        PlayEntityWrapper wrapper = VideoDetailActivity.getPendingWrapper();
        if (wrapper != null
                && wrapper.type == videoType
                && wrapper.hasData()) {
            // The wrapper's list replaces works. The presenter continues from the wrapper's page,
            // and the no-more state follows wrapper.hasMore, so the next load-more carries on from
            // where the detail screen stopped.
            works = wrapper.items;
            presenter.setPage(wrapper.current_page);

            recyclerView.setNoMore(!wrapper.hasMore());

            worksAdapter.setData(works);
            wrapperAdapter.notifyDataSetChanged();

            // The wrapper is released after its items have been taken into the grid.
            wrapper.release();
        }
    }

    @Override
    public void showLoadError(boolean isRefresh, String err) {
        if (isRefresh) {
            // A failed refresh keeps any items already on screen. Only an empty list is replaced
            // by error state 3, whose retry view runs loadData.
            recyclerView.refreshComplete(false, true);
            // 下拉刷新失败且没有数据时，显示错误重试页面
            if (works == null
                    || works.size() == 0) {
                loadView.setVisibility(View.VISIBLE);
                loadView.setState(3);
                recyclerView.setVisibility(View.GONE);
            }
        } else {
            // The second argument is true, the position where showContent passes hasNextPage.
            recyclerView.loadMoreComplete(false, true);
        }
        ToastUtil.show(err);
    }

    @Override
    public void showEmpty() {
        // Finishes the refresh with no next page and replaces the grid with state 2.
        recyclerView.refreshComplete(true, false);

        loadView.setVisibility(View.VISIBLE);
        loadView.setState(2);
        recyclerView.setVisibility(View.GONE);
    }

    @Override
    public void showContent(boolean isRefresh, boolean hasNextPage) {
        if (isRefresh) {
            // Only a refresh switches from LoadBaseView to the grid; load-more results arrive in a
            // grid that is already showing.
            recyclerView.refreshComplete(true, hasNextPage);

            loadView.setState(4);

            loadView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.loadMoreComplete(true, hasNextPage);
        }
    }

    @Override
    public void setVideos(List<PlayEntity> datas) {
        // The new list becomes the one appendVideos adds to, so it must be mutable.
        works = datas;
        worksAdapter.setData(works);
        wrapperAdapter.notifyDataSetChanged();
    }

    @Override
    public void appendVideos(List<PlayEntity> datas) {
        // The insert range starts at the old size. For example, with 30 works and 15 appended, the
        // size becomes 45 and the range starts at 30 with a count of 15.
        works.addAll(datas);
        worksAdapter.setData(works);
        wrapperAdapter.notifyItemRangeInserted(works.size() - datas.size(),
                datas.size());
    }

    // item实现
    class WorksAdapter extends BaseRecyclerAdapter<PlayEntity> {
        /**
         * One third of the screen width after 6dp is subtracted. For example, on a 720px screen
         * where 6dp is 12px, this is (720 - 12) / 3 = 236.
         */
        private int itemWidth = (ScreenUtil.getScreenWidth() - DensityUtil.dp2px(6f)) / 3;

        public WorksAdapter(Context context, List<PlayEntity> datas, int layoutId) {
            super(context, datas, layoutId);
        }

        @Override
        public void convert(final RecyclerViewHolder holder, final PlayEntity entity) {
            View coverView = holder.getView(R.id.iv_cover);
            setCoverSize(coverView);

            ImageLoader.getInstance().load((Object) WorksListFragment.this.getContext(),
                    entity.poster,
                    (Object) holder.getView(R.id.iv_cover),
                    R.mipmap.img_load_default_207x368,
                    R.mipmap.img_load_default_207x368);
            // Shows the view count as formatted by CountFormatter.
            holder.setText(R.id.tv_play_num, CountFormatter.formatCount(entity.view_num));

            // 自己的作品中不可见的显示私密标识
            holder.setVisible(R.id.iv_private, isMine && entity.up.user_id == userId && !entity.isVisibility());

            holder.getItemView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The wrapper is built at click time, so it carries the page, the no-more
                    // state and the list as they are when tapped.
                    PlayEntityWrapper wrapper = new PlayEntityWrapper();
                    wrapper.current_page = presenter.getPage();
                    // Converts the list's no-more state into 0 when there are no more pages and 1
                    // otherwise.
                    wrapper.has_next_page = recyclerView.isNoMore() ? 0 : 1;
                    // The position is read from the holder when clicked, not when bound.
                    wrapper.position = holder.getItemPosition();
                    wrapper.id = userId;
                    // Hands over the adapter's current list. restoreFromCache later takes
                    // wrapper.items back as works.
                    wrapper.items = WorksAdapter.this.data;
                    wrapper.type = isMine
                            ? VideoDetailActivity.VideoListType.MINE_WORKS
                            : VideoDetailActivity.VideoListType.USER_WORKS;

                    // The source label depends only on isMine.
                    String from = isMine ? "my_craft" : "up_craft";
                    VideoDetailActivity.start2(WorksListFragment.this.getContext(), wrapper, from);
                }
            });
        }

        private void setCoverSize(View coverView){
            int width = itemWidth;
            // The height is derived from the column width and truncated. For example, a width of
            // 236 gives (int) 315.94 = 315.
            int height = (int)(width * 1.3387097f);

            ViewGroup.LayoutParams lp = coverView.getLayoutParams();
            // A view without layout params gets new FrameLayout params of the computed size.
            if (lp == null) {
                coverView.setLayoutParams(new FrameLayout.LayoutParams(width, height));
                return;
            }

            // Params are set again only when the width differs; the height comes from the same
            // itemWidth, so both stay in step.
            if (lp.width != width) {
                lp.width = width;
                lp.height = height;
                coverView.setLayoutParams(lp);
            }
        }
    }
}
