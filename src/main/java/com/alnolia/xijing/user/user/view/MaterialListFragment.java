/*
 * Shows the logged-in user's materials in a three-column grid that loads page by page through
 * UserMaterialPresenter. The first time the fragment becomes visible, loadData either starts a
 * first-page load or shows the logged-out state. After that, pull-to-refresh, load-more and the
 * error view's retry button drive the presenter. The presenter answers through the UserWorksView
 * callbacks: setMaterials and appendMaterials change the shared materials list, and showContent,
 * showEmpty and showLoadError finish the refresh or load-more and switch between the grid and
 * LoadBaseView. onResume and onVisibilityChanged also refresh once when the shared
 * MY_MATERIALS_CHANGED flag is set, and show the logged-out state when no user is logged in.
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
import com.alnolia.xijing.app.AppConstants;
import com.alnolia.xijing.app.BaseFragment;
import com.alnolia.xijing.material.view.MaterialDetailActivity;
import com.alnolia.xijing.user.user.model.entity.UserMaterialEntity;
import com.alnolia.xijing.user.user.presenter.UserMaterialPresenter;

import java.util.ArrayList;
import java.util.List;

/**
 * Description: 用户素材列表页
 */
public class MaterialListFragment extends BaseFragment implements UserWorksView {

    /**
     * Lets onVisibilityChanged run loadData only on the first visible call; later calls rely on
     * the change flag instead.
     */
    private boolean firstLoad = true;

    private UserMaterialPresenter materialPresenter;
    private MaterialAdapter materialAdapter;
    private WrapperAdapter wrapperAdapter;

    /**
     * Backing list for the adapter. setMaterials replaces it with the list the presenter passes,
     * and appendMaterials adds to whichever list is current, so that list must be mutable.
     */
    private List<UserMaterialEntity> materials = new ArrayList<>();

