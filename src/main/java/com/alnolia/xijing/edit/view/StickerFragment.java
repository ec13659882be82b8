/*
 * Shows a five-column sticker grid and passes the user's choices to the host activity. The grid
 * starts with fifteen bundled entries, and pages from the presenter are appended as the user
 * scrolls near the end. onViewCreated binds the views and adapter before initPresenter asks for
 * page 1, so the adapter exists when results arrive. The scroll listener and the two load
 * callbacks share currentPage, hasNextPage and loading, which lets only one scroll-driven request
 * run at a time.
 */
package com.alnolia.xijing.edit.view;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alnolia.common.util.DensityUtil;
import com.alnolia.common.util.ScreenUtil;
import com.alnolia.xijing.R;
import com.alnolia.xijing.app.BaseFragment;
import com.alnolia.xijing.edit.model.entity.StickerData;
import com.alnolia.xijing.edit.model.entity.StickerEntity;
import com.alnolia.xijing.edit.presenter.StickerController;
import com.alnolia.xijing.edit.presenter.StickerPresenter;

import java.util.ArrayList;
import java.util.List;

public class StickerFragment extends BaseFragment implements View.OnClickListener, StickerListener {
    private static final String TAG = "SubtitleFragment";

    private RecyclerView pasterList;

    private TextView cancelButton;
    private TextView ensureButton;

    private TextView pasterTab;

    /**
     * Host activity, set in onActivityCreated and cleared in onDestroy. Every forwarding call
     * checks it for null, so events outside that window are dropped.
     */
    private StickerListener  listener;

    private StickerAdapter adapter;
    private GridLayoutManager layoutManager;

    private StickerController presenter;

    /**
     * Next page to request. It starts at 1 and becomes the server's current_page plus one after
     * each successful load.
     */
    private int currentPage = 1;
    private boolean hasNextPage = true;
    private boolean loading;

    //resources
    private int[] posterResIds = new int[]{
            R.mipmap.tiezhi_pick_local,
            R.mipmap.tiezhi_thumbnail_2,
            R.mipmap.tiezhi_thumbnail_3,
            R.mipmap.tiezhi_thumbnail_4,
            R.mipmap.tiezhi_thumbnail_5,
            R.mipmap.tiezhi_thumbnail_6,
            R.mipmap.tiezhi_thumbnail_7,
            R.mipmap.tiezhi_thumbnail_8,
            R.mipmap.tiezhi_thumbnail_9,
            R.mipmap.tiezhi_thumbnail_10,
            R.mipmap.tiezhi_thumbnail_11,
            R.mipmap.tiezhi_thumbnail_12,
            R.mipmap.tiezhi_thumbnail_13,
            R.mipmap.tiezhi_thumbnail_14,
            R.mipmap.tiezhi_thumbnail_15
    };

    /**
     * Parallel to posterResIds. loadStickers reads index i from both arrays, so this one must be
     * at least as long, or the loop throws ArrayIndexOutOfBoundsException. Entry 0 pairs the first
     * thumbnail with a picResId of 0.
     */
    private int[] picResIds = new int[]{
            0,
            R.mipmap.tiezhi2,
            R.mipmap.tiezhi3,
            R.mipmap.tiezhi4,
            R.mipmap.tiezhi5,
            R.mipmap.tiezhi6,
            R.mipmap.tiezhi7,
            R.mipmap.tiezhi8,
            R.mipmap.tiezhi9,
            R.mipmap.tiezhi10,
            R.mipmap.tiezhi11,
            R.mipmap.tiezhi12,
            R.mipmap.tiezhi13,
            R.mipmap.tiezhi14,
            R.mipmap.tiezhi15
    };

    /**
     * Replaces the adapter's list with one entity per bundled thumbnail, each with state 2 (the
     * value of StickerListener.STATE_DONE). bindViews calls it before any page request, so
     * presenter pages are appended after these fifteen.
     */
    private void loadStickers() {
        List<StickerEntity> entities = new ArrayList<>();
        for (int i = 0 ; i < posterResIds.length; i ++) {
            StickerEntity entity = new StickerEntity();
            entity.posterResId = posterResIds[i];
            entity.picResId = picResIds[i];
            entity.state = 2;
            entities.add(entity);
        }
        adapter.setStickers(entities);

    }

    //贴纸选择后的回调
    private StickerAdapter.OnStickerApplyListener adapterListener = new StickerAdapter.OnStickerApplyListener() {
        @Override
        public void onStickerApplied(int resId, int state, String url) {
            // Reads listener at call time, so a pick made before onActivityCreated or after
            // onDestroy goes nowhere.
            if (listener != null) {
                listener.onPasterSelected(resId, state, url);
            }
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_paster, container, false);
        return layout;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Must run before initPresenter, because it creates adapter and layoutManager, which the
        // load callbacks and the scroll listener use.
        bindViews(view);
        initPresenter();
    }

