/*
 * Provides a horizontal video timeline: thumbnails in a RecyclerView scroll beneath a fixed centre
 * pointer. A scroll view layered on top carries a selectable time span, dimming side masks and
 * coloured per-item mask views in the same pixel space. Touches outside the play button and the
 * span handles move the scroll view and the recycler by identical offsets through scrollContent,
 * and flings are stepped by a Scroller from computeScroll. Times map to pixels as time / duration
 * * contentWidth, shifted by halfWidth inside the content layer, so setFrameCount and setProgress
 * must supply contentWidth and duration before time-based calls give sensible positions. External
 * setProgress calls are ignored while a drag is active.
 */
package com.alnolia.xijing.upload.view;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Scroller;

import com.alnolia.common.image.ImageLoader;
import com.alnolia.common.util.DensityUtil;
import com.alnolia.common.util.Logger;
import com.alnolia.common.util.ScreenUtil;
import com.alnolia.common.widget.refresh.recyclerview.WrapperAdapter;
import com.alnolia.xijing.R;
import com.alnolia.xijing.widget.ChildMotionHScrollView;
import com.alnolia.xijing.widget.MaskView;
import com.alnolia.xijing.widget.TimePointer;
import com.alnolia.xijing.widget.TimeSpanView;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 目标选择框架类
 */

public class ChoiceProgressbar extends FrameLayout {
    private static final String TAG = "ChoiceProgressbar";
    private DateFormat timeFormat = new SimpleDateFormat("mm:ss", Locale.getDefault());
    /**
     * Total length in the unit callers use for times; assigned only in setProgress and used as the
     * divisor in every time-to-pixel conversion.
     */
    private int duration;
    private int currentPosition;

    private Scroller scroller;

    /**
     * Gates computeScroll so Scroller offsets are applied only after fling() starts; cleared on
     * the next touch-down or when the Scroller reports it has finished.
     */
    private boolean isFlinging;
    /**
     * True from the first qualifying move until endDrag runs; while set, setProgress returns
     * without touching the scroll position.
     */
    private boolean isDragging;
    /**
     * Holds the scroll position when a fling begins, then is overwritten with each Scroller x in
     * computeScroll, so it keeps the last applied position for computing relative deltas.
     */
    private int flingStartX;

    /**
     * Lead-in before content start: the recycler header width and the left offset of everything in
     * contentLayer, so time 0 sits under the centred pointer at scrollX 0. Starts at half the
     * screen width; updateCenter replaces it with half the view width.
     */
    private int halfWidth = ScreenUtil.getScreenWidth() / 2;
    private int endOffset = halfWidth;
    private int frameWidth = DensityUtil.dp2px(40.0F);
    /**
     * Width of one thumbnail; contentWidth is itemWidth * frameCount.
     */
    private int itemWidth = frameWidth;
    private int itemHeight = itemWidth;
    /**
     * Initial width of the selectable span, three thumbnails wide.
     */
    private int spanWidth = itemWidth * 3;
    private int spanHeight = DensityUtil.dp2px(44.0F);
    private int handleWidth = DensityUtil.dp2px(22.0F);
    private int handleHeight = handleWidth;
    private int rulerHeight = DensityUtil.dp2px(32.0F);
    private int labelHeight = DensityUtil.dp2px(17.0F);
    private int playBtnBgRes = R.drawable.video_edit_pb_play_btn_bg;
    private int playBtnSelectorRes = R.drawable.selector_video_edit_pb_btn;
    private int noColor = 0xFFFFFFFF;
    private int textSize = 12;
    private int playPadding = DensityUtil.dp2px(12.0F);
    private int pointerWidth = DensityUtil.dp2px(2.0F);
    private int pointerHeight = DensityUtil.dp2px(48.0F);
    private int pointerCorner = DensityUtil.dp2px(1.0F);
    private int pointerColor = 0xFFFFFFFF;

    /**
     * A colour value, passed to setBackgroundColor for both side masks.
     */
    private int maskBgRes = 0x7F161823;

    private int spanBorderColor = 0xFF20A0FF;
    private int spanCenterColor = 0x4C0092FE;
    private int spanHandleColor = 0xFFFFFFFF;
    private int lockedBorderColor = 0xFFFBC993;
    private int lockedCenterColor = 0x00000000;
    private int lockedHandleColor = 0xFFFFFFFF;
    private int plainBorderColor = 0xFF77E118;
    private int plainCenterColor = 0x4C77E118;
    private int plainHandleColor = 0xFFFFFFFF;

    private int maskColorOne = 0x4C0092FE;
    private int maskColorTwo = maskColorOne;
    private int maskColorThree = 0x00000000;
    private int maskColorFour = 0x4C77E118;
    private int maskBorderColor = 0xFFFBC993;
    private int maskBorderWidth = DensityUtil.dp2px(2.0F);

    /**
     * Pixel length that represents the whole duration; scrollX runs from 0 to contentWidth as
     * progress runs from 0 to 1.
     */
    private int contentWidth;
    private List<View> viewList;
    private RecyclerView frameRecycler;
    private FrameAdapter frameAdapter;
    private WrapperAdapter wrapperAdapter;
    private View leftSpacer, rightSpacer;
    private ChildMotionHScrollView scrollView;
    private FrameLayout contentLayer;
    private View spacerView;

