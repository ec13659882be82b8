/*
 * Shows the plays of one material in a three-column grid, paged through PlayListPresenter, which
 * answers through the PlayListView methods below to switch between the LoadBaseView states and the
 * grid. Pull-to-refresh and load-more both ask the presenter for a page of materialId, with true
 * meaning the first page. On each start, a pending MATERIAL wrapper held by VideoDetailActivity
 * replaces the list and the page counter. Tapping a cover packs the current list, page and
 * position into a new wrapper and opens VideoDetailActivity.
 */
package com.alnolia.xijing.material.view;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.alnolia.common.util.ScreenUtil;
import com.alnolia.common.util.DensityUtil;
import com.alnolia.common.util.ToastUtil;
import com.alnolia.common.image.ImageLoader;
import com.alnolia.common.widget.LoadBaseView;
import com.alnolia.common.widget.refresh.recyclerview.BaseRecyclerAdapter;
import com.alnolia.common.widget.refresh.recyclerview.RecyclerViewHolder;
import com.alnolia.common.widget.refresh.recyclerview.WrapperAdapter;
import com.alnolia.common.widget.refresh.recyclerview.XRecyclerView;
import com.alnolia.xijing.R;
import com.alnolia.xijing.util.CountFormatter;
import com.alnolia.xijing.app.BaseFragment;
import com.alnolia.xijing.material.presenter.PlayListPresenter;
import com.alnolia.xijing.video.model.entity.PlayEntity;
import com.alnolia.xijing.video.model.entity.PlayEntityWrapper;
import com.alnolia.xijing.video.view.VideoDetailActivity;

import java.util.List;

public class MaterialDetailFragment extends BaseFragment implements PlayListView {

/**
 * Read from the "material_id" argument; stays 0 when the fragment has no arguments or the key is
 * missing.
 */
private int materialId;
private PlayListPresenter detailPresenter;
/**
 * Null until a first page or a cached wrapper arrives; showPlayList replaces it and appendPlayList
 * adds to it in place.
 */
private List<PlayEntity> items;

private XRecyclerView recyclerView;
private MaterialDetailAdapter adapter;
private WrapperAdapter wrapperAdapter;

private LoadBaseView loadBaseView;

@Nullable
@Override
public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_material_detail_list, container, false);
    return view;
}

@Override
public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // Order matters: initViews needs the presenter and wrapperAdapter built in initData, and
    // loadData needs the views found in initViews.
    initData();
    initViews();
    loadData();
}

private void initData() {
    Bundle bundle = getArguments();
    if (bundle != null) {
        materialId = getArguments().getInt("material_id", 0);
    }

    detailPresenter = new PlayListPresenter(this);
    // The adapter is built while items is still null; rows arrive later through setData.
    adapter = new MaterialDetailAdapter(getContext(), items, R.layout.adapter_material_detail_list);
    wrapperAdapter = new WrapperAdapter(adapter);
}

private void initViews() {
    if (getView() !=  null) {
        recyclerView = (XRecyclerView) getView().findViewById(R.id.xrv_content);
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 3);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(wrapperAdapter);
        recyclerView.setXRecyclerViewListener(new XRecyclerView.XRecyclerViewListener() {
            @Override
            public void onRefresh() {
                detailPresenter.loadPage(true, materialId);
            }

            @Override
            public void onLoadMore() {
                detailPresenter.loadPage(false, materialId);
            }
        });

        loadBaseView = (LoadBaseView) getView().findViewById(R.id.view_base);
        loadBaseView.getErrorRetryView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadData();
            }
        });
    }
}

/**
 * Hides the grid and shows LoadBaseView in state 1 while the first page is requested; the error
 * view's retry button also calls this.
 */
private void loadData() {
    recyclerView.setVisibility(View.GONE);
    loadBaseView.setVisibility(View.VISIBLE);
    loadBaseView.setState(1);
    detailPresenter.loadPage(true, materialId);
}


@Override
public void onStart() {
    super.onStart();
    // Runs on every start, not just the first, so a wrapper that became pending while the fragment
    // was stopped is applied when it starts again.
    applyCachedItems();
}

@Override
public void onDestroy() {
    super.onDestroy();
    if (detailPresenter != null) {
        detailPresenter.detach();
        detailPresenter = null;
    }
}

// 初始化已缓存的页面
private void applyCachedItems() {
    // A cached list is adopted only when it is of MATERIAL type and has data; its page number and
    // hasMore flag go to the presenter and the grid so the next load-more continues after the
    // cached pages, and release is called once its contents have been copied.
    PlayEntityWrapper wrapper = VideoDetailActivity.getPendingWrapper();
    if (wrapper != null && wrapper.type == VideoDetailActivity.VideoListType.MATERIAL && wrapper.hasData()) {
        items = wrapper.items;
        detailPresenter.setPage(wrapper.current_page);
        recyclerView.setNoMore(!wrapper.hasMore());
        adapter.setData(items);
        wrapperAdapter.notifyDataSetChanged();
        wrapper.release();
    }
}

