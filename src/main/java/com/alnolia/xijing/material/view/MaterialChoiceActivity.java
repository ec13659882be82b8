/*
 * Shows material filter labels as a horizontal tab strip above a ViewPager, with one
 * MaterialListFragment per label. onCreate sets up the window, adapters and views, then asks
 * MaterialChoiceLabelPresenter for labels. The presenter answers through the MaterialChoiceView
 * callbacks: showLabels fills the shared labels list and builds the fragments, while showContent,
 * showError and showNoNetwork switch between the content layout and the loading view. Page swipes
 * and label taps stay in step through currentIndex: the pager listener records the selected page,
 * and the label adapter redraws its highlight from it.
 */
package com.alnolia.xijing.material.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alnolia.common.util.PermissionHelper;
import com.alnolia.common.util.WindowUtils;
import com.alnolia.common.widget.LoadBaseView;
import com.alnolia.common.widget.refresh.recyclerview.BaseRecyclerAdapter;
import com.alnolia.common.widget.refresh.recyclerview.RecyclerViewHolder;
import com.alnolia.xijing.R;
import com.alnolia.xijing.app.KankanBaseStartupActivity;
import com.alnolia.xijing.material.model.entity.MaterialChoiceLabelEntity;
import com.alnolia.xijing.material.presenter.MaterialChoiceLabelPresenter;
import com.alnolia.xijing.video.view.LocalVideoActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * @Package： com.alnolia.xijing.material.view
 * @ClassName： MaterialChoiceActivity.java
 * @Description： 素材筛选器
 */
public class MaterialChoiceActivity extends KankanBaseStartupActivity implements MaterialChoiceView {

