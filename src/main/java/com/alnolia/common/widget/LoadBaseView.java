package com.alnolia.common.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Overlay for a screen's loading states, laid over the content in a layout. {@link #setState}
 * takes:
 * <ul>
 * <li>1 loading: a progress spinner;</li>
 * <li>2 empty: the image and texts given to {@link #setEmptyInfo};</li>
 * <li>3 error: a failure text; {@link #getErrorRetryView()} is the view to click for a retry;</li>
 * <li>4 done: nothing shown (the caller then hides this view);</li>
 * <li>5 logged out: a hint to log in first.</li>
 * </ul>
 * The views are built in code.
 */
public class LoadBaseView extends FrameLayout {

    private static final int STATE_LOADING = 1;
    private static final int STATE_EMPTY = 2;
    private static final int STATE_ERROR = 3;
    private static final int STATE_DONE = 4;
    private static final int STATE_LOGGED_OUT = 5;

    private static final int TEXT_COLOR = Color.parseColor("#999999");

    private LinearLayout loadingLayout;
    private LinearLayout emptyLayout;
    private ImageView emptyImage;
    private TextView emptyHint;
    private TextView emptyExtra;
    private LinearLayout errorLayout;
    private TextView loggedOutView;

    public LoadBaseView(Context context) {
        this(context, null);
    }

    public LoadBaseView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LoadBaseView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        buildViews(context);
        setState(STATE_DONE);
    }

    private void buildViews(Context context) {
        loadingLayout = column(context);
        ProgressBar progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        loadingLayout.addView(progressBar, new LinearLayout.LayoutParams(dp(36), dp(36)));
        loadingLayout.addView(text(context, "加载中..."), wrap(dp(10)));
        addView(loadingLayout, centered());

        emptyLayout = column(context);
        emptyImage = new ImageView(context);
        emptyImage.setVisibility(GONE);
        emptyLayout.addView(emptyImage, wrap(0));
        emptyHint = text(context, "暂无内容");
        emptyLayout.addView(emptyHint, wrap(dp(12)));
        emptyExtra = text(context, "");
        emptyExtra.setVisibility(GONE);
        emptyLayout.addView(emptyExtra, wrap(dp(6)));
        addView(emptyLayout, centered());

        errorLayout = column(context);
        errorLayout.setClickable(true);
        errorLayout.addView(text(context, "加载失败"), wrap(0));
        errorLayout.addView(text(context, "点击重试"), wrap(dp(6)));
        addView(errorLayout, centered());

        loggedOutView = text(context, "请先登录");
        addView(loggedOutView, centered());
    }

    /**
     * @return the view a click on which should retry the failed load (shown in state 3)
     */
    public View getErrorRetryView() {
        return errorLayout;
    }

    /**
     * Shows the given state (1 loading, 2 empty, 3 error, 4 done, 5 logged out); other values
     * show nothing.
     */
    public void setState(int state) {
        loadingLayout.setVisibility(state == STATE_LOADING ? VISIBLE : GONE);
        emptyLayout.setVisibility(state == STATE_EMPTY ? VISIBLE : GONE);
        errorLayout.setVisibility(state == STATE_ERROR ? VISIBLE : GONE);
        loggedOutView.setVisibility(state == STATE_LOGGED_OUT ? VISIBLE : GONE);
        // While something is shown, touches stop here instead of reaching the content below.
        setClickable(state != STATE_DONE && state >= STATE_LOADING && state <= STATE_LOGGED_OUT);
    }

    /**
     * Sets what the empty state shows.
     *
     * @param imageRes drawable id, 0 for no image
     * @param hint     main text
     * @param extra    second line, hidden when empty
     */
    public void setEmptyInfo(int imageRes, String hint, String extra) {
        if (imageRes != 0) {
            emptyImage.setImageResource(imageRes);
            emptyImage.setVisibility(VISIBLE);
        } else {
            emptyImage.setVisibility(GONE);
        }
        emptyHint.setText(hint == null ? "" : hint);
        emptyExtra.setText(extra == null ? "" : extra);
        emptyExtra.setVisibility(TextUtils.isEmpty(extra) ? GONE : VISIBLE);
    }

    private LinearLayout column(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        return layout;
    }

    private TextView text(Context context, String value) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextColor(TEXT_COLOR);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        view.setGravity(Gravity.CENTER);
        return view;
    }

    private static LayoutParams centered() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
    }

    private static LinearLayout.LayoutParams wrap(int topMargin) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = topMargin;
        return params;
    }

    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }
}
