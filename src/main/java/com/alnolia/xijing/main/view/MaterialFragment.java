/*
 * Shows materials in a two-column staggered grid, loaded page by page through MaterialPresenter.
 * MaterialView callbacks replace or extend the materials list, and the inner MaterialAdapter reads
 * that field directly to bind each tile. Each tile's poster height is scaled from the poster's own
 * width and height to a fixed column width. A one-time hint and an upload button sit above the
 * grid, and a tap on a tile opens the material detail screen.
 */
package com.alnolia.xijing.main.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alnolia.common.util.DensityUtil;
import com.alnolia.common.util.ScreenUtil;
import com.alnolia.common.util.ToastUtil;
import com.alnolia.common.util.AppContext;
import com.alnolia.common.image.ImageLoader;
import com.alnolia.common.widget.LoadBaseView;
import com.alnolia.common.widget.refresh.recyclerview.RecyclerViewHolder;
import com.alnolia.common.widget.refresh.recyclerview.WrapperAdapter;
import com.alnolia.common.widget.refresh.recyclerview.XRecyclerView;
import com.alnolia.xijing.R;
import com.alnolia.xijing.app.BaseFragment;
import com.alnolia.xijing.main.model.entity.MaterialEntity;
import com.alnolia.xijing.main.presenter.MaterialPresenter;
import com.alnolia.xijing.material.view.MaterialDetailActivity;
import com.alnolia.xijing.statistics.StatisticsManager;
import com.alnolia.xijing.video.view.LocalVideoActivity;

import java.util.ArrayList;
import java.util.List;

public class MaterialFragment extends BaseFragment implements MaterialView {

    private MaterialPresenter presenter;
    private MaterialAdapter materialAdapter;
    private WrapperAdapter wrapperAdapter;
    private ConstraintLayout hintLayout;
    private XRecyclerView recyclerView;
    private LoadBaseView loadBaseView;
    /**
     * Read directly by MaterialAdapter, so replacing this reference in showList is enough to
     * change what is shown.
     */
    private List<MaterialEntity> materials;

    public MaterialFragment() {
        materials = new ArrayList<>();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_material, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initData();
        initViews(view);
        reloadData();
    }

    private void initData() {
        presenter = new MaterialPresenter(this);
        materialAdapter = new MaterialAdapter(getContext());
        wrapperAdapter = new WrapperAdapter(materialAdapter);
        statsEnabled = true;
    }