    /**
     * The same list object is given to labelAdapter, so showLabels refills it in place instead of
     * replacing it.
     */
    private List<MaterialChoiceLabelEntity> labels;
    /**
     * Null until the first showLabels; until then ChoicePagerAdapter reports zero pages.
     */
    private List<Fragment> fragments;
    private MaterialChoiceLabelPresenter presenter;
    private LabelAdapter labelAdapter;
    private ChoicePagerAdapter pagerAdapter;
    private LoadBaseView loadView;
    private LinearLayout contentLayout;
    private RecyclerView labelList;
    private ViewPager viewPager;
    /**
     * Position of the selected page. convert compares each label's position to it to draw the
     * highlight.
     */
    private int currentIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupWindow();
        setContentView(R.layout.activity_material_choice);
        // The adapters must exist before initViews attaches them to the RecyclerView and
        // ViewPager, and the views must exist before loadLabels changes their visibility.
        initAdapters();
        initViews();
        loadLabels();
    }

    /**
     * 设置窗口
     */
    private void setupWindow() {
        WindowUtils.setupContentView((ViewGroup) findViewById(android.R.id.content));
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        WindowUtils.setStatusBar(MaterialChoiceActivity.this, 255, true);
    }

    /**
     * 初始化Adapters
     */
    private void initAdapters() {
        presenter = new MaterialChoiceLabelPresenter(this);
        labels = new ArrayList<>();
        labelAdapter = new LabelAdapter(this, labels, R.layout.adapter_material_choice_label);
        pagerAdapter = new ChoicePagerAdapter(getSupportFragmentManager());
    }

    /**
     * 初始化视图
     */
    private void initViews() {
        // 取消
        findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // 上传
        findViewById(R.id.tv_upload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MaterialChoiceActivity.this, LocalVideoActivity.class));
            }
        });

        // 筛选内容
        contentLayout = (LinearLayout) findViewById(R.id.ll_content);
        // 标签
        labelList = (RecyclerView) findViewById(R.id.rv_label);
        labelList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        labelList.setAdapter(labelAdapter);
        // Fragment 内容
        viewPager = (ViewPager) findViewById(R.id.vp_content);
        // Keeps up to four pages on each side of the current one alive, so nearby label fragments
        // are not rebuilt when swiping back.
        viewPager.setOffscreenPageLimit(4);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // notifyDataSetChanged rebinds every label, so convert moves the highlight from
                // the old label to the new one; the strip is also scrolled to bring the selected
                // label into view.
                currentIndex = position;
                labelList.smoothScrollToPosition(currentIndex);
                labelAdapter.notifyDataSetChanged();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // 加载页面
        loadView = (LoadBaseView) findViewById(R.id.view_base);
        // Retrying repeats the whole label request, and loadLabels puts the loading view back into
        // its loading state first.
        loadView.getErrorRetryView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadLabels();
            }
        });
    }

    /**
     * 加载标签
     */
    private void loadLabels() {
        // The content stays hidden until showContent reports that loading is complete.
        contentLayout.setVisibility(View.GONE);
        loadView.setVisibility(View.VISIBLE);
        loadView.setState(1); // 加载中
        presenter.loadLabels();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaching stops the presenter from calling back into this destroyed activity.
        if (presenter != null) {
            presenter.detach();
            presenter = null;
        }
    }

    @Override
    public void showError(String message) {
        // Failure shows the loading view's error state, whose retry view calls loadLabels; message
        // itself is not displayed.
        contentLayout.setVisibility(View.GONE);
        loadView.setVisibility(View.VISIBLE);
        loadView.setState(3); // 加载失败
    }

    @Override
    public void showNoNetwork() {
        contentLayout.setVisibility(View.GONE);
        loadView.setVisibility(View.VISIBLE);
        loadView.setState(2); // 无网络
    }

    @Override
    public void showContent() {
        loadView.setState(4); // 加载完成
        loadView.setVisibility(View.GONE);
        contentLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void showLabels(List<MaterialChoiceLabelEntity> list) {
        // Each call replaces all labels and pages: the list is refilled, then each label gets one
        // fragment whose arguments are that label's id, name and children string. Example: three
        // labels give three fragments, and page i matches label i because both lists follow the
        // same order.
        labels.clear();
        labels.addAll(list);
        labelAdapter.setData(labels);
        fragments = new ArrayList<>();
        for (int i = 0; i < labels.size(); i++) {
            MaterialListFragment fragment = new MaterialListFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("label_id", labels.get(i).getId());
            bundle.putString("label_name", labels.get(i).getName());
            bundle.putString("idol_list", labels.get(i).getChildrensString());
            fragment.setArguments(bundle);
            fragments.add(fragment);
        }

        // The pager is told to refresh only after fragments holds the new list, because getCount
        // and getItem read that field.
        pagerAdapter.notifyDataSetChanged();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding lets PermissionHelper deliver the results of permission requests it made from
        // this activity.
        PermissionHelper.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }


    /**
     * Serves pages straight from fragments by position; getItem relies on the position being
     * inside that list, which getCount keeps true.
     */
    class ChoicePagerAdapter extends FragmentPagerAdapter {

        public ChoicePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments == null ? 0 : fragments.size();
        }
    }

    /**
     * Draws each label and handles taps; the selected state comes only from comparing the row
     * position with currentIndex.
     */
    private class LabelAdapter extends BaseRecyclerAdapter<MaterialChoiceLabelEntity> {

        /**
         * Both colors are read once, when the adapter is built in initAdapters.
         */
        private int normalColor = getResources().getColor(R.color.color_5c5d64);
        private int selectedColor = getResources().getColor(R.color.color_f16384);

        public LabelAdapter(Context context, List<MaterialChoiceLabelEntity> datas, int layoutResId) {
            super(context, datas, layoutResId);
        }

        @Override
        public void convert(final RecyclerViewHolder holder, MaterialChoiceLabelEntity t) {
            holder.setText(R.id.tv_label, t.getName());
            // The selected label gets the selected color, 14 sp text (setTextSize without a unit
            // uses sp) and a visible dot; every other label gets the normal color and 13 sp.
            holder.setTextColor(R.id.tv_label, currentIndex == holder.getItemPosition() ? selectedColor : normalColor);
            ((TextView) holder.getView(R.id.tv_label)).setTextSize(currentIndex == holder.getItemPosition() ? 14 : 13);
            holder.setVisible(R.id.view_point, currentIndex == holder.getItemPosition());
            holder.getItemView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping switches the pager to this label's page; the page listener then
                    // updates currentIndex and redraws the labels.
                    viewPager.setCurrentItem(holder.getItemPosition());
                    labelList.smoothScrollToPosition(currentIndex);
                }
            });
        }
    }
}
