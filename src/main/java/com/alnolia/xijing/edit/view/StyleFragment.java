/*
 * Builds a styling panel with three lists in one layout (typefaces, colours and bubbles) and
 * forwards each choice to the host activity. The show*Tab methods switch list visibility and tab
 * selection together, and the typeface tab starts shown. Colours are a fixed set. Bubbles start
 * with fifteen bundled entries and typefaces with one default entry, and both grow by pages from a
 * single presenter as they are scrolled. Each paged list keeps its own page number, has-more flag
 * and loading flag, shared between its scroll listener and its load callbacks.
 */
package com.alnolia.xijing.edit.view;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alnolia.common.util.DensityUtil;
import com.alnolia.common.util.ScreenUtil;
import com.alnolia.xijing.R;
import com.alnolia.xijing.app.AppConstants;
import com.alnolia.xijing.app.BaseFragment;
import com.alnolia.xijing.edit.model.entity.BubbleData;
import com.alnolia.xijing.edit.model.entity.BubbleEntity;
import com.alnolia.xijing.edit.model.entity.TypefaceEntity;
import com.alnolia.xijing.edit.model.entity.TypefacesResponse;
import com.alnolia.xijing.edit.presenter.BubbleAndFontController;
import com.alnolia.xijing.edit.presenter.BubbleAndFontPresenter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StyleFragment extends BaseFragment implements View.OnClickListener, BubbleTextListener {
    private static final String TAG = "SubtitleFragment";

    private RecyclerView typefaceList;
    private RecyclerView colorList;
    private RecyclerView bubbleList;

    private TextView cancelButton;
    private TextView ensureButton;

    private TextView typefaceTab;
    private TextView colorTab;
    private TextView bubbleTab;

    /**
     * Set in onActivityCreated only if the activity implements StyleListener, and nulled in
     * onDestroy. Every forwarding call checks it first.
     */
    private StyleListener listener;

    //adapters
    private TypefaceAdapter typefaceAdapter;
    private ColorAdapter colorAdapter;
    private BubbleAdapter bubbleAdapter;

    //layout manager
    private GridLayoutManager bubbleLayoutManager;
    private LinearLayoutManager typefaceLayoutManager;

    private BubbleAndFontController presenter;

    //状态标识
    private boolean loadingBubbles;
    /**
     * Each loading flag is set by its scroll listener when it requests a page, and cleared by that
     * list's loaded or failed callback. This keeps scroll-driven requests for one list from
     * overlapping.
     */
    private boolean loadingTypefaces;

    private boolean hasMoreBubbles = true;
    /**
     * Next bubble page to ask for. It starts at 1, the page initPresenters requests.
     */
    private int bubblePage = 1;

    private int typefacePage = 1;
    /**
     * Starts false, unlike hasMoreBubbles, so the typeface list does not page on scroll until an
     * onTypefacesLoaded reply reports has_next_page as 1.
     */
    private boolean hasMoreTypefaces;

    //data
    private int[] typefaceResIds = new int[]{
            0,
            R.drawable.selector_typeface_zhankukuaile,
            R.drawable.selector_typeface_pangmenzhengdaobiaoti,
            R.drawable.selector_typeface_zhankugaoduanhei,
            R.drawable.selector_typeface_zhankukuhei,
            R.drawable.selector_typeface_zhengqingkehuangyouti,
            R.drawable.selector_typeface_siyuanheiti,
            R.drawable.selector_typeface_siyuanheiti_bold,
            R.drawable.selector_typeface_siyuansongti,
            R.drawable.selector_typeface_siyuansongti_bold
    };

    /**
     * The typeface arrays from typefaceNames through typefaceStates are read by the same index as
     * typefaceResIds, so each needs at least as many entries. Only entry 0 starts selected.
     */
    private String[] typefaceNames = new String[]{
            "默认",
            "站酷快乐体",
            "庞门正道标题体",
            "站酷高端黑",
            "站酷酷黑",
            "郑庆科黄油体",
            "思源黑体",
            "思源黑体-加粗",
            "思源宋体",
            "思源宋体-加粗"
    };

    private boolean[] typefaceSelected = new boolean[] {
            true,
            false,
            false,
            false,
            false,
            false,
            false,
            false,
            false,
            false

    };

    private int[] typefaceWidths = new int[]{
            0,
            69,
            91,
            69,
            56,
            64,
            56,
            87,
            56,
            88
    };

    private int[] typefaceHeights = new int[]{
            0,
            12,
            12,
            10,
            10,
            14,
            14,
            14,
            14,
            14
    };

    private String[] typefaceUrls = new String[] {
            "",
            "http://static.example/ttf/庞门正道标题体.ttf",
            "http://static.example/ttf/庞门正道标题体.ttf",
            "http://static.example/ttf/zcool_gdh.ttf",
            "http://static.example/ttf/zcool_kh.ttf",
            "",
            "",
            "",
            "http://static.example/ttf/source_han_serif_h.otf",
            ""
    };

    private int[] typefaceStates = new int[] {
            0,
            0,
            0,
            0,
            0,
            0,
            0,
            0,
            0,
            0,
    };

    /**
     * Boxed Integer rather than int, so Arrays.asList in bindViews yields a List<Integer>; with an
     * int[] it would give a one-element list holding the array. Every value has alpha 0xff, so all
     * colours are opaque, and the 28 entries fill four rows of the 7-column grid.
     */
    private Integer[] colors =  {
            0xff000000,
            0xff333333,
            0xff999999,
            0xffffffff,
            0xffe93f2d,
            0xffe2355a,
            0xfff16384,
            0xffff7474,
            0xffff6e3f,
            0xfff39c12,
            0xfff1c40f,
            0xfff3e5d1,
            0xfffeff9d,
            0xfffdff2b,
            0xffc4ff30,
            0xff77e118,
            0xff00b300,
            0xff00f3d4,
            0xff88efe4,
            0xff17b4eb,
            0xff087aed,
            0xff4c4eff,
            0xff2845af,
            0xff4f348d,
            0xff724cff,
            0xff9b82fc,
            0xffd181ff,
            0xfffcd1ff
    };

    private int[] bubbleThumbnailIds = new int[]{
            R.mipmap.bubble_thumbnail_1,
            R.mipmap.bubble_thumbnail_2,
            R.mipmap.bubble_thumbnail_3,
            R.mipmap.bubble_thumbnail_4,
            R.mipmap.bubble_thumbnail_5,
            R.mipmap.bubble_thumbnail_6,
            R.mipmap.bubble_thumbnail_7,
            R.mipmap.bubble_thumbnail_8,
            R.mipmap.bubble_thumbnail_9,
            R.mipmap.bubble_thumbnail_10,
            R.mipmap.bubble_thumbnail_11,
            R.mipmap.bubble_thumbnail_12,
            R.mipmap.bubble_thumbnail_13,
            R.mipmap.bubble_thumbnail_14,
            R.mipmap.bubble_thumbnail_15
    };

    /**
     * Parallel to bubbleThumbnailIds and read by the same index in loadBubbleItems, so it must be
     * at least as long. Entry 0 pairs the first thumbnail with a picResId of 0.
     */
    private int[] bubbleResIds = new int[]{
            0,
            R.mipmap.bubble2,
            R.mipmap.bubble3,
            R.mipmap.bubble4,
            R.mipmap.bubble5,
            R.mipmap.bubble6,
            R.mipmap.bubble7,
            R.mipmap.bubble8,
            R.mipmap.bubble9,
            R.mipmap.bubble10,
            R.mipmap.bubble11,
            R.mipmap.bubble12,
            R.mipmap.bubble13,
            R.mipmap.bubble14,
            R.mipmap.bubble15
    };

    /**
     * Builds all ten bundled typefaces from the parallel arrays and replaces the adapter's list
     * with them. Each entity's fields are copied before updateState is given the typeface storage
     * directory. bindViews calls loadDefaultTypeface rather than this method.
     */
    private void loadTypefaceItems() {
        List<TypefaceEntity> entities = new ArrayList<>();
        for (int i = 0 ; i < typefaceResIds.length; i ++) {
            TypefaceEntity entity = new TypefaceEntity();
            entity.resId = typefaceResIds[i];
            entity.name = typefaceNames[i];
            entity.selected = typefaceSelected[i];
            entity.width = typefaceWidths[i];
            entity.height = typefaceHeights[i];
            entity.state = typefaceStates[i];
            entity.url = typefaceUrls[i];
            entity.updateState(AppConstants.StoragePaths.typefaceDir);
            entities.add(entity);
        }
        typefaceAdapter.setTypefaces(entities);
    }

    /**
     * Only entry 0 is listed locally. Further typefaces come from presenter pages through
     * addTypefaces in onTypefacesLoaded and are appended after it.
     */
    private void loadDefaultTypeface() {
        List<TypefaceEntity> entities = new ArrayList<>();
        // Same steps as one pass of loadTypefaceItems, fixed at index 0.
        TypefaceEntity entity = new TypefaceEntity();
        entity.resId = typefaceResIds[0];
        entity.name = typefaceNames[0];
        entity.selected = typefaceSelected[0];
        entity.width = typefaceWidths[0];
        entity.height = typefaceHeights[0];
        entity.state = typefaceStates[0];
        entity.url = typefaceUrls[0];
        entity.updateState(AppConstants.StoragePaths.typefaceDir);
        entities.add(entity);
        typefaceAdapter.setTypefaces(entities);
    }

    /**
     * Replaces the bubble list with the fifteen bundled bubbles, each with state 2. Only index 0
     * starts selected. Presenter pages from onBubblesLoaded are appended after these.
     */
    private void loadBubbleItems() {
        List<BubbleEntity> entities = new ArrayList<>();
        for (int i = 0 ; i < bubbleThumbnailIds.length; i ++) {
            BubbleEntity entity = new BubbleEntity();
            entity.posterResId = bubbleThumbnailIds[i];
            entity.picResId = bubbleResIds[i];
            entity.state = 2;
            entity.selected = (i == 0);
            entities.add(entity);
        }
        bubbleAdapter.setBubbles(entities);

    }

    //adapter listeners:

    private TypefaceAdapter.OnTypefaceSelectListener typefaceListener = new TypefaceAdapter.OnTypefaceSelectListener() {

        @Override
        public void onTypefaceSelected(int index, String url) {
            if (listener != null) {
                listener.onTypefaceSelected(url);
            }
        }
    };

    private ColorAdapter.OnColorSelectedListener colorListener = new ColorAdapter.OnColorSelectedListener() {
        @Override
        public void onColorSelected(int color) {
            if (listener != null) {
                listener.onColorSelected(color);
            }
        }
    };

    private BubbleAdapter.OnBubbleSelectListener bubbleListener = new BubbleAdapter.OnBubbleSelectListener() {
        @Override
        public void onBubbleSelected(int resId, int state, String url) {
            // resId, state and url pass through unchanged.
            if (listener != null) {
                listener.onBubbleSelected(resId, state, url);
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
        View layout = inflater.inflate(R.layout.fragment_subtitle, container, false);
        return layout;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // bindViews runs first because the presenter's replies go into the adapters and layout
        // managers it creates.
        bindViews(view);
        initPresenters();
    }

    private void bindViews(View view) {
        cancelButton = (TextView) view.findViewById(R.id.tv_cancel);
        ensureButton = (TextView) view.findViewById(R.id.tv_ensure);
        typefaceTab = (TextView) view.findViewById(R.id.tv_typeface);
        colorTab = (TextView) view.findViewById(R.id.tv_color);
        bubbleTab = (TextView) view.findViewById(R.id.tv_bubble);

        typefaceList = (RecyclerView) view.findViewById(R.id.rv_typeface);
        colorList = (RecyclerView) view.findViewById(R.id.rv_color);
        bubbleList = (RecyclerView) view.findViewById(R.id.rv_bubble);

        typefaceLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        typefaceList.setLayoutManager(typefaceLayoutManager);

        GridLayoutManager colorLayoutManager = new GridLayoutManager(getContext(), 7);
        colorList.setLayoutManager(colorLayoutManager);
        colorList.addItemDecoration(new SpacingItemDecoration(DensityUtil.dp2px(16.0F)));

        bubbleLayoutManager = new GridLayoutManager(getContext(), 5);
        bubbleList.setLayoutManager(bubbleLayoutManager);

        // Same spacing as the sticker grid: half the width left over after five 55dp cells, per
        // column side.
        int space = (int) ((ScreenUtil.getScreenWidth() - DensityUtil.dp2px(55.0F) * 5) / 10.0);
        int itemMargin = DensityUtil.dp2px(12.0F);
        bubbleList.addItemDecoration(new BubbleItemDecoration(space, itemMargin, space));

        bubbleList.setOnScrollListener(bubbleScrollListener);

        // The typeface tab is selected and its list made visible here without calling
        // showTypefaceTab, so the colour and bubble lists keep whatever visibility the layout
        // gives them until a tab is tapped.
        typefaceTab.setSelected(true);

        typefaceAdapter = new TypefaceAdapter(getContext());
        typefaceAdapter.setListener(typefaceListener);
        typefaceList.setOnScrollListener(typefaceScrollListener);
        typefaceList.setAdapter(typefaceAdapter);

        colorAdapter = new ColorAdapter(getContext());
        colorAdapter.setOnColorSelectedListener(colorListener);
        colorList.setAdapter(colorAdapter);
        // The colour list is fixed, so it is filled once here and never paged.
        colorAdapter.setColors(Arrays.asList(colors));

        bubbleAdapter = new BubbleAdapter(getContext());
        bubbleAdapter.setListener(bubbleListener);
        bubbleList.setAdapter(bubbleAdapter);

        loadBubbleItems();

        cancelButton.setOnClickListener(this);
        ensureButton.setOnClickListener(this);
        typefaceTab.setOnClickListener(this);
        colorTab.setOnClickListener(this);
        bubbleTab.setOnClickListener(this);

        typefaceList.setVisibility(View.VISIBLE);
        // Runs after typefaceAdapter is created, which it needs. The default entry becomes the
        // first row, and presenter pages follow it.
        loadDefaultTypeface();
    }

    private void initPresenters() {
        // Both first pages are requested here. The loading flags are set only by the scroll
        // listeners, not by these calls.
        presenter = new BubbleAndFontPresenter(this);

        //load bubbles
        presenter.loadBubbles(bubblePage);

        //load font
        presenter.loadTypefaces(typefacePage);
    }

    /**
     * Does nothing before bindViews has created bubbleAdapter.
     */
    public void resetBubbles() {
        if (bubbleAdapter != null) {
            bubbleAdapter.clearSelection();
        }
    }

    @Override
    public void onBubblesLoaded(BubbleData data) {
        // A null at any level leaves bubblePage and hasMoreBubbles as they were, while
        // loadingBubbles is still cleared, so the next qualifying scroll asks for the same page.
        if (bubbleAdapter != null && data != null && data.data != null && data.data.items != null) {

            //更新每一个气泡的下载状态
            data.data.updateBubblesState();

            //界面添加数据
            bubbleAdapter.appendBubbles(data.data.items);

            //重置加载页数
            bubblePage = data.data.current_page + 1;
            // A reply with current_page 2 and has_next_page 1 sets bubblePage to 3 and keeps
            // paging on. Any has_next_page other than 1 stops bubble paging.
            hasMoreBubbles = (data.data.has_next_page == 1);
        }

        //重置状态
        loadingBubbles = false;
    }

    /**
     * Clears only the bubble request flag. The typeface flag is reset in onTypefacesLoadFailed.
     */
    @Override
    public void onBubblesLoadFailed() {
        loadingBubbles = false;
    }

    @Override
    public void onTypefacesLoaded(TypefacesResponse.Typefaces typefaces) {
        // Same pattern as onBubblesLoaded. Each item first gets updateState with the typeface
        // storage directory, as the default entry did, and the batch is then added after the
        // existing rows.
        if (typefaceAdapter != null && typefaces != null && typefaces.items != null) {

            //更新每一个字体的下载状态
            for ( int i = 0; i < typefaces.items.size(); i ++) {
                typefaces.items.get(i).updateState(AppConstants.StoragePaths.typefaceDir);
            }
            typefaceAdapter.addTypefaces(typefaces.items);

            //重置加载页数
            typefacePage = typefaces.current_page + 1;
            // A first reply with current_page 1 moves typefacePage to 2.
            hasMoreTypefaces = (typefaces.has_next_page == 1);
        }

        //重置状态
        loadingTypefaces = false;
    }

    @Override
    public void onTypefacesLoadFailed() {
        // typefacePage stays as it was, so a later scroll retries that page, though only once
        // hasMoreTypefaces has been set true.
        loadingTypefaces = false;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //宿主activity需要实现该接口
        FragmentActivity activity = getActivity();
        // Any other activity leaves listener null, and every choice and button tap is then
        // dropped.
        if (activity instanceof StyleListener) {
            listener = (StyleListener) activity;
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
        // The two buttons and the three tabs share this handler, which dispatches on view id.
        // Other ids have no effect.
        switch (v.getId()) {
            case R.id.tv_cancel:
                notifyCancel();
                break;
            case R.id.tv_ensure:
                notifyEnsure();
                break;
            case R.id.tv_typeface:
                showTypefaceTab();
                break;
            case R.id.tv_color:
                showColorTab();
                break;
            case R.id.tv_bubble:
                showBubbleTab();
                break;
        }
    }

    private void notifyCancel() {
        if (listener != null) {
            listener.onCancelRequested();
        }
    }

    private void notifyEnsure() {
        if (listener != null) {
            listener.onEnsureRequested();
        }
    }

    /**
     * Each show method sets all three lists and all three tabs, so after any tab tap exactly one
     * list is visible and one tab is selected.
     */
    private void showTypefaceTab() {
        typefaceList.setVisibility(View.VISIBLE);
        colorList.setVisibility(View.GONE);
        bubbleList.setVisibility(View.GONE);
        typefaceTab.setSelected(true);
        colorTab.setSelected(false);
        bubbleTab.setSelected(false);
    }

    private void showColorTab() {
        typefaceList.setVisibility(View.GONE);
        colorList.setVisibility(View.VISIBLE);
        bubbleList.setVisibility(View.GONE);
        colorTab.setSelected(true);
        typefaceTab.setSelected(false);
        bubbleTab.setSelected(false);
    }

    private void showBubbleTab() {
        typefaceList.setVisibility(View.GONE);
        colorList.setVisibility(View.GONE);
        bubbleList.setVisibility(View.VISIBLE);
        bubbleTab.setSelected(true);
        colorTab.setSelected(false);
        typefaceTab.setSelected(false);
    }

    //setup listeners

    private RecyclerView.OnScrollListener bubbleScrollListener = new RecyclerView.OnScrollListener() {

        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            if (!loadingBubbles && hasMoreBubbles) {

                // On a downward scroll, the next bubble page is requested once this position is
                // past itemCount - 7. With only the fifteen bundled bubbles, positions 9 to 14
                // qualify.
                int lastVisiblePos = bubbleLayoutManager.findLastCompletelyVisibleItemPosition();

                //向下滑动到接近底部时加载下一页
                if (dy > 0 && lastVisiblePos > (bubbleAdapter.getItemCount() - 7)) {
                    presenter.loadBubbles(bubblePage);

                    // Cleared by onBubblesLoaded or onBubblesLoadFailed. Until then no further
                    // bubble page is requested.
                    loadingBubbles = true;
                }
            }
        }
    };

    private RecyclerView.OnScrollListener typefaceScrollListener = new RecyclerView.OnScrollListener() {

        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            if (!loadingTypefaces && hasMoreTypefaces) {

                // The threshold here is itemCount - 5. With 11 rows, the next page is requested
                // once row 7 or later is fully visible.
                int lastVisiblePos = typefaceLayoutManager.findLastCompletelyVisibleItemPosition();
                //向下滑动到接近底部时加载下一页
                if (dy > 0 && lastVisiblePos > (typefaceAdapter.getItemCount() - 5)) {
                    presenter.loadTypefaces(typefacePage);
                    // Cleared only by onTypefacesLoaded or onTypefacesLoadFailed.
                    loadingTypefaces = true;
                }
            }
        }
    };


    /**
     * 宿主activity需要实现的样式选择回调
     */
    public interface StyleListener {
        int TAB_TYPEFACE = 0;
        int TAB_COLOR = 1;
        int TAB_BUBBLE = 2;

        /**
         * The selection methods receive values passed straight through by the matching adapter
         * listener. For typefaces, the adapter's index is not passed on, only the url.
         */
        void onTypefaceSelected(String url);

        void onColorSelected(int color);

        void onBubbleSelected(int resId, int state, String url);

        /**
         * Triggered by tv_cancel. onEnsureRequested is triggered by tv_ensure.
         */
        void onCancelRequested();

        void onEnsureRequested();
    }
}
