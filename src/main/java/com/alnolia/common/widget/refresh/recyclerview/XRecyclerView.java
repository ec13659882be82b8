package com.alnolia.common.widget.refresh.recyclerview;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A list with pull-to-refresh and load-more around a RecyclerView.
 *
 * <p>Pulling down (while refresh is enabled) or {@link #refresh()} shows the refresh indicator
 * and calls {@link XRecyclerViewListener#onRefresh()}; the refresh indicator lives outside the
 * adapter, so adapter positions are data positions. When scrolling stops with the last row in
 * view, {@link XRecyclerViewListener#onLoadMore()} is called once, unless load-more is off, there
 * is no more data, or a refresh or load is running. The load-more footer is a row after the data
 * (added to the {@link WrapperAdapter}); it shows progress, a failure to tap for a retry, or "no
 * more". The complete and finish methods end a refresh or load; {@code hasMore == false} sets no-more.
 */
public class XRecyclerView extends FrameLayout {

    public interface XRecyclerViewListener {
        void onRefresh();

        void onLoadMore();
    }

    private static final int FOOTER_HIDDEN = 0;
    private static final int FOOTER_LOADING = 1;
    private static final int FOOTER_FAIL = 2;
    private static final int FOOTER_NO_MORE = 3;

    private final SwipeRefreshLayout refreshLayout;
    private final RecyclerView recyclerView;
    private final FrameLayout footerView;
    private final LinearLayout footerContent;
    private final ProgressBar footerProgress;
    private final TextView footerText;

    private XRecyclerViewListener listener;
    private RecyclerView.OnScrollListener onScrollListener;
    private WrapperAdapter adapter;
    private boolean refreshEnabled = true;
    private boolean loadMoreEnabled = true;
    private boolean refreshing;
    private boolean loadingMore;
    private boolean noMore;
    private int footerState = FOOTER_HIDDEN;

    public XRecyclerView(Context context) {
        this(context, null);
    }

    public XRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public XRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        refreshLayout = new SwipeRefreshLayout(context);
        recyclerView = new RecyclerView(context);
        refreshLayout.addView(recyclerView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(refreshLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                startRefresh();
            }
        });
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView view, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE && isLastRowVisible()) {
                    startLoadMore();
                }
            }
        });

        // Footer: a full-width row whose content is hidden (zero height) while idle.
        footerView = new FrameLayout(context);
        footerView.setLayoutParams(new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        footerContent = new LinearLayout(context);
        footerContent.setOrientation(LinearLayout.HORIZONTAL);
        footerContent.setGravity(Gravity.CENTER);
        int padding = dp(12);
        footerContent.setPadding(padding, padding, padding, padding);
        footerProgress = new ProgressBar(context);
        footerProgress.setIndeterminate(true);
        footerContent.addView(footerProgress, new LinearLayout.LayoutParams(dp(20), dp(20)));
        footerText = new TextView(context);
        footerText.setTextColor(Color.parseColor("#999999"));
        footerText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        textParams.leftMargin = dp(8);
        footerContent.addView(footerText, textParams);
        footerView.addView(footerContent, new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        footerContent.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (footerState == FOOTER_FAIL) {
                    startLoadMore();
                }
            }
        });
        setFooterState(FOOTER_HIDDEN);
    }

    public void setXRecyclerViewListener(XRecyclerViewListener listener) {
        this.listener = listener;
    }

    public void setAdapter(WrapperAdapter adapter) {
        this.adapter = adapter;
        if (!adapter.hasFooterView(footerView)) {
            adapter.addFooterView(footerView);
        }
        recyclerView.setAdapter(adapter);
        adapter.applySpanSizeLookup(recyclerView.getLayoutManager());
    }

    public void setLayoutManager(RecyclerView.LayoutManager layoutManager) {
        recyclerView.setLayoutManager(layoutManager);
        if (adapter != null) {
            adapter.applySpanSizeLookup(layoutManager);
        }
    }

    /**
     * @return the RecyclerView inside
     */
    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    /**
     * Adds a scroll listener to the inner RecyclerView; {@link #getOnScrollListener()} returns it.
     */
    public void addOnScrollListener(RecyclerView.OnScrollListener listener) {
        onScrollListener = listener;
        recyclerView.addOnScrollListener(listener);
    }

    /**
     * @return the scroll listener added last, or null
     */
    public RecyclerView.OnScrollListener getOnScrollListener() {
        return onScrollListener;
    }

    public void setRefreshEnabled(boolean enabled) {
        refreshEnabled = enabled;
        refreshLayout.setEnabled(enabled);
    }

    public void setLoadMoreEnabled(boolean enabled) {
        loadMoreEnabled = enabled;
        if (!enabled) {
            loadingMore = false;
            setFooterState(FOOTER_HIDDEN);
        } else {
            setFooterState(noMore ? FOOTER_NO_MORE : FOOTER_HIDDEN);
        }
    }

    public void setNoMore(boolean noMore) {
        this.noMore = noMore;
        if (!loadingMore) {
            setFooterState(noMore && loadMoreEnabled ? FOOTER_NO_MORE : FOOTER_HIDDEN);
        }
    }

    public boolean isNoMore() {
        return noMore;
    }

    public boolean isLoadingMore() {
        return loadingMore;
    }

    /**
     * Starts a refresh from code, as a pull would.
     */
    public void refresh() {
        if (refreshEnabled) {
            refreshLayout.setRefreshing(true);
        }
        startRefresh();
    }

    /**
     * Ends a refresh.
     *
     * @param success whether it loaded
     * @param hasMore whether a next page exists
     */
    public void refreshComplete(boolean success, boolean hasMore) {
        refreshing = false;
        refreshLayout.setRefreshing(false);
        loadingMore = false;
        noMore = !hasMore;
        setFooterState(noMore && loadMoreEnabled ? FOOTER_NO_MORE : FOOTER_HIDDEN);
    }

    /**
     * Ends a load of more rows; a failure leaves a footer to tap for a retry.
     */
    public void loadMoreComplete(boolean success, boolean hasMore) {
        loadingMore = false;
        if (!success) {
            setFooterState(loadMoreEnabled ? FOOTER_FAIL : FOOTER_HIDDEN);
            return;
        }
        noMore = !hasMore;
        setFooterState(noMore && loadMoreEnabled ? FOOTER_NO_MORE : FOOTER_HIDDEN);
    }

    /**
     * @param isLoadMore true to end a load of more rows, false to end a refresh
     */
    public void finishLoadSuccess(boolean isLoadMore, boolean hasMore) {
        if (isLoadMore) {
            loadMoreComplete(true, hasMore);
        } else {
            refreshComplete(true, hasMore);
        }
    }

    public void finishLoadFailure(boolean isLoadMore, boolean hasMore) {
        if (isLoadMore) {
            loadMoreComplete(false, hasMore);
        } else {
            refreshComplete(false, hasMore);
        }
    }

    private void startRefresh() {
        refreshing = true;
        if (listener != null) {
            listener.onRefresh();
        } else {
            refreshing = false;
            refreshLayout.setRefreshing(false);
        }
    }

    private void startLoadMore() {
        if (!loadMoreEnabled || noMore || loadingMore || refreshing || listener == null) {
            return;
        }
        if (adapter == null || adapter.getItemCount() - adapter.getFooterCount() - adapter.getHeaderCount() <= 0) {
            return;
        }
        loadingMore = true;
        setFooterState(FOOTER_LOADING);
        listener.onLoadMore();
    }

    private boolean isLastRowVisible() {
        RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
        RecyclerView.Adapter<?> current = recyclerView.getAdapter();
        if (manager == null || current == null || current.getItemCount() == 0) {
            return false;
        }
        int lastVisible;
        if (manager instanceof LinearLayoutManager) {
            // GridLayoutManager is a LinearLayoutManager too.
            lastVisible = ((LinearLayoutManager) manager).findLastVisibleItemPosition();
        } else if (manager instanceof StaggeredGridLayoutManager) {
            int[] positions = ((StaggeredGridLayoutManager) manager).findLastVisibleItemPositions(null);
            lastVisible = RecyclerView.NO_POSITION;
            for (int position : positions) {
                lastVisible = Math.max(lastVisible, position);
            }
        } else {
            return false;
        }
        // The footer is the last row; the last data row is the one before it.
        int lastDataRow = current.getItemCount() - 1 - (adapter != null ? adapter.getFooterCount() : 0);
        return lastVisible != RecyclerView.NO_POSITION && lastVisible >= lastDataRow;
    }

    private void setFooterState(int state) {
        footerState = state;
        switch (state) {
            case FOOTER_LOADING:
                footerContent.setVisibility(VISIBLE);
                footerProgress.setVisibility(VISIBLE);
                footerText.setText("正在加载更多");
                break;
            case FOOTER_FAIL:
                footerContent.setVisibility(VISIBLE);
                footerProgress.setVisibility(GONE);
                footerText.setText("加载失败，点击重试");
                break;
            case FOOTER_NO_MORE:
                footerContent.setVisibility(VISIBLE);
                footerProgress.setVisibility(GONE);
                footerText.setText("没有更多了");
                break;
            default:
                footerContent.setVisibility(GONE);
                break;
        }
    }

    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }
}
