/*
 * A video-editing timeline that lays a horizontal strip of frame thumbnails under an overlay which
 * scrolls with it and carries a selection span, two dimming side masks and any number of coloured
 * masks kept by id. A play button with an mm:ss label and a centred pointer sit on top. Time maps
 * to pixels as time / duration * timelineWidth, shifted right by halfWidth so that time zero sits
 * under the pointer. setProgress scrolls both layers to the play position. Touch drags and flings
 * scroll them directly, mute setProgress while a drag lasts, and report the final fraction to
 * OnDragProgressListener. setFrameCount and a positive duration from setProgress must come before
 * the time-based mask and span methods, because timelineWidth and duration both start at zero.
 */
package com.alnolia.xijing.widget;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Scroller;
import android.widget.TextView;

import com.alnolia.common.image.ImageLoader;
import com.alnolia.common.util.DensityUtil;
import com.alnolia.common.util.Logger;
import com.alnolia.common.util.ScreenUtil;
import com.alnolia.common.widget.refresh.recyclerview.WrapperAdapter;
import com.alnolia.xijing.R;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class VideoEditProgressBar extends FrameLayout {
    private static final String TAG = "VideoEditProgressBar";

    /**
     * The UTC zone set in init keeps a millisecond count from being shifted by the local offset,
     * so 75000 formats as "01:15".
     */
    private DateFormat timeFormat = new SimpleDateFormat("mm:ss", Locale.getDefault());
    /**
     * Left padding of the timeline, in pixels, so that time zero lines up with the centred
     * pointer; measuring the view replaces the screen-based start value with half the view width.
     */
    private int halfWidth = ScreenUtil.getScreenWidth() / 2;
    /**
     * Trailing room equal to halfWidth, so the end of the timeline can scroll up to the centre
     * pointer.
     */
    private int endPadding = halfWidth;

    /**
     * Thumbnails are square at this size, and masks use it as their height.
     */
    private int defaultFrameWidth = DensityUtil.dp(40.0F);
    private int frameWidth = defaultFrameWidth;
    private int frameHeight = frameWidth;

    /**
     * Starting size of the selection span, three frames wide, before any range is set.
     */
    private int timeSpanWidth = frameWidth * 3;
    private int timeSpanHeight = DensityUtil.dp(44.0F);

    private RecyclerView frameList;
    private View headSpacer;
    private View tailSpacer;

    private ChildMotionHScrollView scrollView;
    private FrameLayout contentLayout;
    private View timelineSpacer;
    private View leftMask;
    private View rightMask;
    private TimeSpanView timeSpan;

    private int playButtonWidth = DensityUtil.dp(22.0F);
    private int playButtonHeight = playButtonWidth;
    private int timeLabelWidth = DensityUtil.dp(32.0F);
    private int timeLabelHeight = DensityUtil.dp(17.0F);

    private int playButtonBackground = R.drawable.video_edit_pb_play_btn_bg;
    private int playButtonImage = R.drawable.selector_video_edit_pb_btn;
    private int timeTextColor = 0xFFFFFFFF;
    private int timeTextSize = 12;
    private int playButtonPadding = DensityUtil.dp(12.0F);

    private LinearLayout playLayout;
    private ImageView playButton;
    private TextView timeLabel;

    private int timePointerWidth = DensityUtil.dp(2.0F);
    private int timePointerHeight = DensityUtil.dp(48.0F);
    private int timePointerCorner = DensityUtil.dp(1.0F);
    private int timePointerColor = 0xFFFFFFFF;

    private TimePointer timePointer;

    // 时间段两侧遮罩、边框和拖拽块颜色
    private int handleColor = 0x7F161823;
    /**
     * Three colour sets for border, centre and handle of the span, applied by showNormalState,
     * showDragState and showDisabledState in turn.
     */
    private int normalBorderColor = 0xFF20A0FF;
    private int normalCenterColor = 0x4C0092FE;
    private int normalHandleColor = 0xFFFFFFFF;

    private int dragBorderColor = 0xFFFBC993;
    private int dragCenterColor = 0x00000000;
    private int dragHandleColor = 0xFFFFFFFF;

    private int disabledBorderColor = 0xFF77E118;
    private int disabledCenterColor = 0x4C77E118;
    private int disabledHandleColor = 0xFFFFFFFF;

    // mask 颜色
    private int maskColor = 0x4C0092FE;
    /**
     * Starts equal to maskColor, so with these values first-type and second-type masks are drawn
     * in the same colour.
     */
    private int secondaryMaskColor = maskColor;
    private int selectedMaskColor = 0x7FFBC993;
    private int dimmedMaskColor = 0x4C77E118;
    private int selectedBorderColor = 0xFFFBC993;
    private int selectedBorderWidth = DensityUtil.dp(2.0F);

    /**
     * Nothing in this class changes it; the play click handler only turns playing on while it is
     * true.
     */
    private boolean playAllowed = true;
    private boolean playing = false;

    private OnPlayClickListener playClickListener;
    private OnDragProgressListener dragProgressListener;

    /**
     * Play position and total length in the units passed to setProgress; updateTimeLabel reads
     * position as milliseconds.
     */
    private int position;
    private int duration;
    /**
     * Caps how many thumbnails the adapter reports and, times frameWidth, gives timelineWidth.
     */
    private int frameCount;
    private ImageAdapter imageAdapter;
    private WrapperAdapter wrapperAdapter;
    /**
     * Pixel length of the timeline, frameWidth * frameCount; it is zero until setFrameCount runs.
     */
    private int timelineWidth;

    /**
     * Child count of contentLayout: the spacer, two side masks and the span, plus one per added
     * mask. addMask uses it to pick the insert index.
     */
    private int childCount = 4;
    private Map<Integer, MaskSpan> masks = new HashMap<>();

    //是否让遮罩跟随
    private boolean growingMaskEnabled;
    /**
     * Id of the mask that setProgress widens to follow the playhead; it only acts when greater
     * than zero.
     */
    private int growingMaskId;

    /**
     * Posts stopDragRunnable so that a drag ends once its fling has run out.
     */
    private Handler handler = new Handler();

    /**
     * Set on each ACTION_DOWN by onInterceptTouchEvent; false means the gesture began on the play
     * controls or a span handle and is left to them.
     */
    private boolean touchEnabled = true;
    private boolean canDrag = true;
    private boolean flinging;
    private VelocityTracker velocityTracker;
    private Scroller scroller;
    private float lastTouchX;
    private float lastTouchY;
    private float downTouchX;
    /**
     * Last x fed to the scroller during a fling; computeScroll scrolls by the change from it on
     * each frame.
     */
    private int scrollStartX;
    /**
     * True from the first real drag move until endDrag runs; while it is set, setProgress ignores
     * updates.
     */
    private boolean dragging;

    public VideoEditProgressBar(@NonNull Context context) {
        super(context);
        init(context);
    }

    public VideoEditProgressBar(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public VideoEditProgressBar(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public int getPosition() {
        return position;
    }

    public int getDuration() {
        return duration;
    }

    /**
     * With enabled set and an id above zero, each setProgress call stretches that mask's right
     * edge to the playhead.
     */
    public void setGrowingMask(boolean enabled, int id) {
        growingMaskEnabled = enabled;
        growingMaskId = id;
    }

    /**
     * True only if a mask with this id is in the map.
     */
    public boolean hasMask(int id) {
        return masks.get(id) != null;
    }

    /**
     * 显示与当前时间段一致宽度的mask
     *
     * @param id       mask的id
     * @param maskType mask 颜色类型
     */
    public void showMaskInSpan(int id, int maskType) {
        if (timeSpan != null) {
            // The span's left is a content-layout x, so halfWidth is taken off here because
            // addMask adds it back.
            addMask(id, maskType, timeSpan.getLeft() - halfWidth, timeSpan.getWidth());
        }
    }

    /**
     * 按时间添加mask
     *
     * @param id        所在的子编辑id
     * @param maskType  mask类型
     * @param usedX     起始时间
     * @param usedWidth 结束时间
     */
    public void addMaskByTime(int id, int maskType, int usedX, int usedWidth) {
        // Despite their names, the two values are a start time and an end time. The start is
        // clamped at zero and the end at duration, and the call does nothing if the start then
        // lies past the end. duration must be above zero.
        if (usedX < 0) {
            usedX = 0;
        }
        if (usedWidth > duration) {
            usedWidth = duration;
        }
        if (usedX > usedWidth) {
            return;
        }
        // Example: duration 10000, timelineWidth 400, start 2500 and end 5000 give x = 100 and w =
        // 200 - 100 = 100 pixels.
        int x = (int) (usedX * 1.0 / duration * timelineWidth);
        int w = (int) (usedWidth * 1.0 / duration * timelineWidth) - x;
        addMask(id, maskType, x, w);
    }

    /**
     * 添加一个mask
     *
     * @param id       final，用于更新mask
     * @param maskType final，mask样式
     * @param x        mask位置，x坐标
     * @param width    mask宽度
     */
    public void addMask(int id, int maskType, int x, int width) {
        // x is an offset within the timeline, so halfWidth moves it into content coordinates. y
        // centres a frame-high mask in contentLayout, so it needs that layout's measured height.
        Point location = new Point(halfWidth + x, (contentLayout.getHeight() - defaultFrameWidth) / 2);
        MaskView maskView = new MaskView(getContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, defaultFrameWidth);
        params.leftMargin = location.x;
        params.topMargin = location.y;
        maskView.setLayoutParams(params);
        // The type picks the show type and colours; a type outside one to four keeps MaskView's
        // own defaults.
        switch (maskType) {
            case MaskSpan.TYPE_FIRST:
                maskView.setShowType(2);
                maskView.setShowBorder(false);
                maskView.setMaskColor(maskColor);
                break;
            case MaskSpan.TYPE_SECOND:
                maskView.setShowType(2);
                maskView.setShowBorder(false);
                maskView.setMaskColor(secondaryMaskColor);
                break;
            case MaskSpan.TYPE_THIRD:
                maskView.setShowType(1);
                maskView.setShowBorder(false);
                maskView.setMaskColor(selectedMaskColor);
                maskView.setBorderColor(selectedBorderColor);
                maskView.setBorderWidth(selectedBorderWidth);
                break;
            case MaskSpan.TYPE_FOURTH:
                maskView.setShowType(1);
                maskView.setShowBorder(false);
                maskView.setMaskColor(dimmedMaskColor);
                break;
        }
        MaskSpan maskSpan = new MaskSpan();
        maskSpan.id = id;
        maskSpan.type = maskType;
        maskSpan.location = location;
        maskSpan.view = maskView;
        masks.put(id, maskSpan);
        // With the four fixed children, the first mask goes in at index 1 and the next at index 2.
        // Masks stay after the spacer and earlier masks but before leftMask, rightMask and
        // timeSpan, which draw over them.
        contentLayout.addView(maskView, childCount - 3);
        // The used width starts as the whole mask width.
        maskView.setUsedWidth(width);
        childCount++;
        invalidate();
    }

    public void removeMask(int id) {
        MaskSpan maskSpan = masks.get(id);
        if (maskSpan != null) {
            if (maskSpan.view != null) {
                contentLayout.removeView(maskSpan.view);
                // Lowered only when a view is really removed, which keeps the insert index in
                // addMask in step with the layout.
                childCount--;
                masks.remove(id);
                Logger.debug(TAG, "childCount = "
                        + contentLayout.getChildCount() + "removeID = " + id);
            }
        }
    }

    public void setMaskUsedX(int id, int usedX) {
        MaskSpan maskSpan = masks.get(id);
        if (maskSpan != null) {
            if (maskSpan.view != null) {
                maskSpan.view.setUsedX(usedX);
            }
        }
    }

    public void setMaskUsedWidth(int id, int usedWidth) {
        MaskSpan maskSpan = masks.get(id);
        if (maskSpan != null) {
            if (maskSpan.view != null) {
                maskSpan.view.setUsedWidth(usedWidth);
                Logger.debug(TAG, "setMaskUsedWidth , id = " + id);
            }
        }
    }

    public void resetMask(int id) {
        MaskSpan maskSpan = masks.get(id);
        if (maskSpan != null) {
            if (maskSpan.view != null) {
                maskSpan.view.resetUsedWidth();
            }
        }
    }

    public void setMaskFullWidth(int id) {
        MaskSpan maskSpan = masks.get(id);
        if (maskSpan != null) {
            if (maskSpan.view != null) {
                // Makes the used part of the mask as wide as the selection span's current laid-out
                // width.
                maskSpan.view.setUsedWidth(timeSpan.getWidth());
            }
        }
    }

    public void setMaskWidth(int id, int width) {
        MaskSpan maskSpan = masks.get(id);
        if (maskSpan != null) {
            if (maskSpan.view != null) {
                maskSpan.view.setUsedWidth(width);
            }
        }
    }

    public void resetMaskWidth(int id) {
        MaskSpan maskSpan = masks.get(id);
        if (maskSpan != null) {
            if (maskSpan.view != null) {
                maskSpan.view.setUsedWidth(timeSpan.getWidth());
            }
        }
    }

    public void setMaskShowType(int id, int showType) {
        MaskSpan maskSpan = masks.get(id);
        if (maskSpan != null) {
            if (maskSpan.view != null) {
                maskSpan.view.setShowType(showType);
            }
        }
    }

    /**
     * Returns {id, type, startTime, endTime}, or null for an unknown id. Times come back from the
     * view's laid-out left and its used width, so a range set through layout params shows up only
     * after the next layout pass.
     */
    public int[] getMaskSpan(int id) {
        MaskSpan maskSpan = masks.get(id);
        if (maskSpan != null) {
            if (maskSpan.view != null) {
                int[] maskSpanInfo = new int[4];
                maskSpanInfo[0] = maskSpan.id;
                maskSpanInfo[1] = maskSpan.type;
                // Example: left = halfWidth + 100, used width 100, timelineWidth 400 and duration
                // 10000 give start 2500 and end 5000.
                maskSpanInfo[2] = (int) ((maskSpan.view.getLeft() - halfWidth) * 1.0
                        / timelineWidth * duration);
                maskSpanInfo[3] = (int) ((maskSpan.view.getLeft()
                        + maskSpan.view.getUsedWidth() - halfWidth)
                        * 1.0 / timelineWidth * duration);
                return maskSpanInfo;
            }
        }
        return null;
    }

    public void showAllMasks() {
        for (MaskSpan maskSpan : masks.values()) {
            if (maskSpan != null) {
                if (maskSpan.view != null) {
                    // Besides making each mask visible, this also sets show type 2 on it.
                    maskSpan.view.setShowType(2);
                    maskSpan.view.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    public void hideAllMasks() {
        for (MaskSpan maskSpan : masks.values()) {
            if (maskSpan != null) {
                if (maskSpan.view != null) {
                    maskSpan.view.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * 显示指定类型中除当前id以外的mask，其余mask隐藏
     *
     * @param sameMaskType 要显示的mask类型
     * @param currentId    当前本次编辑id
     */
    public void updateMaskVisibility(int sameMaskType, int currentId) {
        // Visible only for masks of the given type with another id, and gone for all the rest.
        // Every mask in the map must have a view, since this loop does not check for null.
        if (masks != null) {
            for (MaskSpan maskSpan : masks.values()) {
                if (maskSpan.type == sameMaskType && maskSpan.id != currentId) {
                    maskSpan.view.setVisibility(View.VISIBLE);
                } else {
                    maskSpan.view.setVisibility(View.GONE);
                }
            }
        }
    }

    public void showMask(int id) {
        MaskSpan maskSpan = masks.get(id);
        if (maskSpan != null) {
            if (maskSpan.view != null) {
                maskSpan.view.setVisibility(View.VISIBLE);
            }
        }
    }

    public void hideMask(int id) {
        MaskSpan maskSpan = masks.get(id);
        if (maskSpan != null) {
            if (maskSpan.view != null) {
                maskSpan.view.setVisibility(View.GONE);
            }
        }
    }

    public void setMaskRange(int id, int startTime, int endTime) {
        MaskSpan maskSpan = masks.get(id);
        if (maskSpan != null) {
            // Same mapping as timeToPixel, but without its guard for a duration of zero. It
            // changes only the layout params and leaves the used width as it was.
            final int left = (int) (startTime * 1.0 / duration * timelineWidth + halfWidth);
            final int right = (int) (endTime * 1.0 / duration * timelineWidth + halfWidth);
            final int width = right - left;
            FrameLayout.LayoutParams params = (LayoutParams) maskSpan.view.getLayoutParams();
            params.leftMargin = left;
            params.width = width;
            maskSpan.view.setLayoutParams(params);
        }
    }

    public void fitMaskToSpan(int id) {
        if (masks == null || timeSpan == null) {
            return;
        }
        MaskSpan maskSpan = masks.get(id);
        if (maskSpan != null) {
            // Copies the span's last laid-out bounds into the mask and makes all of the new width
            // used.
            final int left = timeSpan.getLeft();
            final int right = timeSpan.getRight();
            final int width = right - left;
            FrameLayout.LayoutParams params = (LayoutParams) maskSpan.view.getLayoutParams();
            params.leftMargin = left;
            params.width = width;
            maskSpan.view.setLayoutParams(params);
            maskSpan.view.setUsedWidth(width);
        }
    }

    /**
     * 按时间设置mask的位置和宽度
     *
     * @param id          mask的id
     * @param startTime   片段起始时间
     * @param endTime     片段结束时间
     */
    public void setMaskPixelRange(int id, int startTime, int endTime) {
        if (masks != null) {
            MaskSpan maskSpan = masks.get(id);
            if (maskSpan != null) {
                // When duration is zero or less, timeToPixel returns 0 for both ends, so the mask
                // collapses to width 0 at the left edge.
                final int left = timeToPixel(startTime);
                final int right = timeToPixel(endTime);
                final int width = right - left;
                FrameLayout.LayoutParams params = (LayoutParams) maskSpan.view.getLayoutParams();
                params.leftMargin = left;
                params.width = width;
                maskSpan.view.setLayoutParams(params);
                maskSpan.view.setUsedWidth(width);
            }
        }
    }

    /**
     * 用时间换算为pixel，并考虑左边距halfWidth
     */
    private int timeToPixel(int time) {
        // Example: time 5000, duration 10000, timelineWidth 400 and halfWidth 540 give 200 + 540 =
        // 740.
        return duration <= 0 ? 0 : (int) (1.0 * time / duration * timelineWidth + halfWidth);
    }

    /**
     * 用时间换算为pixel，不考虑左边距halfWidth
     */
    public int timeToWidth(int time) {
        return duration <= 0 ? 0 : (int) (1.0 * time / duration * timelineWidth);
    }

    public void setOnPlayClickListener(OnPlayClickListener listener) {
        this.playClickListener = listener;
    }

    public void setOnDragProgressListener(OnDragProgressListener listener) {
        this.dragProgressListener = listener;
    }

    public void setTimeSpanColors(int borderColor, int centerColor, int handleColor) {
        // Before init creates the span, the colours are dropped.
        if (timeSpan != null) {
            timeSpan.setBorderColor(borderColor);
            timeSpan.setCenterColor(centerColor);
            timeSpan.setHandleColor(handleColor);
        }
    }

    public void showNormalState() {
        if (timeSpan != null) {
            timeSpan.setVisibility(View.VISIBLE);
        }
        // Only the normal state shows the side masks; the drag and disabled states hide them but
        // keep the span shown.
        if (leftMask != null) {
            leftMask.setVisibility(View.VISIBLE);
        }
        if (rightMask != null) {
            rightMask.setVisibility(View.VISIBLE);
        }
        setTimeSpanColors(normalBorderColor, normalCenterColor, normalHandleColor);
    }

    public void showDragState() {
        if (timeSpan != null) {
            timeSpan.setVisibility(View.VISIBLE);
        }
        if (leftMask != null) {
            leftMask.setVisibility(View.INVISIBLE);
        }
        if (rightMask != null) {
            rightMask.setVisibility(View.INVISIBLE);
        }
        setTimeSpanColors(dragBorderColor, dragCenterColor, dragHandleColor);
    }

    public void showDisabledState() {
        if (timeSpan != null) {
            timeSpan.setVisibility(View.VISIBLE);
        }
        if (leftMask != null) {
            leftMask.setVisibility(View.INVISIBLE);
        }
        if (rightMask != null) {
            rightMask.setVisibility(View.INVISIBLE);
        }
        setTimeSpanColors(disabledBorderColor, disabledCenterColor, disabledHandleColor);
    }

    public void hideTimeSpan() {
        if (timeSpan != null) {
            timeSpan.setVisibility(View.INVISIBLE);
        }
        if (leftMask != null) {
            leftMask.setVisibility(View.INVISIBLE);
        }
        if (rightMask != null) {
            rightMask.setVisibility(View.INVISIBLE);
        }
        // Besides hiding, this resets the span to cover the whole timeline.
        resetTimeSpan();
    }

    public void setProgress(int position, int duration) {
        if (dragging) {
            // 拖动的时候不处理progress
            return;
        }
        // The values are stored before they are checked, so an out-of-range pair is still kept for
        // getPosition and getDuration even though the view does not move.
        this.position = position;
        this.duration = duration;
        if (this.position < 0 || this.duration <= 0 || this.position > this.duration) {
            return;
        }
        updateTimeLabel();
        // Scrolling by the difference moves both layers the same amount. Example: position 5000 of
        // 10000 on a 400 px timeline gives posX 200; with scrollX 150, both layers move by 50.
        int posX = (int) (1.0 * this.position / this.duration * timelineWidth);
        int diff = posX - scrollView.getScrollX();
        scrollContent(diff, 0);

        //遮罩跟随
        if (growingMaskEnabled) {
            if (growingMaskId > 0) {
                MaskSpan maskSpan = masks.get(growingMaskId);
                if (maskSpan != null) {
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)
                            maskSpan.view.getLayoutParams();
                    // posX + halfWidth is the playhead's x in content coordinates. The mask is
                    // resized only while the playhead is right of the mask's laid-out left edge.
                    int maxWidth = posX + halfWidth;
                    if (maxWidth > maskSpan.view.getLeft()) {
                        params.width = (maxWidth - maskSpan.view.getLeft());
                        maskSpan.view.setLayoutParams(params);
                    }
                }
            }
        }
    }

    public void setFrameResData(List<Integer> imageIds) {
        if (imageAdapter == null || wrapperAdapter == null) {
            return;
        }
        // This switches the adapter to resource mode, so the file list stops being shown.
        imageAdapter.setResources(imageIds);
        wrapperAdapter.notifyDataSetChanged();
    }

    public void setFrameFileData(List<File> imageFiles) {
        if (imageAdapter == null || wrapperAdapter == null) {
            return;
        }
        imageAdapter.setFiles(imageFiles);
        wrapperAdapter.notifyDataSetChanged();
    }

    public void addFrame(File img) {
        if (imageAdapter == null || wrapperAdapter == null) {
            return;
        }
        // Counts are capped at frameCount, so once the cap is reached the count stays the same
        // after adding and no change is notified.
        int oldCount = imageAdapter.getItemCount();
        imageAdapter.addFile(img);

        int count = imageAdapter.getItemCount();
        if (count < 15) {
            // 少于15张时，整体刷新
            wrapperAdapter.notifyDataSetChanged();
        } else if (count > oldCount) {
            // 否则按最后一项插入数据（头部视图占据位置0）
            wrapperAdapter.notifyItemInserted(count);
        }
    }

    public void addFrames(List<File> files) {
        if (imageAdapter == null || wrapperAdapter == null) {
            return;
        }
        int oldCount = imageAdapter.getItemCount();
        imageAdapter.appendFiles(files);
        // The range starts after the header view and the items shown before, and covers only the
        // items the frameCount cap lets through.
        int count = imageAdapter.getItemCount() - oldCount;
        // count is zero when the cap was already reached before the call.
        wrapperAdapter.notifyItemRangeInserted(oldCount + 1, count);
    }

    public void enablePlayControls() {
        if (playLayout != null) {
            playLayout.setEnabled(true);
        }
        if (playButton != null) {
            playButton.setEnabled(true);
        }
    }


    /**
     * Disabling also clears the selected state of the button, unlike enablePlayControls, which
     * leaves selection alone.
     */
    public void disablePlayControls() {
        if (playLayout != null) {
            playLayout.setEnabled(false);
        }
        if (playButton != null) {
            playButton.setSelected(false);
            playButton.setEnabled(false);
        }
    }

    public void enablePlayLayout() {
        if (playLayout != null) {
            playLayout.setEnabled(true);
        }
    }

    public void disablePlayLayout() {
        if (playLayout != null) {
            playLayout.setEnabled(false);
        }
    }

    /**
     * Keeps the playing flag in step with the button, so the next click toggles from the state
     * shown.
     */
    public void setPlayBtnState(boolean select) {
        if (playButton != null) {
            playButton.setSelected(select);
        }
        playing = select;
    }

    public void setFrameCount(int frameCount) {
        this.frameCount = frameCount;
        // A new count also limits how many thumbnails the adapter reports from then on.
        updateTimelineLayout();
    }

    private void updateTimelineLayout() {
        // Acts only once init has built the spacer. The spacer's width sets the scrollable width
        // of contentLayout: with frameWidth 120, ten frames and halfWidth 540, it is 1200 + 540 +
        // 540 = 2280.
        if (timelineSpacer != null) {
            ViewGroup.LayoutParams params = timelineSpacer.getLayoutParams();
            timelineWidth = frameWidth * frameCount;
            params.width = timelineWidth + halfWidth + endPadding;
            timelineSpacer.setLayoutParams(params);
            timeSpan.setRange(halfWidth, timelineWidth + halfWidth);

            if (leftMask != null) {
                ViewGroup.LayoutParams leftMaskParams = leftMask.getLayoutParams();
                // The side masks take their widths from the span's laid-out bounds: the left one
                // from the span's left edge, the right one from its right edge to the end of the
                // spacer.
                leftMaskParams.width = timeSpan.getLeft();
                leftMask.setLayoutParams(leftMaskParams);
                leftMask.invalidate();
            }
            if (rightMask != null) {
                ViewGroup.LayoutParams rightMaskParams = rightMask.getLayoutParams();
                rightMaskParams.width = params.width - timeSpan.getRight();
                rightMask.setLayoutParams(rightMaskParams);
                rightMask.invalidate();
            }
        }
    }

    public void resetTimeSpan() {
        // Covers the whole timeline, from halfWidth to halfWidth + timelineWidth.
        setTimeSpanBounds(halfWidth, timelineWidth + halfWidth);
    }

    public void setTimeSpanBounds(int left, int right) {
        if (timeSpan != null) {
            timeSpan.setRange(left, right);
        }
    }

    /**
     * 根据时间段设置时间span的位置
     *
     * @param timeStart 时间段起始时间
     * @param timeEnd   时间段结束时间
     */
    public void setTimeSpanTimeRange(int timeStart, int timeEnd) {
        if (timeSpan != null) {
            // Example: 2500 to 5000 of 10000 on a 400 px timeline with halfWidth 540 gives the
            // range 640 to 740.
            final int left = (int) (timeStart * 1.0 / duration * timelineWidth) + halfWidth;
            final int right = (int) (timeEnd * 1.0 / duration * timelineWidth) + halfWidth;
            timeSpan.setRange(left, right);
        }
    }

    private void init(Context context) {
        // frame list
        frameList = new RecyclerView(context);
        // The child order sets the drawing order: thumbnail strip at the bottom, the overlay
        // scroll view above it, then the play controls, and the pointer on top.
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, defaultFrameWidth);
        layoutParams.gravity = Gravity.CENTER_VERTICAL;
        frameList.setLayoutParams(layoutParams);
        frameList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        addView(frameList);

        headSpacer = new View(context);
        // The header and footer spacers pad the thumbnail strip by the same amounts as the
        // overlay, so each frame stays under its part of the timeline.
        ViewGroup.LayoutParams headSpacerParams = new ViewGroup.LayoutParams(halfWidth, 1);
        headSpacer.setLayoutParams(headSpacerParams);

        tailSpacer = new View(context);
        ViewGroup.LayoutParams tailSpacerParams = new ViewGroup.LayoutParams(endPadding, 1);
        tailSpacer.setLayoutParams(tailSpacerParams);

        imageAdapter = new ImageAdapter(context);
        imageAdapter.setItemSize(frameWidth, frameHeight);

        wrapperAdapter = new WrapperAdapter(imageAdapter);
        wrapperAdapter.addHeaderView(headSpacer);
        wrapperAdapter.addFooterView(tailSpacer);

        frameList.setAdapter(wrapperAdapter);

        // scroll view contains timeSpan
        scrollView = new ChildMotionHScrollView(context);
        layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        scrollView.setLayoutParams(layoutParams);

        contentLayout = new FrameLayout(context);
        layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        contentLayout.setLayoutParams(layoutParams);

        timeSpan = new TimeSpanView(context);
        // The span starts one halfWidth in, at time zero.
        layoutParams = new LayoutParams(timeSpanWidth, timeSpanHeight);
        layoutParams.gravity = Gravity.CENTER_VERTICAL;
        layoutParams.leftMargin = halfWidth;
        timeSpan.setLayoutParams(layoutParams);
        // The listener resizes the side masks live while the span's edges are dragged.
        timeSpan.setOnScaleListener(timeSpanListener);

        // 左侧遮罩
        leftMask = new View(context);
        leftMask.setBackgroundColor(handleColor);
        // Zero width until updateTimelineLayout sizes it from the span's bounds.
        layoutParams = new LayoutParams(0, defaultFrameWidth);
        layoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
        leftMask.setLayoutParams(layoutParams);

        // 右侧遮罩
        rightMask = new View(context);
        rightMask.setBackgroundColor(handleColor);
        layoutParams = new LayoutParams(0, defaultFrameWidth);
        layoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
        rightMask.setLayoutParams(layoutParams);

        timelineSpacer = new View(context);
        layoutParams = new LayoutParams(0, 0);
        timelineSpacer.setLayoutParams(layoutParams);

        // This order gives the four fixed children that childCount starts from; addMask's insert
        // index depends on it.
        contentLayout.addView(timelineSpacer);
        contentLayout.addView(leftMask);
        contentLayout.addView(rightMask);
        contentLayout.addView(timeSpan);
        scrollView.addView(contentLayout);
        scrollView.registerChild(timeSpan);
        scrollView.setHorizontalScrollBarEnabled(false);
        addView(scrollView);

        // play control
        playLayout = new LinearLayout(context);
        layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER_VERTICAL;
        playLayout.setLayoutParams(layoutParams);
        playLayout.setPadding(playButtonPadding, 0, 0, 0);
        playLayout.setOrientation(LinearLayout.VERTICAL);
        playLayout.setBackgroundResource(playButtonBackground);
        playLayout.setOnClickListener(playClickHandler);

        playButton = new ImageView(context);
        LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(playButtonWidth,
                playButtonHeight);
        linearParams.gravity = Gravity.CENTER_HORIZONTAL;
        playButton.setLayoutParams(linearParams);
        playButton.setScaleType(ImageView.ScaleType.FIT_XY);
        playButton.setImageResource(playButtonImage);

        timeLabel = new TextView(context);
        linearParams = new LinearLayout.LayoutParams(timeLabelWidth, timeLabelHeight);
        linearParams.gravity = Gravity.CENTER_HORIZONTAL;
        timeLabel.setLayoutParams(linearParams);
        timeLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, timeTextSize);
        timeLabel.setTextColor(timeTextColor);
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Shows 00:00 at first, since position starts at zero.
        updateTimeLabel();

        playLayout.addView(playButton);
        playLayout.addView(timeLabel);

        addView(playLayout);

        // time pointer
        timePointer = new TimePointer(context);
        layoutParams = new LayoutParams(timePointerWidth, timePointerHeight);
        layoutParams.gravity = Gravity.CENTER;
        timePointer.setLayoutParams(layoutParams);
        timePointer.setCorner(timePointerCorner);
        timePointer.setColor(timePointerColor);
        addView(timePointer);

        scroller = new Scroller(context);

        // The span starts hidden and reset to the full range, which is empty until setFrameCount
        // runs.
        hideTimeSpan();
    }

    private void updateTimeLabel() {
        if (timeLabel != null) {
            // Date takes the position as milliseconds since the epoch, and the pattern keeps only
            // the minutes and seconds of that instant in UTC.
            timeLabel.setText(timeFormat.format(new Date(position)));
        }
    }

    /**
     * 获取当前时间轴选择起始和结束时间点
     */
    public int[] getCurTimeSpan() {
        if (timeSpan != null) {
            // Example: left 640 and right 740, with halfWidth 540, timelineWidth 400 and duration
            // 10000, give {2500, 5000}. Values come from the last layout pass.
            final int left = timeSpan.getLeft();
            final int right = timeSpan.getRight();
            int timeStart = (int) ((left - halfWidth) * 1.0 / timelineWidth * duration);
            int timeEnd = (int) ((right - halfWidth) * 1.0 / timelineWidth * duration);
            return new int[]{timeStart, timeEnd};
        }
        return null;
    }

    /**
     * 按视频时间设置时间轴起始长度，并更新好布局参数
     */
    public void setTimeSpanByTime(int startTime, int endTime) {
        // Unlike setTimeSpanTimeRange, this writes the width and left margin straight into the
        // span's layout params.
        final int left = (int) (startTime * 1.0 / duration * timelineWidth);
        final int spanWidth = (int) ((endTime - startTime) * 1.0 / duration * timelineWidth);
        LayoutParams params = (LayoutParams) timeSpan.getLayoutParams();
        params.width = spanWidth;
        params.leftMargin = left + halfWidth;
        timeSpan.setLayoutParams(params);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // getWidth still holds the size from the last layout, so the first measure pass sets
        // halfWidth to zero; onSizeChanged then sets the real value.
        final int w = getWidth();
        final int h = getHeight();
        updateHalfWidth(w, h);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateHalfWidth(w, h);
    }

    private void updateHalfWidth(int w, int h) {
        halfWidth = w / 2;
        endPadding = halfWidth;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning true takes a gesture away from the children, so this view's onTouchEvent
        // scrolls both layers. A down on the play controls or on a span handle returns false and
        // lets that child handle it.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchEnabled = !isTouchOnPlay(ev);
                if (touchEnabled) {
                    // 不拦截按在手柄上的事件
                    touchEnabled = timeSpan != null && !timeSpan.isTouchingHandle(ev);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                touchEnabled = true;
                break;
            default:
                break;
        }
        return touchEnabled;
    }

    private boolean isTouchOnPlay(MotionEvent ev) {
        // Raw screen coordinates are compared with the layout's screen location, and the edges
        // themselves are outside.
        if (playLayout != null) {
            float x = ev.getRawX();
            float y = ev.getRawY();
            final int[] pos = new int[2];
            playLayout.getLocationOnScreen(pos);
            final int left = pos[0];
            final int top = pos[1];
            final int right = left + playLayout.getWidth();
            final int bottom = top + playLayout.getHeight();
            return x > left && x < right && y > top && y < bottom;
        }
        return false;
    }

    /**
     * 设置是否能拖到进度条
     */
    public void setCanDrag(boolean canDrag) {
        // When false, onTouchEvent defers to FrameLayout, so nothing scrolls.
        this.canDrag = canDrag;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled || !canDrag) {
            return super.onTouchEvent(event);
        }

        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A new touch stops any fling and ends a drag still open, which reports its
                // fraction, before a fresh velocity tracker starts.
                if (!scroller.isFinished()) {
                    scroller.forceFinished(true);
                }
                flinging = false;
                endDrag();
                recycleVelocity();
                velocityTracker = VelocityTracker.obtain();
                downTouchX = x;
                velocityTracker.addMovement(event);
                break;
            case MotionEvent.ACTION_MOVE:
                if (velocityTracker != null) {
                    velocityTracker.addMovement(event);
                }
                // lastTouchX is set at the end of every event, including the down, so dx is the
                // move since the last event; scrolling by -dx makes the content follow the finger.
                float dx = x - lastTouchX;
                scrollContent((int) -dx, 0);
                // Scrolling follows the finger at once. The drag, which mutes setProgress, only
                // starts after a move of more than 10 px from the down point in a direction that
                // still has room.
                if (!dragging && Math.abs(x - downTouchX) > 10.0F && canScroll((int) dx)) {
                    beginDrag();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (velocityTracker != null) {
                    velocityTracker.addMovement(event);
                    startFling();
                }
                recycleVelocity();
                break;
            case MotionEvent.ACTION_CANCEL:
                recycleVelocity();
                endDrag();
                break;
        }
        lastTouchX = x;
        lastTouchY = y;
        return true;
    }

    private boolean canScroll(int dx) {
        if (scrollView != null) {
            int sx = scrollView.getScrollX();
            // A finger moving left, dx < 0, moves toward the end, which is allowed while scrollX
            // is below timelineWidth; moving right needs scrollX above zero.
            return dx < 0 && sx < timelineWidth || dx > 0 && sx > 0;
        }
        return false;
    }

    private void beginDrag() {
        // Guarded so that onDragStart fires once per drag.
        if (!dragging) {
            dragging = true;
            if (dragProgressListener != null) {
                dragProgressListener.onDragStart();
            }
        }
    }

    private void endDrag() {
        if (dragging) {
            // The fraction is read before dragging is cleared, and dragging is cleared before
            // setProgress, because setProgress ignores calls while a drag is on.
            float fraction = getProgressFraction();
            position = (int) (duration * fraction);
            if (dragProgressListener != null) {
                dragProgressListener.onDragProgress(fraction);
            }
            dragging = false;

            // reset the progress value.
            int oldProgress = (int) (fraction * duration);
            setProgress(oldProgress, duration);
        }
        // Runs even with no drag open, so a stale timer from an earlier fling cannot end a later
        // drag.
        handler.removeCallbacks(stopDragRunnable);
    }

    private float getProgressFraction() {
        // Example: scrollX 200 on a 400 px timeline gives 0.5.
        return scrollView != null ? (float) (scrollView.getScrollX() * 1.0 / timelineWidth) : 0f;
    }

    private void recycleVelocity() {
        if (velocityTracker != null) {
            velocityTracker.clear();
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    private void startFling() {
        // Velocity in pixels per second. Its sign is reversed below because scroll offsets grow
        // when the finger moves left.
        velocityTracker.computeCurrentVelocity(1000);
        scrollStartX = scrollView.getScrollX();
        float vx = velocityTracker.getXVelocity();
        float vy = velocityTracker.getYVelocity();
        int lower;
        int upper;
        // A leftward fling may only scroll forward, from the current offset up to the content
        // width; a rightward one only back toward 0; with no velocity both bounds are 0.
        if (vx < 0) {
            lower = scrollStartX;
            upper = contentLayout.getWidth();
        } else if (vx > 0) {
            lower = 0;
            upper = scrollStartX;
        } else {
            lower = 0;
            upper = 0;
        }
        scroller.fling(scrollStartX, 0, (int) -vx, (int) -vy, lower, upper, 0, 0);
        // endDrag runs when the fling's time is up, so the listener hears the final fraction once
        // the content stops.
        handler.postDelayed(stopDragRunnable, scroller.getDuration());
        flinging = true;
        invalidate();
    }

    private void scrollContent(int dx, int dy) {
        // Both layers always get the same delta, which keeps thumbnails and overlay lined up.
        scrollView.scrollBy(dx, dy);
        frameList.scrollBy(dx, dy);
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        if (flinging) {
            // Each frame applies the scroller's move since the last frame to both layers, and
            // invalidate asks for another frame until the scroller finishes.
            if (scroller.computeScrollOffset()) {
                int currX = scroller.getCurrX();
                int dx = currX - scrollStartX;
                scrollView.scrollBy(dx, 0);
                frameList.scrollBy(dx, 0);
                scrollStartX = currX;
                invalidate();
            } else {
                flinging = false;
            }
        }
    }

    private Runnable stopDragRunnable = new Runnable() {
        @Override
        public void run() {
            endDrag();
        }
    };

    private TimeSpanView.OnScaleListener timeSpanListener = new TimeSpanView.OnScaleListener() {
        @Override
        public void onScale(int type, int left, int middle, int right, int scrollWidth) {
            // Type 1 moves the left mask's right edge to the span's left; type 2 moves the right
            // mask's left edge to the span's right. These calls set bounds directly, so a later
            // layout pass sizes the masks from their layout params again.
            switch (type) {
                case 1:
                    if (leftMask != null) {
                        leftMask.layout(leftMask.getLeft(), leftMask.getTop(), left, leftMask.getBottom());
                        leftMask.invalidate();
                    }
                    break;
                case 2:
                    if (rightMask != null) {
                        rightMask.layout(right, rightMask.getTop(), rightMask.getRight(), rightMask.getBottom());
                        rightMask.invalidate();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Record of one added mask. location holds the margins used when it was added, and later range
     * calls do not update it.
     */
    public class MaskSpan {
        public static final int TYPE_FIRST = 1;
        public static final int TYPE_SECOND = 2;
        public static final int TYPE_THIRD = 3;
        public static final int TYPE_FOURTH = 4;
        public int id;
        public int type;
        public Point location;
        public MaskView view;
    }

    private View.OnClickListener playClickHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (playButton != null) {
                // A click while playing always stops; otherwise it starts only when playAllowed is
                // true. The listener gets the resulting state.
                if (playing) {
                    playButton.setSelected(false);
                    playing = false;
                } else {
                    playButton.setSelected(playAllowed);
                    playing = playAllowed;
                }
                if (playClickListener != null) {
                    playClickListener.onPlayClick(v, playing);
                }
            }
        }
    };

    public interface OnPlayClickListener {
        void onPlayClick(View view, boolean playing);
    }

    public interface OnDragProgressListener {
        void onDragStart();

        void onDragProgress(float fraction);
    }

    /**
     * Serves frames either from resource ids or from files; the last set or add call picks the
     * mode, and the other list is kept but not shown.
     */
    private class ImageAdapter extends RecyclerView.Adapter {

        private static final int MODE_RESOURCE = 1;
        private static final int MODE_FILE = 2;

        private Context context;
        private List<Integer> resIds;
        private List<File> fileList;

        private int itemWidth = DensityUtil.dp(40.0F);
        private int itemHeight = itemWidth;

        private int dataMode = MODE_RESOURCE;

        public ImageAdapter(Context context) {
            this.context = context;
            resIds = new ArrayList<>();
            fileList = new ArrayList<>();
        }

        public void setItemSize(int width, int height) {
            itemWidth = width;
            itemHeight = height;
        }

        public void setResources(List<Integer> resources) {
            resIds.clear();
            resIds.addAll(resources);
            dataMode = MODE_RESOURCE;
        }

        public void setFiles(List<File> files) {
            fileList.clear();
            fileList.addAll(files);
            dataMode = MODE_FILE;
        }

        public void addFile(File file) {
            fileList.add(file);
            dataMode = MODE_FILE;
        }

        public void appendFiles(List<File> files) {
            fileList.addAll(files);
            dataMode = MODE_FILE;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindFrame((FrameViewHolder) holder, position);
        }

        public FrameViewHolder createItemHolder(ViewGroup parent, int viewType) {
            ImageView imageView = new ImageView(context);
            imageView.setLayoutParams(new ViewGroup.LayoutParams(itemWidth, itemHeight));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            return new FrameViewHolder(imageView);
        }

        public void bindFrame(FrameViewHolder holder, int position) {
            switch (dataMode) {
                case MODE_FILE:
                    holder.loadFile(fileList.get(position));
                    break;
                case MODE_RESOURCE:
                    holder.loadResource(resIds.get(position));
                    break;
            }
        }

        @Override
        public int getItemCount() {
            int count = 0;
            switch (dataMode) {
                case MODE_FILE:
                    if (fileList != null) {
                        count = fileList.size();
                    }
                    break;
                case MODE_RESOURCE:
                    if (resIds != null) {
                        count = resIds.size();
                    }
                    break;
            }
            // frameCount belongs to the outer view, so no thumbnails show until setFrameCount
            // gives a positive count.
            return count > frameCount ? frameCount : count;
        }

        class FrameViewHolder extends RecyclerView.ViewHolder {
            private ImageView imageView;

            public FrameViewHolder(View itemView) {
                super(itemView);
                imageView = (ImageView) itemView;
            }

            public void loadResource(int imageRes) {
                // A freshly created view reports zero size, so its params are written on the first
                // bind as well as after a size change.
                if (imageView.getWidth() != itemWidth || imageView.getHeight() != itemHeight) {
                    ViewGroup.LayoutParams params = imageView.getLayoutParams();
                    params.width = itemWidth;
                    params.height = itemHeight;
                    imageView.setLayoutParams(params);
                }
                ImageLoader.getInstance().load(context, imageRes, imageView);
            }

            public void loadFile(File file) {
                if (imageView.getWidth() != itemWidth || imageView.getHeight() != itemHeight) {
                    ViewGroup.LayoutParams params = imageView.getLayoutParams();
                    params.width = itemWidth;
                    params.height = itemHeight;
                    imageView.setLayoutParams(params);
                }
                ImageLoader.getInstance().load(context, file, imageView);
            }
        }
    }
}
