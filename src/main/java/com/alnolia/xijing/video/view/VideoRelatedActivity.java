/*
 * Shows videos related to the one named by the video_id extra in a two-column staggered grid, and
 * opens VideoDetailActivity by id when an item is tapped. Without that extra the page finishes,
 * and onCreate stops before building any views. RelatedVideoPresenter is asked for the first page
 * on start, retry and refresh, and for further pages on load-more. Its replies arrive through the
 * VideoRelatedView callbacks, which replace or extend the videos list that the inner adapter reads
 * directly.
 */
package com.alnolia.xijing.video.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alnolia.common.image.ImageLoader;
import com.alnolia.common.util.DensityUtil;
import com.alnolia.common.util.ScreenUtil;
import com.alnolia.common.util.ToastUtil;
import com.alnolia.common.widget.LoadBaseView;
import com.alnolia.common.widget.refresh.recyclerview.RecyclerViewHolder;
import com.alnolia.common.widget.refresh.recyclerview.WrapperAdapter;
import com.alnolia.common.widget.refresh.recyclerview.XRecyclerView;
import com.alnolia.xijing.R;
import com.alnolia.xijing.app.KankanBaseStartupActivity;
import com.alnolia.xijing.statistics.StatisticsManager;
import com.alnolia.xijing.video.model.entity.VideoRelatedEntity;
import com.alnolia.xijing.video.presenter.RelatedVideoPresenter;

import java.util.ArrayList;
import java.util.List;

/**
 * 视频关联页面
 */
public class VideoRelatedActivity extends KankanBaseStartupActivity implements VideoRelatedView {

    private WrapperAdapter wrapperAdapter;
    private RelatedVideoAdapter relatedAdapter;

    private XRecyclerView recyclerView;
    private LoadBaseView loadView;

    private int videoId;
    /**
     * The adapter reads this field directly. showVideos replaces the reference and appendVideos
     * adds to whatever list it currently holds.
     */
    private List<VideoRelatedEntity> videos = new ArrayList<>();

