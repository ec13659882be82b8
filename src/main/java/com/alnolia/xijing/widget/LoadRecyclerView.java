/*
 * Shows a vertical RecyclerView in a frame, with a footer row that reports load-more state.
 * Loading starts when the list stops scrolling on its last item, or when the footer is tapped.
 * Both paths set LOADING, refresh the footer text and call LoadMoreListener. The caller reports
 * back through setLoadResult() or setHasLoadMore(), which move the state to SUCCESS, FAIL or END.
 * The footer joins the list only in setAdapter().
 */
package com.alnolia.xijing.widget;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alnolia.common.widget.refresh.recyclerview.WrapperAdapter;
import com.alnolia.xijing.R;

public class LoadRecyclerView extends FrameLayout {

    private RecyclerView recyclerView;
    private WrapperAdapter adapter;
    private boolean hasLoadMore;
    private LoadMoreListener loadMoreListener;
    private ProgressBar loadingBar;
    private TextView hintText;
    private View footerView;
    /**
     * Starts at SUCCESS with hasLoadMore false. Scroll-triggered loading stays off until hasMore
     * is reported true, but a footer tap works from the start.
     */
    private LoadState state = LoadState.SUCCESS;

    public enum LoadState {
        LOADING, SUCCESS, FAIL, END
    }

    public LoadRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }


    public LoadRecyclerView(@NonNull Context context) {
        this(context, null);
    }

    public LoadRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void init() {
        setupRecyclerView();
        setupFooter();
    }

    private void setupRecyclerView() {
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        recyclerView = new RecyclerView(getContext());
        recyclerView.setLayoutParams(layoutParams);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                int totalItemCount = recyclerView.getAdapter().getItemCount();
                int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                // The trigger needs an idle scroll with the last position visible. With 20 items,
                // lastVisibleItem must be 19. count > 0 requires children to be laid out, and the
                // LOADING check blocks a second request while one is pending.
                int count = recyclerView.getChildCount();

                if (hasLoadMore && state != LoadState.LOADING && newState == RecyclerView.SCROLL_STATE_IDLE
                        && lastVisibleItem == totalItemCount - 1 && count > 0) {
                    // 上拉加载
                    if (loadMoreListener != null) {
                        // State only leaves LOADING through setHasLoadMore() or setLoadResult(),
                        // so it is set before the listener, which may report at once.
                        state = LoadState.LOADING;
                        updateFooter();
                        loadMoreListener.onLoadMore();
                    }
                }
            }
        });

        addView(recyclerView);
    }

    private void setupFooter() {
        footerView = LayoutInflater.from(getContext()).inflate(R.layout.adapter_video_comment_load, recyclerView, false);
        footerView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps in LOADING or END do nothing, so a pending request is not repeated and a
                // finished list is not reloaded. hasLoadMore is not checked here.
                boolean canLoad = (state == LoadState.FAIL || state == LoadState.SUCCESS);
                if (canLoad && loadMoreListener != null) {
                    state = LoadState.LOADING;
                    updateFooter();
                    loadMoreListener.onLoadMore();
                }
            }
        });
        loadingBar = footerView.findViewById(R.id.pb_loading);
        hintText = footerView.findViewById(R.id.tv_hint);
    }

    private void updateFooter() {
        // Each of the four states sets both the spinner visibility and the hint text.
        switch (state) {
            case LOADING:
                loadingBar.setVisibility(VISIBLE);
                hintText.setText("正在加载更多");
                break;

            case SUCCESS:
                loadingBar.setVisibility(GONE);
                hintText.setText("点击加载更多");
                break;

            case FAIL:
                loadingBar.setVisibility(GONE);
                hintText.setText("加载失败，点击重试");
                break;
            case END:
                loadingBar.setVisibility(GONE);
                hintText.setText("没有更多啦");
                break;
        }
    }

    public void setOnLoadMoreListener(LoadMoreListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }

    public interface LoadMoreListener {
        void onLoadMore();
    }

    /**
     * Overwrites any state, LOADING included, so it fits an initial load or a refresh.
     */
    public void setHasLoadMore(boolean hasMore) {
        hasLoadMore = hasMore;
        state = hasMore?LoadState.SUCCESS:LoadState.END;
        updateFooter();
    }
    /**
     * 加载结果，状态中存在成功、失败、结束
     */
    public void setLoadResult(boolean result, boolean hasMore) {
        if(result) {
            state = hasMore?LoadState.SUCCESS:LoadState.END;
        }else{
            state = LoadState.FAIL;
        }
        updateFooter();
        hasLoadMore = hasMore;
    }

    public void setAdapter(WrapperAdapter adapter) {
        this.adapter = adapter;
        // The footer is added before the adapter reaches the RecyclerView, so the first layout
        // includes it.
        this.adapter.addFooterView(footerView);
        this.recyclerView.setAdapter(adapter);
    }
}