    private void initViews(View view) {
        hintLayout = (ConstraintLayout) view.findViewById(R.id.cl_hint);
        // The first-open flag is cleared as soon as the hint is shown, so it appears on one open
        // only, even if it is never closed.
        if (presenter.isFirstOpenMaterial()) {
            hintLayout.setVisibility(View.VISIBLE);
            presenter.setFirstOpenMaterial(false);
        }
        view.findViewById(R.id.iv_hint_close).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hintLayout.setVisibility(View.GONE);
            }
        });
        view.findViewById(R.id.tv_upload).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // An upload event is recorded before the local video picker opens.
                StatisticsManager.getInstance().trackEventKv("MaterialTab", "material", "uploadMaterial");
                Intent intent = new Intent(getContext(), LocalVideoActivity.class);
                startActivity(intent);
            }
        });
        recyclerView = (XRecyclerView) view.findViewById(R.id.xrv_content);
        recyclerView.setXRecyclerViewListener(new XRecyclerView.XRecyclerViewListener() {

            @Override
            public void onRefresh() {
                presenter.loadList(true);
            }

            @Override
            public void onLoadMore() {
                presenter.loadList(false);
            }
        });
        // Two vertical columns. Each tile's width is fixed by the adapter's columnWidth.
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
        recyclerView.setAdapter(wrapperAdapter);
        loadBaseView = (LoadBaseView) view.findViewById(R.id.view_base);
        loadBaseView.getErrorRetryView().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                reloadData();
            }
        });
    }

    private void reloadData() {
        // Unlike the home feed, the grid is hidden while the first page loads. Retry on the error
        // view runs this again.
        recyclerView.setVisibility(View.GONE);
        loadBaseView.setVisibility(View.VISIBLE);
        loadBaseView.setState(1);
        presenter.loadList(true);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (presenter != null) {
            presenter.detach();
            presenter = null;
        }
    }

    @Override
    public void showRefreshError(boolean isRefresh, String error) {
        if (isRefresh) {
            recyclerView.refreshComplete(false, true);
            // A failed refresh keeps tiles already shown. Error state 3 appears only when the list
            // is empty, and a toast is shown in every case.
            if (materials == null || materials.size() == 0) {
                loadBaseView.setVisibility(View.VISIBLE);
                loadBaseView.setState(3);
                recyclerView.setVisibility(View.GONE);
            }
        } else {
            recyclerView.loadMoreComplete(false, true);
        }
        ToastUtil.show(error);
    }

    @Override
    public void showEmpty() {
        recyclerView.refreshComplete(true, false);
        loadBaseView.setVisibility(View.VISIBLE);
        loadBaseView.setState(2);
        recyclerView.setVisibility(View.GONE);
    }

    @Override
    public void finishLoading(boolean isRefresh, boolean hasNextPage) {
        if (isRefresh) {
            recyclerView.refreshComplete(true, hasNextPage);
            loadBaseView.setState(4);
            loadBaseView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.loadMoreComplete(true, hasNextPage);
        }
    }

    @Override
    public void showList(List<MaterialEntity> data) {
        // Assigns the list passed in, and later appends add to that same list object.
        materials = data;
        wrapperAdapter.notifyDataSetChanged();
    }

    @Override
    public void appendList(List<MaterialEntity> data) {
        materials.addAll(data);
        // The insert range starts at the old size. For example, 20 tiles plus 10 gives a start of
        // 20 and a count of 10.
        wrapperAdapter.notifyItemRangeInserted(materials.size() - data.size(), data.size());
    }

    /**
     * Inner adapter that reads the enclosing fragment's materials field. Rows are created as
     * RecyclerViewHolder instances sized to a single column.
     */
    class MaterialAdapter extends RecyclerView.Adapter {

        private Context context;
        private float columnWidth;

        public MaterialAdapter(Context context) {
            this.context = context;
            if (this.context == null) {
                // Falls back to the application context when the fragment has no context yet.
                this.context = AppContext.getContext();
            }
            // Half the screen width after 24dp of margins is taken off. For example, 1080 px with
            // 72 px of margins gives 504 px per column.
            columnWidth = (ScreenUtil.getScreenWidth() - DensityUtil.dp2px(24.0f)) / 2;
        }

        public RecyclerViewHolder createItemView(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(context).inflate(R.layout.adapter_main_material, parent, false);
            ViewGroup.LayoutParams layoutParams = itemView.getLayoutParams();
            if (layoutParams == null) {
                // The root's width is forced to columnWidth, whether or not it already has layout
                // params. The height is left to its content.
                layoutParams = new ViewGroup.LayoutParams((int) (columnWidth), ViewGroup.LayoutParams.WRAP_CONTENT);
            } else {
                layoutParams.width = (int) columnWidth;
            }
            itemView.setLayoutParams(layoutParams);
            return RecyclerViewHolder.create(context, itemView);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemView(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItemView((RecyclerViewHolder) holder, position);
        }

        public void bindItemView(RecyclerViewHolder holder, int position) {
            // final so the click listener can open this tile's material detail screen.
            final MaterialEntity material = materials.get(position);
            holder.getItemView().setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    StatisticsManager.getInstance().trackEventKv("MaterialTab", "item", "item");
                    MaterialDetailActivity.start(getContext(), material.material_id, "material_list");
                }
            });
            // The image view is resized to the poster's aspect ratio before the image is loaded
            // into it.
            setPosterSize(holder.getView(R.id.iv_content), material.poster_width, material.poster_height);
            ImageLoader.getInstance().load((Object) MaterialFragment.this, material.poster, (Object) holder.getView(R.id.iv_content), R.mipmap.img_load_default_staggered, R.mipmap.img_load_default_staggered);
            holder.setText(R.id.tv_length, material.duration);
            holder.setText(R.id.tv_title, material.title);
            ImageLoader.getInstance().load((Object) MaterialFragment.this, material.avatar, (Object) holder.getView(R.id.iv_avatar), R.mipmap.img_load_default_60x60, R.mipmap.img_load_default_60x60);
            holder.setText(R.id.tv_nickname, material.up_name);
        }

        @Override
        public int getItemCount() {
            // A null list counts as empty.
            return materials == null ? 0 : materials.size();
        }

        private void setPosterSize(View view, int originWidth, int originHeight) {
            float width = columnWidth;
            int height;
            // fall back to a default aspect ratio when the poster size is unknown
            if (originWidth == 0 || originHeight == 0) {
                originWidth = 176;
                originHeight = 132;
            }
            // width is a float, so the ratio is not truncated. With width 504 and the fallback 176
            // by 132, the height is 504 / 176 * 132 = 378.
            height = Math.round(width / originWidth * originHeight);
            ViewGroup.LayoutParams viewLayoutParams = view.getLayoutParams();
            if (viewLayoutParams == null) {
                viewLayoutParams = new ViewGroup.LayoutParams((int) width, height);
            }
            // Padding is added so that the content area inside the padding has the computed size.
            int wrapWidth = (int) width + view.getPaddingLeft() + view.getPaddingRight();
            int wrapHeight = height + view.getPaddingTop() + view.getPaddingBottom();
            viewLayoutParams.width = wrapWidth;
            viewLayoutParams.height = wrapHeight;
            view.setLayoutParams(viewLayoutParams);
        }
    }
}