    private void bindViews(View view) {
        cancelButton = (TextView) view.findViewById(R.id.tv_cancel);
        ensureButton = (TextView) view.findViewById(R.id.tv_ensure);
        pasterTab = (TextView) view.findViewById(R.id.tv_paster);

        pasterList = (RecyclerView) view.findViewById(R.id.rv_paster);
        layoutManager = new GridLayoutManager(getContext(), 5);
        pasterList.setLayoutManager(layoutManager);

        // Half of the width left after five 55dp cells, per column side. If the screen is 1080px
        // and dp2px(55) gives 165, then (1080 - 825) / 10 = 25.5, truncated to 25.
        int space = (int) ((ScreenUtil.getScreenWidth() - DensityUtil.dp2px(55.0F) * 5) / 10.0);
        int itemMargin = DensityUtil.dp2px(12.0F);
        pasterList.addItemDecoration(new BubbleItemDecoration(space, itemMargin, space));

        pasterList.setOnScrollListener(scrollListener);

        adapter = new StickerAdapter(getContext());
        adapter.setOnStickerApplyListener(adapterListener);
        pasterList.setAdapter(adapter);

        loadStickers();

        cancelButton.setOnClickListener(this);
        ensureButton.setOnClickListener(this);
    }

    private void initPresenter() {
        presenter = new StickerPresenter(this);

        //初始化的时候加载贴纸列表数据
        presenter.loadStickers(currentPage);
    }

    @Override
    public void onStickersLoaded(StickerData data) {
        // A null at any level, or a reply arriving before bindViews, leaves currentPage and
        // hasNextPage unchanged. loading is still cleared below, so the next qualifying scroll
        // asks for the same page again.
        if (adapter != null && data != null && data.data != null && data.data.items != null) {

            //更新每一个贴纸的下载状态
            data.data.updatePastersState();

            //界面添加数据
            adapter.appendStickers(data.data.items);

            //重置加载页数
            currentPage = data.data.current_page + 1;
            // Only the value 1 keeps paging on. Any other value stops the scroll listener from
            // requesting more.
            hasNextPage = (data.data.has_next_page == 1);
        }

        //重置状态
        loading = false;
    }

    @Override
    public void onStickersLoadFailed() {
        // Leaves currentPage as it is, so a later scroll retries the same page.
        loading = false;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        //宿主activity需要实现该接口
        FragmentActivity activity = getActivity();
        // An activity that does not implement StickerListener leaves listener null, so picks and
        // button taps are dropped.
        if (activity instanceof StickerListener) {
            listener = (StickerListener) activity;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        //释放Activity的持有
        listener = null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_cancel:
                notifyCancel();
                break;
            case R.id.tv_ensure:
                notifyEnsure();
                break;
        }
    }

    /**
     * Does nothing if called before onViewCreated has created the adapter.
     */
    public void clearSelection() {
        if (adapter != null) {
            adapter.clearSelection();
        }
    }

    private void notifyCancel() {
        if (listener != null) {
            listener.onCancelRequested2();
        }
    }

    private void notifyEnsure() {
        if (listener != null) {
            listener.onEnsureRequested2();
        }
    }

    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {

        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            if (!loading && hasNextPage) {

                // On a downward scroll, the request fires once this position is past itemCount -
                // 7. With only the 15 bundled items, positions 9 to 14 trigger it.
                int lastVisiblePos = layoutManager.findLastCompletelyVisibleItemPosition();

                //向下滑动到接近底部时加载下一页
                if (dy > 0 && lastVisiblePos > (adapter.getItemCount() - 7)) {
                    presenter.loadStickers(currentPage);

                    // Blocks further requests until onStickersLoaded or onStickersLoadFailed clears
                    // it, so one scroll burst asks for each page once.
                    loading = true;
                }
            }
        }
    };

    /**
     * 宿主activity需要实现的贴纸回调
     */
    public interface StickerListener {
        int STATE_IDLE = 0;
        int STATE_LOADING = 1;
        int STATE_DONE = 2;

        /**
         * Receives the adapter's resId, state and url unchanged through adapterListener.
         */
        void onPasterSelected(int resId, int state, String url);

        /**
         * Called on a tv_cancel tap. onEnsureRequested2 is the tv_ensure counterpart.
         */
        void onCancelRequested2();

        void onEnsureRequested2();
    }
}