    /**
     * Number of thumbnail slots; it sets contentWidth and caps how many items FrameAdapter
     * reports.
     */
    private int frameCount;

    private LinearLayout playButton;

    private TimePointer pointer;

    private TimeSpanView timeSpan;
    private View leftMask;
    private View rightMask;

    private boolean enabledFlag = true;
    private boolean isPlaying = false;

    /**
     * Starts at 4, the number of fixed children in contentLayer (spacer, two side masks, span). A
     * new mask goes in at maskSlotIndex - 3, so masks stack in insertion order just after the
     * spacer; it must rise and fall with each added or removed mask view.
     */
    private int maskSlotIndex = 4;
    private Map<Integer, MaskInfo> maskMap = new HashMap<>();

    private float lastX, lastY;
    private VelocityTracker velocityTracker;

    private Handler handler = new Handler();

    /**
     * Decided on ACTION_DOWN: true means this view intercepts and scrolls the timeline itself;
     * false leaves the gesture to the play button or the span handle.
     */
    private boolean passThrough = true;

    private PlayClickListener playListener;
    private DragProgressListener dragProgressListener;

    /**
     * Receives the play state after it has been flipped by a click.
     */
    public interface PlayClickListener {
        void onPlayClick(View view, boolean isPlaying);
    }

    /**
     * onDragEnd gets progress as scrollX / contentWidth, for example 0.25 when scrolled 100 px
     * into 400 px of content.
     */
    public interface DragProgressListener {
        void onDragStart();

        void onDragEnd(float progress);
    }

    /**
     * Each constructor builds the whole child hierarchy through initViews.
     */
    public ChoiceProgressbar(@NonNull Context context) {
        super(context);
        initViews(context);
    }