    private RelatedVideoPresenter presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_related);
        initData();
        // A null presenter means initData has already called finish, so views and loading are
        // skipped.
        if (presenter == null) {
            return;
        }
        initViews();
        loadData();
    }

    private void initData() {
        // The -1 default marks a missing extra; any other id, 0 included, is accepted.
        videoId = getIntent().getIntExtra("video_id", -1);
        if (videoId == -1) {
            finish();
        } else {
            presenter = new RelatedVideoPresenter(this);
            relatedAdapter = new RelatedVideoAdapter();
            wrapperAdapter = new WrapperAdapter(relatedAdapter);
        }
    }

    private void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.tb_top);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        //RecyclerView
        recyclerView = (XRecyclerView) findViewById(R.id.xrv_content);
        recyclerView.setXRecyclerViewListener(new XRecyclerView.XRecyclerViewListener() {
            @Override
            public void onRefresh() {
                presenter.loadRelated(videoId, true);
            }

            @Override
            public void onLoadMore() {
                presenter.loadRelated(videoId, false);
            }
        });
        // Two columns here match the halved screen width that the adapter uses for each item.
        recyclerView.setLayoutManager(
                new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
        recyclerView.setAdapter(wrapperAdapter);

        // ErrorView
        loadView = (LoadBaseView) findViewById(R.id.view_base);
        loadView.getErrorRetryView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadData();
            }
        });
    }

    /**
     * 加载数据
     */
    private void loadData() {
        // Shows the load view in state 1. Only the success branch of onLoadMoreResult hides it and
        // reveals the list again; onLoadResult never hides it.
        recyclerView.setVisibility(View.GONE);
        loadView.setVisibility(View.VISIBLE);
        loadView.setState(1);
        presenter.loadRelated(videoId, true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (presenter != null) {
            presenter.detach();
            presenter = null;
        }
    }

    //-----------------------------视频关联-----------------------------//
    @Override
    public void showVideos(List<VideoRelatedEntity> videos) {
        // Keeps the given list itself, without copying, so appendVideos later adds to that same
        // list.
        this.videos = videos;
        wrapperAdapter.notifyDataSetChanged();
    }

    @Override
    public void onLoadResult(boolean success, String message) {
        if (success) {
            recyclerView.finishLoadSuccess(false, true);
            // When a successful load leaves the list null or empty, the load view is shown in
            // state 3 in place of the grid.
            if (videos == null || videos.size() == 0) {
                loadView.setVisibility(View.VISIBLE);
                loadView.setState(3);
                recyclerView.setVisibility(View.GONE);
            }
        } else {
            recyclerView.finishLoadFailure(false, true);
        }
        ToastUtil.show(message);
    }

    @Override
    public void showEmpty() {
        // Ends loading with no further pages and shows the load view in state 2.
        recyclerView.finishLoadSuccess(true, false);
        loadView.setVisibility(View.VISIBLE);
        loadView.setState(2);
        recyclerView.setVisibility(View.GONE);
    }

    @Override
    public void onLoadMoreResult(boolean success, boolean hasMore) {
        if (success) {
            recyclerView.finishLoadSuccess(true, hasMore);
            loadView.setState(4);
            loadView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.finishLoadFailure(true, hasMore);

        }
    }

    @Override
    public void appendVideos(List<VideoRelatedEntity> videos) {
        this.videos.addAll(videos);
        // The inserted range starts at the old size. With 20 items and 10 appended, it covers 20
        // to 29.
        wrapperAdapter.notifyItemRangeInserted(this.videos.size() - videos.size(), videos.size());
    }

    /**
     * 关联视频适配器
     */
    class RelatedVideoAdapter extends RecyclerView.Adapter {

        /**
         * Half of the screen width less 24dp. On a 1080 px screen where 24dp is 72 px, this gives
         * (1080 - 72) / 2 = 504.
         */
        private float columnWidth;

        public RelatedVideoAdapter() {
            columnWidth = (ScreenUtil.getScreenWidth() - DensityUtil.dp2px(24.0F)) / 2;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((RecyclerViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public int getItemCount() {
            return videos == null ? 0 : videos.size();
        }

        public RecyclerViewHolder createHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(VideoRelatedActivity.this).inflate(R.layout.adapter_video_related, parent, false);
            ViewGroup.LayoutParams params = view.getLayoutParams();
            // Each item is forced to the column width, and its height wraps the content.
            if (params == null) {
                params = new ViewGroup.LayoutParams((int) columnWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
            } else {
                params.width = (int) columnWidth;
            }
            view.setLayoutParams(params);
            return RecyclerViewHolder.create(VideoRelatedActivity.this, view);
        }

        public void bindHolder(RecyclerViewHolder holder, int position) {
            // Each bind sets a new click listener that logs an event and then opens this item's
            // video by id, with "video_list" as the source.
            final VideoRelatedEntity entity = videos.get(position);
            holder.getItemView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    StatisticsManager.getInstance().trackEventKv("VideoDetail", "user", "otherVersionItem");
                    Intent intent = new Intent(VideoRelatedActivity.this, VideoDetailActivity.class);
                    intent.putExtra("video_id", entity.video_id);
                    intent.putExtra("statistics_from", "video_list");
                    startActivity(intent);
                }
            });
            adjustPosterSize(holder.getView(R.id.iv_content), entity.poster_width, entity.poster_height);
            ImageLoader.getInstance().load((Object) VideoRelatedActivity.this, entity.poster,
                    (Object) holder.getView(R.id.iv_content), R.mipmap.img_load_default_staggered, R.mipmap.img_load_default_staggered);
            holder.setText(R.id.tv_length, entity.duration);
            holder.setText(R.id.tv_title, entity.title);
            ImageLoader.getInstance().load((Object) VideoRelatedActivity.this, entity.avatar,
                    (Object) holder.getView(R.id.iv_avatar), R.mipmap.img_load_default_60x60, R.mipmap.img_load_default_60x60);
            holder.setText(R.id.tv_nickname, entity.up_name);
            holder.setText(R.id.tv_play_num, entity.getViewNumStr());
        }

        /**
         * 调整海报大小
         */
        private void adjustPosterSize(View imageView, int posterWidth, int posterHeight) {
            // 默认尺寸 176x132 : 4:3
            if (posterWidth == 0 || posterHeight == 0) {
                posterWidth = 176;
                posterHeight = 132;
            }
            // The height keeps the poster's aspect at the column width. With columnWidth 504 and a
            // 720x1280 poster, 504 / 720 * 1280 rounds to 896.
            int posterheight = Math.round(columnWidth / posterWidth * posterHeight);
            ViewGroup.LayoutParams params = imageView.getLayoutParams();
            if (params == null) {
                // When no params exist, new ones are made; their width and height are still
                // overwritten just below.
                params = new ViewGroup.LayoutParams((int) columnWidth, posterheight);
            }
            // Padding is added so that the area inside the padding measures exactly columnWidth by
            // the computed height.
            params.width = (int)columnWidth + imageView.getPaddingLeft() + imageView.getPaddingRight();
            params.height = posterheight + imageView.getPaddingTop() + imageView.getPaddingBottom();
            imageView.setLayoutParams(params);
        }
    }
}