    private XRecyclerView recyclerView;
    private LoadBaseView loadBaseView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // The first inflated root is kept and returned on later calls, so a recreated view reuses
        // the same widget tree.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_user_material, container, false);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // initData must run before initView, because initView installs wrapperAdapter and its
        // listeners call materialPresenter. This runs on every view creation, so each one gets a
        // new presenter and new adapters, while materials keeps its items.
        initData();
        initView(view);
    }

    private void initData() {
        materialPresenter = new UserMaterialPresenter(this);

        materialAdapter = new MaterialAdapter(getContext(), materials, R.layout.adapter_user_material);
        // Change notifications in setMaterials and appendMaterials go to wrapperAdapter, the
        // adapter actually installed on the list, and not to materialAdapter.
        wrapperAdapter = new WrapperAdapter(materialAdapter);

        statsEnabled = true;
    }

    private void initView(View rootView) {
        // recycler view
        recyclerView = (XRecyclerView) rootView.findViewById(R.id.xrv_content);
        recyclerView.setXRecyclerViewListener(new XRecyclerView.XRecyclerViewListener() {
            @Override
            public void onRefresh() {
                // true asks for the first page again; the same flag comes back as isRefresh in
                // showContent and showLoadError.
                materialPresenter.loadPage(true);
            }

            @Override
            public void onLoadMore() {
                // false asks for the next page; its items arrive through appendMaterials and the
                // non-refresh branches of the callbacks.
                materialPresenter.loadPage(false);
            }
        });
        // Three columns, matching the divisor in MaterialAdapter.itemWidth.
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));
        recyclerView.setAdapter(wrapperAdapter);

        // loading view
        loadBaseView = (LoadBaseView) rootView.findViewById(R.id.view_base);
        loadBaseView.setEmptyInfo(R.mipmap.user_no_materials,
                getResources().getString(R.string.user_no_materials_hint),
                "");
        // Retry runs the whole of loadData, so a user who has logged out in the meantime gets the
        // logged-out state and no request.
        loadBaseView.getErrorRetryView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadData();
            }
        });
    }

    /**
     * Both branches hide the grid and show LoadBaseView. When logged in, it shows state 1 and
     * requests the first page; otherwise it shows state 5, the state this class uses whenever no
     * user is logged in.
     */
    private void loadData(){
        //判断是否登录
        if (UserSessionManager.getInstance().isUserLoggedIn()) {
            recyclerView.setVisibility(View.GONE);
            loadBaseView.setVisibility(View.VISIBLE);
            loadBaseView.setState(1);
            materialPresenter.loadPage(true);
        } else {
            recyclerView.setVisibility(View.GONE);
            loadBaseView.setVisibility(View.VISIBLE);
            loadBaseView.setState(5);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (UserSessionManager.getInstance().isUserLoggedIn()
                && AppConstants.DataChangedFlags.MY_MATERIALS_CHANGED) {
            // MY_MATERIALS_CHANGED is a shared static flag. It is cleared before refreshing so one
            // setting causes one refresh, here or in onVisibilityChanged, whichever runs first.
            AppConstants.DataChangedFlags.MY_MATERIALS_CHANGED = false;
            recyclerView.refresh();
        }else if(!UserSessionManager.getInstance().isUserLoggedIn()){
            // Runs on every resume while logged out, so a logout elsewhere hides the list when
            // this page comes back.
            recyclerView.setVisibility(View.GONE);
            loadBaseView.setVisibility(View.VISIBLE);
            loadBaseView.setState(5);
        }
    }


    @Override
    protected void onVisibilityChanged(boolean visible) {
        super.onVisibilityChanged(visible);
        // If the change flag is also set on the first visible call, the block below clears it and
        // refreshes right after loadData starts.
        if (visible && firstLoad) {
            firstLoad = false;
            loadData();
        }

        // Only visible calls react, so the flag stays set while the page is hidden and is consumed
        // by whichever of this method and onResume runs first.
        if (UserSessionManager.getInstance().isUserLoggedIn()
                && visible
                && AppConstants.DataChangedFlags.MY_MATERIALS_CHANGED) {
            AppConstants.DataChangedFlags.MY_MATERIALS_CHANGED = false;
            recyclerView.refresh();
        }else if(!UserSessionManager.getInstance().isUserLoggedIn() && visible){
            recyclerView.setVisibility(View.GONE);
            loadBaseView.setVisibility(View.VISIBLE);
            loadBaseView.setState(5);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Detaches the presenter and drops it; onViewCreated builds a new one if the view is
        // created again.
        if (materialPresenter != null) {
            materialPresenter.detach();
            materialPresenter = null;
        }
    }

    @Override
    public void showLoadError(boolean isRefresh, String err) {
        if (isRefresh) {
            // A failed refresh keeps any items already on screen. Only an empty list is replaced
            // by error state 3, whose retry view runs loadData.
            recyclerView.refreshComplete(false, true);
            // 下拉刷新失败且没有数据时，显示错误重试页面
            if (materials == null
                    || materials.size() == 0) {
                loadBaseView.setVisibility(View.VISIBLE);
                loadBaseView.setState(3);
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

        loadBaseView.setVisibility(View.VISIBLE);
        loadBaseView.setState(2);
        recyclerView.setVisibility(View.GONE);
    }

    @Override
    public void showContent(boolean isRefresh, boolean hasNextPage) {
        if (isRefresh) {
            // Only a refresh switches from LoadBaseView to the grid; load-more results arrive in a
            // grid that is already showing.
            recyclerView.refreshComplete(true, hasNextPage);

            loadBaseView.setState(4);

            loadBaseView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.loadMoreComplete(true, hasNextPage);
        }
    }

    @Override
    public void setMaterials(List<UserMaterialEntity> materials) {
        // The presenter's list becomes the backing list itself, and the next append adds to it.
        this.materials = materials;
        materialAdapter.setData(this.materials);
        wrapperAdapter.notifyDataSetChanged();
    }

    @Override
    public void appendMaterials(List<UserMaterialEntity> materials) {
        this.materials.addAll(materials);
        materialAdapter.setData(this.materials);
        // The insert range starts at the old size. For example, with 20 items and 10 appended, the
        // size becomes 30 and the range starts at 20 with a count of 10.
        wrapperAdapter.notifyItemRangeInserted(this.materials.size() - materials.size(),
                materials.size());
    }

    // item实现
    class MaterialAdapter extends BaseRecyclerAdapter<UserMaterialEntity> {
        /**
         * One third of the screen width after 6dp is subtracted. For example, on a 1080px screen
         * where 6dp is 18px, this is (1080 - 18) / 3 = 354.
         */
        private int itemWidth = (ScreenUtil.getScreenWidth() - DensityUtil.dp2px(6f)) / 3;

        public MaterialAdapter(Context context, List<UserMaterialEntity> datas, int layoutId) {
            super(context, datas, layoutId);
        }

        @Override
        public void convert(final RecyclerViewHolder holder, final UserMaterialEntity entity) {
            View coverView = holder.getView(R.id.iv_cover);
            // Sizing comes before the image load, so each recycled cover has the grid size before
            // its poster is requested.
            setCoverSize(coverView);
            ImageLoader.getInstance().load((Object) MaterialListFragment.this.getContext(),
                    entity.poster,
                    (Object) holder.getView(R.id.iv_cover),
                    R.mipmap.img_load_default_207x368,
                    R.mipmap.img_load_default_207x368);

            // The private badge shows exactly when the entity reports that it is not visible.
            holder.setVisible(R.id.iv_private, !entity.isVisibility());

            holder.getItemView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The click captures this item's entity, so each rebind replaces the listener
                    // with one for the current material.
                    MaterialDetailActivity.start(MaterialListFragment.this.getContext(), entity.material_id, "");
                }
            });
        }

        private void setCoverSize(View coverView){
            int width = itemWidth;
            // The height is derived from the column width and truncated. For example, a width of
            // 100 gives (int) 133.87 = 133.
            int height = (int)(width * 1.3387097f);

            ViewGroup.LayoutParams lp = coverView.getLayoutParams();
            // A view without layout params gets new FrameLayout params of the computed size.
            if (lp == null) {
                coverView.setLayoutParams(new FrameLayout.LayoutParams(width, height));
                return;
            }

            // Params are set again only when the width differs. Height is derived from the same
            // itemWidth, so checking the width alone keeps both in step.
            if (lp.width != width) {
                lp.width = width;
                lp.height = height;
                coverView.setLayoutParams(lp);
            }
        }
    }
}
