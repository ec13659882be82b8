/*
 * Shows a list of video qualities in a PopupWindow, marks which one is current and which may be
 * chosen, and reports picks and dismissal to a single QualityListener. The full list comes from
 * setQualities and is kept across showings. showAt supplies the enabled subset and the current
 * selection for that showing, then refreshes the adapter; rows read those fields from the
 * enclosing popup when they bind. The showing flag goes true in showAt and back to false only in
 * the dismiss callback, which also notifies the listener.
 */
package com.alnolia.yiplayer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alnolia.xijing.R;

import java.util.List;

public class QualityPopup {

    private Context context;
    private PopupWindow popupWindow;
    private ListView listView;
    /**
     * Every row, enabled or not; click positions index into this list.
     */
    private List<VideoQuality> qualities;
    private VideoQuality selectedQuality;
    /**
     * Subset of qualities that may be picked, matched with contains.
     */
    private List<VideoQuality> enabledQualities;
    private QualityAdapter adapter;
    private boolean showing = false;
    private QualityListener listener;

    public QualityPopup(Context context) {
        this.context = context;

        initView();
    }

    private void initView() {
        View containerView = LayoutInflater.from(context).inflate(R.layout.kankan_player_quality_popup_view, null);
        listView = (ListView) containerView.findViewById(R.id.lv_quality);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Ignores clicks until both lists are set. The position indexes the full list, and
                // the enabled check is repeated here, so tapping a greyed row never reaches the
                // listener.
                if (listener != null
                        && qualities != null && qualities.size() > 0
                        && enabledQualities != null && enabledQualities.size() > 0) {
                    VideoQuality quality = qualities.get(position);
                    if (quality != null && enabledQualities.contains(quality)) {
                        listener.onQualitySelected(quality);
                    }
                }
            }
        });
        adapter = new QualityAdapter();
        listView.setAdapter(adapter);

        popupWindow = new PopupWindow(context);
        popupWindow.setBackgroundDrawable(context.getResources().getDrawable(R.color.media_quality_panel_bg));
        popupWindow.setFocusable(true);
        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setAnimationStyle(R.style.EpisodeSwitchAnimation);
        popupWindow.setTouchInterceptor(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {
                // Consumes only outside touches; every other event returns false and is handled by
                // the popup as usual.
                return event.getAction() == MotionEvent.ACTION_OUTSIDE;
            }
        });
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Fires however the window is closed, including through dismiss(), so this is the
                // one place the flag is cleared and the listener is told.
                showing = false;
                if (listener != null) {
                    listener.onDismissed();
                }
            }
        });
        popupWindow.setContentView(containerView);
    }

    public void setBackgroundResource(int resId) {
        popupWindow.setBackgroundDrawable(context.getResources().getDrawable(resId));
    }

    /**
     * 设置清晰度列表
     *
     * @param qualities 全部清晰度
     */
    public void setQualities(List<VideoQuality> qualities) {
        // Does not notify the adapter; the new list is drawn on the next showAt, so call this
        // before showing.
        this.qualities = qualities;
    }

    /**
     * x and y are window coordinates for NO_GRAVITY placement; width and height size the popup
     * before it is shown.
     */
    public void showAt(View parent, List<VideoQuality> enabledQualities, VideoQuality selectedQuality, int x, int y, int width, int height) {
        this.enabledQualities = enabledQualities;
        this.selectedQuality = selectedQuality;
        adapter.notifyDataSetChanged();

        // The x passed to showAtLocation below adds the cached bar height. For example, x 100 with
        // a 96-pixel bar places the popup at 196. The height stays 0 until
        // NavigationBarUtil.refresh has run on a device with a soft bar.
        popupWindow.setWidth(width);
        popupWindow.setHeight(height);
        // 导航栏弹出的话 需要加上其高度
        popupWindow.showAtLocation(parent, Gravity.NO_GRAVITY, x + NavigationBarUtil.getInstance().getNavigationBarHeight(), y);

        showing = true;
    }

    public void dismiss() {
        // Goes through the window's dismiss listener, which resets showing and calls onDismissed.
        popupWindow.dismiss();
    }

    /**
     * Reflects showAt and the dismiss callback, not a query of the window itself.
     */
    public boolean isShowing() {
        return showing;
    }

    public void setListener(QualityListener listener) {
        this.listener = listener;
    }

    public QualityListener getListener() {
        return listener;
    }

    public interface QualityListener {
        void onQualitySelected(VideoQuality quality);

        void onDismissed();
    }

    class QualityAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Row count follows the full list; a null list shows an empty popup.
            return qualities != null ? qualities.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            // Items are identified by their index; rows read the VideoQuality from qualities
            // directly.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused and rebound, so bind must reset both the selected and
            // enabled states each time.
            QualityItemView itemView = convertView == null ? new QualityItemView(context) : (QualityItemView) convertView;
            itemView.bind(qualities.get(position));
            return itemView;
        }
    }

    class QualityItemView extends RelativeLayout {

        private TextView label;

        public QualityItemView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            initView(context);
        }

        public QualityItemView(Context context, AttributeSet attrs) {
            super(context, attrs);
            initView(context);
        }

        public QualityItemView(Context context) {
            super(context);
            initView(context);
        }

        private void initView(Context context) {
            inflate(context, R.layout.kankan_player_quality_item_view, this);
            label = (TextView) findViewById(R.id.tv_quality);
        }

        public void bind(VideoQuality quality) {
            label.setText(quality.getLabel());
            // Selection compares by identity, which is exact for enum constants.
            if (selectedQuality != null && quality == selectedQuality) {
                label.setSelected(true);
            } else {
                label.setSelected(false);
            }
            // A null enabled list disables every row. Both the row view and its label are
            // disabled, not just the text.
            if (enabledQualities != null && enabledQualities.contains(quality)) {
                label.setEnabled(true);
                setEnabled(true);
            } else {
                label.setEnabled(false);
                setEnabled(false);
            }
        }
    }

}