    public ChoiceProgressbar(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public ChoiceProgressbar(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    /**
     * 检查特定蒙板是否已经添加
     * @param id 蒙版id
     * @return 是否已添加
     */
    public boolean hasMask(int id) {
        MaskInfo maskInfo = maskMap.get(id);
        return maskInfo != null;
    }

    /**
     * 按当前时间轴位置,为指定素材添加蒙版
     */
    public void addMaskAtSpan(int id, int maskType) {
        // The span's left edge is in contentLayer coordinates, which include the halfWidth
        // lead-in; subtracting it gives the content offset addMask expects, because addMask adds
        // halfWidth back. The span's current layout position is used, so it reflects the last
        // layout pass.
        if (timeSpan != null) {
            int spanLeft = timeSpan.getLeft();
            int spanWidth = timeSpan.getWidth();
            int startX = spanLeft - halfWidth;
            addMask(id, maskType, startX, spanWidth);
        }
    }

    /**
     * 按指定时间范围,为指定素材添加蒙版
     */
    public void addMaskByTime(int id, int maskType, int time1, int time2) {
        // Times are clamped to 0..duration, and nothing is added unless the clamped start is still
        // before the end. With a zero duration any positive end clamps to 0, so no mask is
        // created.
        if (time1 < 0) {
            time1 = 0;
        }
        if (time2 > duration) {
            time2 = duration;
        }
        if (time1 < time2) {
            // For example, with duration 10000 and contentWidth 400, times 2500 and 5000 give left
            // 100, right 200 and width 100.
            int left = (int) (time1 * 1.0 / duration * contentWidth);
            int right = (int) (time2 * 1.0 / duration * contentWidth);
            int startX = left;
            int width = right - left;
            addMask(id, maskType, startX, width);
        }
    }

    /**
     * 为指定素材添加蒙版
     */
    public void addMask(int id, int maskType, int x1, int width) {
        // x is shifted into layer coordinates, and y centres a strip-height mask vertically using
        // contentLayer's current height, so the layer should already be laid out.
        Point maskPoint = new Point(halfWidth + x1, (contentLayer.getHeight() - frameWidth) / 2);
        MaskView maskView = new MaskView(getContext());
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, frameWidth);
        layoutParams.leftMargin = maskPoint.x;
        layoutParams.topMargin = maskPoint.y;
        maskView.setLayoutParams(layoutParams);
        // Types 1, 2 and 4 are filled without a border; type 3 draws only a border over a
        // transparent fill. maskColorTwo equals maskColorOne, so types 1 and 2 look the same. Any
        // other type gets no style calls.
        switch (maskType) {
            case MaskInfo.TYPE_1:
                maskView.setShowType(2);
                maskView.setShowBorder(false);
                maskView.setMaskColor(maskColorOne);
                break;
            case MaskInfo.TYPE_2:
                maskView.setShowType(2);
                maskView.setShowBorder(false);
                maskView.setMaskColor(maskColorTwo);
                break;
            case MaskInfo.TYPE_3:
                maskView.setShowType(2);
                maskView.setShowBorder(true);
                maskView.setMaskColor(maskColorThree);
                maskView.setBorderColor(maskBorderColor);
                maskView.setBorderWidth(maskBorderWidth);
                break;
            case MaskInfo.TYPE_4:
                maskView.setShowType(2);
                maskView.setShowBorder(false);
                maskView.setMaskColor(maskColorFour);
                break;
        }
        // The map is keyed by id, so later lookups by the same id reach the most recently stored
        // entry.
        MaskInfo maskInfo = new MaskInfo();
        maskInfo.maskId = id;
        maskInfo.maskType = maskType;
        maskInfo.maskPosition = maskPoint;
        maskInfo.maskView = maskView;
        maskMap.put(id, maskInfo);
        // masks are inserted right after the spacer, below the side masks and the span
        contentLayer.addView(maskView, maskSlotIndex - 3);
        maskView.setUsedWidth(width);
        // Advancing the slot keeps the next mask after this one and still below the side masks and
        // span.
        maskSlotIndex++;
        invalidate();
    }

    /**
     * 移除指定素材的蒙版
     */
    public void removeMask(int id) {
        MaskInfo maskInfo = maskMap.get(id);
        if (maskInfo != null && maskInfo.maskView != null) {
            contentLayer.removeView(maskInfo.maskView);
            // Decrementing keeps the insertion index equal to 3 plus the number of mask views
            // present.
            maskSlotIndex--;
            maskMap.remove(id);
            Logger.log(TAG, "childCount = " + contentLayer.getChildCount() + "removeID = " + id);
        }
    }

    /**
     * 设置指定素材蒙版的宽度
     */
    public void setMaskUsedWidth(int id, int newWidth) {
        MaskInfo maskInfo = maskMap.get(id);
        if (maskInfo != null && maskInfo.maskView != null) {
            maskInfo.maskView.setUsedWidth(newWidth);
            Logger.log(TAG, "setMaskUsedWidth , id = " + id);
        }
    }

    /**
     * 设置指定素材蒙版的样式
     */
    public void setMaskShowType(int id, int type) {
        MaskInfo maskInfo = maskMap.get(id);
        if (maskInfo != null && maskInfo.maskView != null) {
            maskInfo.maskView.setShowType(type);
        }
    }

    /**
     * 获取指定蒙板的id,类型,起止时间
     */
    public int[] getMaskRange(int id) {
        MaskInfo info = maskMap.get(id);
        if (info != null && info.maskView != null) {
            // Returns {id, type, startTime, endTime} using the view's laid-out left and its used
            // width. For example, with left = halfWidth + 100, used width 100, contentWidth 400
            // and duration 10000, the result times are 2500 and 5000. Returns null for an unknown
            // id.
            return new int[]{info.maskId, info.maskType,
                    (int) ((info.maskView.getLeft() - halfWidth) * 1.0 / contentWidth * duration),
                    (int) ((info.maskView.getLeft() + info.maskView.getUsedWidth() - halfWidth) * 1.0 / contentWidth * duration)
            };
        } else {
            return null;
        }
    }

    /**
     * 显示全部蒙版
     */
    public void showAllMasks() {
        for (MaskInfo info : maskMap.values()) {
            if (info != null && info.maskView != null) {
                // Show type 2 is reapplied, undoing any type set through setMaskShowType.
                info.maskView.setShowType(2);
                info.maskView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * 隐藏全部蒙版
     */
    public void hideAllMasks() {
        for (MaskInfo info : maskMap.values()) {
            if (info != null && info.maskView != null) {
                info.maskView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * @param maskType 类型
     * @param exceptId 不处理的id
     */
    public void updateMaskVisibility(int maskType, int exceptId) {
        if (maskMap != null) {
            for (MaskInfo info : maskMap.values()) {
                // Only masks of the given type other than exceptId stay visible; every other mask,
                // including exceptId, is set to GONE.
                if (info.maskType == maskType && info.maskId != exceptId) {
                    info.maskView.setVisibility(View.VISIBLE);
                } else {
                    info.maskView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * 隐藏指定ID的蒙板
     */
    public void hideMask(int id) {
        MaskInfo info = maskMap.get(id);
        if (info != null && info.maskView != null) {
            info.maskView.setVisibility(View.GONE);
        }
    }

    /**
     * 重置指定ID的蒙板到轴视图范围
     */
    public void resetMaskToSpan(int id) {
        if (maskMap != null && timeSpan != null) {
            MaskInfo info = maskMap.get(id);
            if (info != null) {
                int spanLeft = timeSpan.getLeft();
                int spanRight = timeSpan.getRight();
                int spanWidth = spanRight - spanLeft;
                // The span's left and right are already layer coordinates, the same space as a
                // mask's leftMargin, so no halfWidth adjustment is needed.
                FrameLayout.LayoutParams layoutParams = (LayoutParams) info.maskView.getLayoutParams();
                layoutParams.leftMargin = spanLeft;
                layoutParams.width = spanWidth;
                info.maskView.setLayoutParams(layoutParams);
                info.maskView.setUsedWidth(spanWidth);
            }
        }
    }

    /**
     * 设置指定ID的蒙板范围
     */
    public void setMaskRange(int id, int start, int end) {
        if (maskMap != null) {
            MaskInfo info = maskMap.get(id);
            if (info != null) {
                // timeToPixel already adds halfWidth, so the results are layer coordinates used
                // directly as margin and width. No clamping is done, and with no duration both
                // ends become 0, giving zero width.
                int startX = timeToPixel(start);
                int endX = timeToPixel(end);
                int width = endX - startX;
                FrameLayout.LayoutParams layoutParams = (LayoutParams) info.maskView.getLayoutParams();
                layoutParams.leftMargin = startX;
                layoutParams.width = width;
                info.maskView.setLayoutParams(layoutParams);
                info.maskView.setUsedWidth(width);
            }
        }
    }

    /**
     * For example, time 2500 with duration 10000, contentWidth 400 and halfWidth 540 gives 100 +
     * 540 = 640.
     */
    private int timeToPixel(int time) {
        if (duration <= 0) {
            return 0;
        } else {
            return (int) (1.0 * time / duration * contentWidth + halfWidth);
        }
    }

    public void setOnPlayClickListener(PlayClickListener listener) {
        this.playListener = listener;
    }

    public void setOnDragProgressListener(DragProgressListener listener) {
        this.dragProgressListener = listener;
    }

    /**
     * 设置点击轴区域颜色
     */
    public void setSpanColors(int borderColor, int centerColor, int HandleColor) {
        if (timeSpan != null) {
            timeSpan.setBorderColor(borderColor);
            timeSpan.setCenterColor(centerColor);
            timeSpan.setHandleColor(HandleColor);
        }
    }

    /**
     * Only the editable mode shows the dimming side masks; the locked and plain modes below hide
     * them with INVISIBLE, which keeps their layout space.
     */
    public void showEditableSpan() {
        if (timeSpan != null) {
            timeSpan.setVisibility(View.VISIBLE);
        }
        if (leftMask != null) {
            leftMask.setVisibility(View.VISIBLE);
        }
        if (rightMask != null) {
            rightMask.setVisibility(View.VISIBLE);
        }
        setSpanColors(spanBorderColor, spanCenterColor, spanHandleColor);
    }

    public void showLockedSpan() {
        if (timeSpan != null) {
            timeSpan.setVisibility(View.VISIBLE);
        }
        if (leftMask != null) {
            leftMask.setVisibility(View.INVISIBLE);
        }
        if (rightMask != null) {
            rightMask.setVisibility(View.INVISIBLE);
        }
        setSpanColors(lockedBorderColor, lockedCenterColor, lockedHandleColor);
    }

    public void showPlainSpan() {
        if (timeSpan != null) {
            timeSpan.setVisibility(View.VISIBLE);
        }
        if (leftMask != null) {
            leftMask.setVisibility(View.INVISIBLE);
        }
        if (rightMask != null) {
            rightMask.setVisibility(View.INVISIBLE);
        }
        setSpanColors(plainBorderColor, plainCenterColor, plainHandleColor);
    }

    public void hideSpan() {
        if (timeSpan != null) {
            timeSpan.setVisibility(View.INVISIBLE);
        }
        if (leftMask != null) {
            leftMask.setVisibility(View.INVISIBLE);
        }
        if (rightMask != null) {
            rightMask.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 外部设置进度
     */
    public void setProgress(int current, int total) {
        // Skipped while dragging so playback updates do not fight the finger. The values are
        // stored before the range check, so an out-of-range call still changes duration without
        // scrolling.
        if (isDragging) {
            return;
        }
        currentPosition = current;
        duration = total;
        if (currentPosition >= 0 && duration > 0 && currentPosition <= duration) {
            // For example, position 2500 of 10000 with contentWidth 400 gives curX 100.
            int curX = (int) (1.0 * currentPosition / duration * contentWidth);
            int scrollX = scrollView.getScrollX();
            int offset = curX - scrollX;
            // The scroll is relative (curX - scrollX), so the recycler, which has no absolute
            // scroll setter here, moves by the same amount and stays aligned with the scroll view.
            scrollContent(offset, 0);
        }
    }

    public void setFrameResData(List<Integer> list) {
        if (frameAdapter != null && wrapperAdapter != null) {
            // The wrapper is notified, not the inner adapter, because the wrapper owns the
            // positions shifted by the header spacer.
            frameAdapter.setResIds(list);
            wrapperAdapter.notifyDataSetChanged();
        }
    }

    public void setFrameFileData(List<File> list) {
        if (frameAdapter != null && wrapperAdapter != null) {
            frameAdapter.setFiles(list);
            wrapperAdapter.notifyDataSetChanged();
        }
    }

    public void addFrameFile(File file) {
        if (frameAdapter != null && wrapperAdapter != null) {
            int oldCount = frameAdapter.getItemCount();
            frameAdapter.addFile(file);
            int count = frameAdapter.getItemCount();
            // Below 15 items the whole list is refreshed. Beyond that, a single insert is reported
            // only if the visible count grew; once getItemCount hits the frameCount cap, adding a
            // file changes nothing on screen.
            if (count < 15) {
                wrapperAdapter.notifyDataSetChanged();
            } else if (count > oldCount) {
                // The left spacer header takes wrapper position 0.
                wrapperAdapter.notifyItemInserted(count);
            }
        }
    }

    public void appendFrameFiles(List<File> list) {
        if (frameAdapter != null && wrapperAdapter != null) {
            int oldCount = frameAdapter.getItemCount();
            frameAdapter.appendFiles(list);
            int addCount = frameAdapter.getItemCount() - oldCount;
            if (addCount > 0) {
                // The first new frame index is oldCount, which sits at wrapper position oldCount +
                // 1 after the header. addCount can be smaller than the list size because of the
                // frameCount cap.
                wrapperAdapter.notifyItemRangeInserted(oldCount + 1, addCount);
            }
        }
    }

    public void setFrameCount(int count) {
        // Until this is called frameCount is 0, so the adapter reports no items and contentWidth
        // is 0.
        frameCount = count;
        updateContentWidth();
    }

    /**
     * 外部修改帧后适配
     */
    public void refreshFrames() {
        // getItemCount is already capped by frameCount, so this can lower frameCount to the number
        // of loaded frames but cannot raise it.
        frameCount = frameAdapter.getItemCount();
        updateContentWidth();
        wrapperAdapter.notifyDataSetChanged();
    }

    private void updateContentWidth() {
        if (spacerView != null) {
            ViewGroup.LayoutParams layoutParams = spacerView.getLayoutParams();
            // The spacer gives the scroll view its range: with contentWidth 400 and halfWidth and
            // endOffset of 540, it is 1480 wide, so scrollX 0..400 moves the centre pointer across
            // the content from start to end.
            contentWidth = itemWidth * frameCount;
            layoutParams.width = contentWidth + halfWidth + endOffset;
            spacerView.setLayoutParams(layoutParams);
            timeSpan.setRange(halfWidth, halfWidth + contentWidth);
            if (leftMask != null) {
                ViewGroup.LayoutParams params = leftMask.getLayoutParams();
                // Side mask widths come from the span's laid-out edges: the left mask covers from
                // the layer start to the span's left, and the right mask covers from the span's
                // right to the spacer's end.
                params.width = timeSpan.getLeft();
                leftMask.setLayoutParams(params);
                leftMask.invalidate();
            }
            if (rightMask != null) {
                ViewGroup.LayoutParams params = rightMask.getLayoutParams();
                params.width = layoutParams.width - timeSpan.getRight();
                rightMask.setLayoutParams(params);
                rightMask.invalidate();
            }
        }
    }

    private void initViews(Context context) {
        // Children are added bottom to top: thumbnail recycler, the transparent scroll view with
        // the span and masks, the play button, then the centre pointer drawn over everything.
        frameRecycler = new RecyclerView(context);
        LayoutParams recyclerLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, frameWidth);
        recyclerLayoutParams.gravity = Gravity.CENTER_VERTICAL;
        frameRecycler.setLayoutParams(recyclerLayoutParams);
        frameRecycler.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        addView(frameRecycler);
        // Header and footer spacers pad the recycler so its first thumbnail starts at halfWidth,
        // matching the content offset in contentLayer; both use the initial halfWidth and
        // endOffset values.
        leftSpacer = new View(context);
        ViewGroup.LayoutParams leftSpacerParams = new ViewGroup.LayoutParams(halfWidth, 1);
        leftSpacer.setLayoutParams(leftSpacerParams);
        rightSpacer = new View(context);
        ViewGroup.LayoutParams rightSpacerParams = new ViewGroup.LayoutParams(endOffset, 1);
        rightSpacer.setLayoutParams(rightSpacerParams);
        frameAdapter = new FrameAdapter(context);
        frameAdapter.setThumbSize(itemWidth, itemHeight);
        wrapperAdapter = new WrapperAdapter(frameAdapter);
        wrapperAdapter.addHeaderView(leftSpacer);
        wrapperAdapter.addFooterView(rightSpacer);
        frameRecycler.setAdapter(wrapperAdapter);

        scrollView = new ChildMotionHScrollView(context);
        LayoutParams scrollViewParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        scrollView.setLayoutParams(scrollViewParams);

        contentLayer = new FrameLayout(context);
        LayoutParams mainParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        contentLayer.setLayoutParams(mainParams);

        // The span starts at content time 0 (leftMargin halfWidth) and reports handle drags to
        // spanChangeListener.
        timeSpan = new TimeSpanView(context);
        LayoutParams timeSpanParams = new LayoutParams(spanWidth, spanHeight);
        timeSpanParams.gravity = Gravity.CENTER_VERTICAL;
        timeSpanParams.leftMargin = halfWidth;
        timeSpan.setLayoutParams(timeSpanParams);
        timeSpan.setOnScaleListener(spanChangeListener);

        leftMask = new View(context);
        leftMask.setBackgroundColor(maskBgRes);
        LayoutParams leftParams = new LayoutParams(0, frameWidth);
        leftParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        leftMask.setLayoutParams(leftParams);

        rightMask = new View(context);
        rightMask.setBackgroundColor(maskBgRes);
        LayoutParams rightParams = new LayoutParams(0, frameWidth);
        rightParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        rightMask.setLayoutParams(rightParams);

        spacerView = new View(context);
        LayoutParams spacerViewParams = new LayoutParams(0, 0);
        spacerView.setLayoutParams(spacerViewParams);

        // This order sets the fixed child indices that maskSlotIndex depends on: spacer at 0, side
        // masks at 1 and 2, span at 3.
        contentLayer.addView(spacerView);
        contentLayer.addView(leftMask);
        contentLayer.addView(rightMask);
        contentLayer.addView(timeSpan);
        scrollView.addView(contentLayer);
        scrollView.registerChild(timeSpan);
        scrollView.setHorizontalScrollBarEnabled(false);
        addView(scrollView);

        playButton = new LinearLayout(context);
        LayoutParams playButtonParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        playButtonParams.gravity = Gravity.CENTER_VERTICAL;
        playButton.setLayoutParams(playButtonParams);
        playButton.setPadding(playPadding, 0, 0, 0);
        playButton.setOrientation(LinearLayout.VERTICAL);
        playButton.setBackgroundResource(playBtnBgRes);
        playButton.setOnClickListener(playClickListener);
        addView(playButton);

        pointer = new TimePointer(context);
        LayoutParams pointerLayoutParams = new LayoutParams(pointerWidth, pointerHeight);
        pointerLayoutParams.gravity = Gravity.CENTER;
        pointer.setLayoutParams(pointerLayoutParams);
        pointer.setCorner(pointerCorner);
        pointer.setColor(pointerColor);
        addView(pointer);

        scroller = new Scroller(context);

        // The timeline starts with the span and side masks hidden until a show method is called.
        hideSpan();
    }

    public int[] getCurTimeSpan() {
        if (timeSpan != null) {
            int spanLeft = timeSpan.getLeft();
            int spanRight = timeSpan.getRight();
            // Converts the span's layer edges back to times; for example, left = halfWidth + 100
            // and right = halfWidth + 200 with contentWidth 400 and duration 10000 give {2500,
            // 5000}.
            int leftX = spanLeft - halfWidth;
            int rightX = spanRight - halfWidth;
            int leftProgress = (int) (leftX * 1.0 / contentWidth * duration);
            int rightProgress = (int) (rightX * 1.0 / contentWidth * duration);
            return new int[]{leftProgress, rightProgress};
        }
        return null;
    }

    public void setTimeSpan(int time1, int time2) {
        // Times are converted with the same linear mapping as addMaskByTime, and halfWidth is
        // added only to the margin. There is no clamping, so the span can be set beyond the
        // content.
        int startX = (int) (time1 * 1.0 / duration * contentWidth);
        int width = (int) ((time2 - time1) * 1.0 / duration * contentWidth);
        FrameLayout.LayoutParams layoutParams = (LayoutParams) timeSpan.getLayoutParams();
        layoutParams.width = width;
        layoutParams.leftMargin = startX + halfWidth;
        timeSpan.setLayoutParams(layoutParams);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Recomputes the centre from the current width on every measure pass; onSizeChanged
        // supplies the new size when it changes.
        updateCenter(getWidth(), getHeight());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateCenter(w, h);
    }

    private void updateCenter(int w, int h) {
        // Both lead-in and trailing offset equal half the view width, so the centre pointer can
        // reach the first and the last content pixel.
        halfWidth = w / 2;
        endOffset = halfWidth;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // On DOWN the gesture is intercepted unless it lands on the play button or a span handle.
        // With no span, passThrough becomes false and children get the touch. CANCEL restores
        // interception. Other actions keep the DOWN decision.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                passThrough = !isTouchInPlayButton(ev);
                if (passThrough) {
                    passThrough = timeSpan != null && !timeSpan.isTouchingHandle(ev);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                passThrough = true;
                break;
        }
        return passThrough;
    }

    private boolean isTouchInPlayButton(MotionEvent ev) {
        if (playButton != null) {
            // Raw screen coordinates are compared with the button's on-screen location, so the
            // test works whatever this view's own offset is. The inequalities are strict, so edge
            // pixels count as outside.
            float x = ev.getRawX();
            float y = ev.getRawY();
            int[] location = new int[2];
            playButton.getLocationOnScreen(location);
            int leftX = location[0];
            int topY = location[1];
            int rightX = leftX + playButton.getWidth();
            int bottomY = topY + playButton.getHeight();
            if (x > leftX && x < rightX && y > topY && y < bottomY) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (passThrough) {
            float x = event.getX();
            float y = event.getY();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // A new touch stops any running fling and ends a pending drag at once, which
                    // reports onDragEnd and cancels the delayed end-drag callback.
                    if (!scroller.isFinished()) {
                        scroller.forceFinished(true);
                    }
                    isFlinging = false;
                    endDrag();
                    releaseVelocityTracker();
                    velocityTracker = VelocityTracker.obtain();
                    velocityTracker.addMovement(event);
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (velocityTracker != null) {
                        velocityTracker.addMovement(event);
                    }
                    float moveX = x - lastX;
                    // The content follows the finger by the change since the previous event, and
                    // scrolling starts before a drag is declared. Finger movement to the right
                    // lowers scrollX.
                    scrollContent((int) -moveX, 0);
                    if (!isDragging) {
                        // A drag, and its onDragStart callback, starts only after a move of more
                        // than 10 px in a direction that can still scroll.
                        if (Math.abs(moveX) > 10 && isScrollable((int) moveX)) {
                            startDrag();
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (velocityTracker != null) {
                        velocityTracker.addMovement(event);
                        // Release hands off to a fling; the drag end is then reported later by
                        // endDragRunnable, not here.
                        fling();
                    }
                    releaseVelocityTracker();
                    break;
                case MotionEvent.ACTION_CANCEL:
                    releaseVelocityTracker();
                    endDrag();
                    break;
            }
            // Updated after every action, including DOWN, so each MOVE measures from the previous
            // event.
            lastX = x;
            lastY = y;
            return true;
        } else {
            return super.onTouchEvent(event);
        }
    }

    private boolean isScrollable(int offset) {
        // offset is the finger delta: negative (finger left, scrolling forward) is allowed while
        // scrollX < contentWidth, and positive only while scrollX > 0.
        return scrollView != null &&
                ((offset < 0 && scrollView.getScrollX() < contentWidth) || offset > 0 && scrollView.getScrollX() > 0);
    }

    private void startDrag() {
        if (!isDragging) {
            isDragging = true;
            if (dragProgressListener != null) {
                dragProgressListener.onDragStart();
            }
        }
    }

    private void endDrag() {
        if (isDragging) {
            // The flag is cleared before setProgress because setProgress ignores calls while
            // dragging. setProgress then re-scrolls to the position derived from progress *
            // duration, truncated to a whole time value.
            float progress = getProgress();
            if (dragProgressListener != null) {
                dragProgressListener.onDragEnd(progress);
            }
            isDragging = false;
            int videoProgress = (int) (progress * duration);
            setProgress(videoProgress, duration);
        }
        // Runs whether or not a drag was active, so a delayed end from an earlier fling cannot
        // fire later.
        handler.removeCallbacks(endDragRunnable);
    }

    private float getProgress() {
        if (scrollView != null) {
            int scrollX = scrollView.getScrollX();
            // For example, scrollX 100 with contentWidth 400 gives 0.25.
            return (float) (scrollX * 1.0 / contentWidth);
        } else {
            return 0;
        }
    }

    /**
     * Posted by fling() for the Scroller's duration so the drag end, and its final progress, is
     * reported after the fling settles.
     */
    private Runnable endDragRunnable = new Runnable() {
        @Override
        public void run() {
            endDrag();
        }
    };

    private TimeSpanView.OnScaleListener spanChangeListener = new TimeSpanView.OnScaleListener() {
        @Override
        public void onScale(int type, int leftPos, int spanWidth, int rightPos, int curRight) {
            // Type 1 moves the left mask's right edge to leftPos and type 2 moves the right mask's
            // left edge to rightPos. layout() is called directly so the masks follow the handle
            // without a layout pass; other types are ignored.
            switch (type) {
                case 1:
                    if (leftMask != null) {
                        leftMask.layout(leftMask.getLeft(), leftMask.getTop(), leftPos, leftMask.getBottom());
                        leftMask.invalidate();
                    }
                    break;
                case 2:
                    if (rightMask != null) {
                        rightMask.layout(rightPos, rightMask.getTop(), rightMask.getRight(), rightMask.getBottom());
                        rightMask.invalidate();
                    }
                    break;
            }
        }
    };

    private View.OnClickListener playClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The play state is held here and flipped on every click, then reported to the
            // listener.
            isPlaying = !isPlaying;
            if (playListener != null) {
                playListener.onPlayClick(v, isPlaying);
            }
        }
    };

    private void releaseVelocityTracker() {
        if (velocityTracker != null) {
            velocityTracker.clear();
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    private void fling() {
        // Velocity is measured in pixels per second.
        velocityTracker.computeCurrentVelocity(1000);
        flingStartX = scrollView.getScrollX();
        float velocityX = velocityTracker.getXVelocity();
        float velocityY = velocityTracker.getYVelocity();
        int minX;
        int maxX;
        // The fling may only continue in the direction of motion from the current position: finger
        // left allows scrollX from the start up to the layer width, finger right allows it down to
        // 0, and zero velocity pins it in place.
        if (velocityX < 0) {
            minX = flingStartX;
            maxX = contentLayer.getWidth();
        } else if (velocityX > 0) {
            minX = 0;
            maxX = flingStartX;
        } else {
            minX = flingStartX;
            maxX = flingStartX;
        }
        // Velocities are negated because finger movement left must increase scrollX. Vertical
        // bounds are 0..0, so the fling is horizontal only.
        scroller.fling(flingStartX, 0, (int) -velocityX, (int) -velocityY, minX, maxX,
                0, 0);
        // invalidate() triggers computeScroll, which steps the Scroller until it finishes.
        handler.postDelayed(endDragRunnable, scroller.getDuration());
        isFlinging = true;
        invalidate();
    }

    private void scrollContent(int offsetX, int offsetY) {
        scrollView.scrollBy(offsetX, offsetY);
        frameRecycler.scrollBy(offsetX, offsetY);
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        if (isFlinging) {
            // scrollContent is relative, so each frame applies only the change since the last
            // Scroller position to both the scroll view and the recycler.
            if (scroller.computeScrollOffset()) {
                int curX = scroller.getCurrX();
                int moveX = curX - flingStartX;
                scrollContent(moveX, 0);
                flingStartX = curX;
                invalidate();
            } else {
                isFlinging = false;
            }
        }
    }

    /**
     * Record of one mask: its caller id, its type (one of the TYPE constants) and its view.
     */
    public class MaskInfo {
        public static final int TYPE_1 = 1;
        public static final int TYPE_2 = 2;
        public static final int TYPE_3 = 3;
        public static final int TYPE_4 = 4;
        public int maskId;
        public int maskType;
        /**
         * Set at creation in layer coordinates; resetMaskToSpan and setMaskRange change the view's
         * layout params but not this point.
         */
        public Point maskPosition;
        public MaskView maskView;
    }

    /**
     * Supplies square thumbnails from either drawable resource ids or files. Whichever setter ran
     * last selects the source, and the other list is kept. The count is capped by the outer
     * frameCount.
     */
    private class FrameAdapter extends RecyclerView.Adapter {
        private Context context;
        private List<Integer> resIds;
        private List<File> files;
        private int thumbWidth = DensityUtil.dp2px(40.0F);
        private int thumbHeight = thumbWidth;
        private static final int SOURCE_RES = 1;
        private static final int SOURCE_FILE = 2;
        private int sourceType = SOURCE_RES;

        public FrameAdapter(Context context) {
            this.context = context;
            resIds = new ArrayList<>();
            files = new ArrayList<>();
        }

        public void setThumbSize(int w, int h) {
            this.thumbWidth = w;
            this.thumbHeight = h;
        }

        public void setResIds(List<Integer> resIds) {
            this.resIds.clear();
            this.resIds.addAll(resIds);
            sourceType = SOURCE_RES;
        }

        public void setFiles(List<File> files) {
            this.files.clear();
            this.files.addAll(files);
            sourceType = SOURCE_FILE;
        }

        public void addFile(File file) {
            this.files.add(file);
            sourceType = SOURCE_FILE;
        }

        public void appendFiles(List<File> files) {
            this.files.addAll(files);
            sourceType = SOURCE_FILE;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createThumbHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindThumb((FrameViewHolder) holder, position);
        }

        @Override
        public int getItemCount() {
            int count = 0;
            switch (sourceType) {
                case SOURCE_RES:
                    count = resIds != null ? resIds.size() : 0;
                    break;
                case SOURCE_FILE:
                    count = files != null ? files.size() : 0;
                    break;
            }
            // For example, 20 files with frameCount 15 report 15 items, so positions beyond 14 are
            // never bound.
            return count > frameCount ? frameCount : count;
        }

        public FrameViewHolder createThumbHolder(ViewGroup parent, int viewType) {
            ImageView thumb = new ImageView(context);
            // viewType is ignored; every holder is a single fixed-size, centre-cropped ImageView.
            thumb.setLayoutParams(new ViewGroup.LayoutParams(thumbWidth, thumbHeight));
            thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
            return new FrameViewHolder(thumb);
        }

        public void bindThumb(FrameViewHolder holder, int position) {
            switch (sourceType) {
                case SOURCE_RES:
                    holder.setResThumb(resIds.get(position));
                    break;
                case SOURCE_FILE:
                    holder.setFileThumb(files.get(position));
                    break;
            }
        }

        class FrameViewHolder extends RecyclerView.ViewHolder {
            private ImageView thumb;

            public FrameViewHolder(View itemView) {
                super(itemView);
                thumb = (ImageView) itemView;
            }

            public void setResThumb(int resId) {
                // The layout params are rewritten when the view's size differs from the current
                // thumb size, for example after setThumbSize or before the view's first layout.
                if (thumb.getWidth() != thumbWidth || thumb.getHeight() != thumbHeight) {
                    ViewGroup.LayoutParams layoutParams = thumb.getLayoutParams();
                    layoutParams.width = thumbWidth;
                    layoutParams.height = thumbHeight;
                    thumb.setLayoutParams(layoutParams);
                }
                ImageLoader.getInstance().loadResource(context, resId, thumb);
            }

            public void setFileThumb(File file) {
                if (thumb.getWidth() != thumbWidth || thumb.getHeight() != thumbHeight) {
                    ViewGroup.LayoutParams layoutParams = thumb.getLayoutParams();
                    layoutParams.width = thumbWidth;
                    layoutParams.height = thumbHeight;
                    thumb.setLayoutParams(layoutParams);
                }
                ImageLoader.getInstance().loadFile(context, file, thumb);
            }
        }
    }
}