@Override
public void showError(boolean isRefresh, String message) {
    // A failed refresh shows the error state (3) only when nothing is listed yet; with rows on
    // screen the list stays and only the toast reports the failure.
    if (isRefresh) {
        recyclerView.refreshComplete(false, true);
        if (items == null || items.size() == 0) {
            loadBaseView.setVisibility(View.VISIBLE);
            loadBaseView.setState(3);
            recyclerView.setVisibility(View.GONE);
        }
    }
    else {
        recyclerView.loadMoreComplete(false, true);
    }

    ToastUtil.show(message);
}

@Override
public void showEmpty() {
    // An empty result ends the refresh with no more pages and shows state 2 in place of the grid.
    recyclerView.refreshComplete(true, false);
    loadBaseView.setVisibility(View.VISIBLE);
    loadBaseView.setState(2);
    recyclerView.setVisibility(View.GONE);
}

@Override
public void showContent(boolean isRefresh, boolean hasNext) {
    // hasNext goes to the grid so load-more stops after the last page.
    if (isRefresh) {
        recyclerView.refreshComplete(true, hasNext);
        loadBaseView.setState(4);
        loadBaseView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
    }
    else {
        recyclerView.loadMoreComplete(true, hasNext);
    }
}

@Override
public void showPlayList(List<PlayEntity> items) {
    this.items = items;
    adapter.setData(this.items);
    wrapperAdapter.notifyDataSetChanged();
}

@Override
public void appendPlayList(List<PlayEntity> items) {
    // Adds in place, so items must already be non-null from a first page or a cached wrapper.
    this.items.addAll(items);
    adapter.setData(this.items);
    wrapperAdapter.notifyDataSetChanged();
}

private class MaterialDetailAdapter extends BaseRecyclerAdapter<PlayEntity> {

    private int coverWidth;
    public MaterialDetailAdapter(Context context, List<PlayEntity> items, int layoutResId) {
        super(context, items, layoutResId);

        // Three columns share the screen width minus 6dp of spacing; a 1080px screen where 6dp is
        // 18px gives (1080 - 18) / 3 = 354px per cover.
        coverWidth = (ScreenUtil.getScreenWidth() - DensityUtil.dp2px(6.0F)) / 3;
    }

    @Override
    public void convert(final RecyclerViewHolder holder, final PlayEntity data) {
        View coverView = holder.getView(R.id.iv_cover);
        adjustCoverSize(coverView);

        View cover = holder.getView(R.id.iv_cover);
        ImageLoader.getInstance().load((Object)getContext(), data.poster,
                (Object) cover, R.mipmap.img_load_default_207x368, R.mipmap.img_load_default_207x368);

        holder.setText(R.id.tv_play_num, CountFormatter.formatCount(data.view_num));

        holder.getItemView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click is ignored once the fragment has no activity; the host must be a
                // MaterialDetailActivity, whose player is released before VideoDetailActivity
                // starts.
                if (getActivity() != null && !isDetached()) {
                    ((MaterialDetailActivity) getActivity()).releasePlayer();
                    PlayEntityWrapper wrapper = new PlayEntityWrapper();
                    wrapper.current_page = detailPresenter.getPage();
                    // has_next_page is 1 while the grid still allows load-more and 0 once it
                    // reports no more pages.
                    wrapper.has_next_page = recyclerView.isNoMore() ? 0 : 1;
                    wrapper.position = holder.getItemPosition();
                    wrapper.id = materialId;
                    // The adapter's current list goes along, so position points into every page
                    // loaded so far.
                    wrapper.items = MaterialDetailAdapter.this.data;
                    wrapper.type = VideoDetailActivity.VideoListType.MATERIAL;
                    VideoDetailActivity.start2(getContext(), wrapper, "material_detail");
                }
            }
        });
    }

    private void adjustCoverSize(View coverView) {
        // Height follows width by a fixed ratio: a 354px cover becomes (int)(354 * 1.3387097) =
        // 473px high.
        int coverHeight = (int) (coverWidth * 1.3387097F);
        ViewGroup.LayoutParams params = coverView.getLayoutParams();
        // A cell without layout params gets new FrameLayout params of the computed size.
        if (params == null) {
            params = new FrameLayout.LayoutParams(coverWidth, coverHeight);
            coverView.setLayoutParams(params);
        }
        else {
            // Params are replaced only when the width differs, so a recycled cell that already has
            // the right size does not request a new layout.
            if (params.width != coverWidth) {
                params.width = coverWidth;
                params.height = coverHeight;
                coverView.setLayoutParams(params);
            }
        }
    }
}
}
