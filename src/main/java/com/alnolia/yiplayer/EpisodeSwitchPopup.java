/*
 * Shows a popup grid of numbered episodes, five per row, from which the user picks one to play.
 * The popup owns a RecyclerView whose adapter reads the enclosing fields episodeCount,
 * selectedIndex and playedEpisodes directly, so each setter changes a field and then forces a full
 * rebind. Selection is shown twice: the cell's TextView selected state and the item decoration's
 * selected position, both kept in step with selectedIndex. When the navigation bar has height, a
 * second blank popup covers a strip beside the list and is dismissed with it. Listener callbacks
 * report showing, picking and dismissal.
 */
package com.alnolia.yiplayer;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alnolia.xijing.R;
import com.alnolia.yiplayer.episode.EpisodeSwitchItemDecoration;

import java.util.HashSet;
import java.util.Set;

public class EpisodeSwitchPopup {

    private Context context;
    private View contentView;
    private PopupWindow popupWindow;

    private RecyclerView recyclerView;
    private EpisodeAdapter adapter;
    private GridLayoutManager layoutManager;
    private EpisodeSwitchItemDecoration itemDecoration;

    /**
     * Zero-based position of the current episode; drives both the cell selected state and the
     * decoration highlight.
     */
    private int selectedIndex = 0;
    private int episodeCount;
    private TextView selectedView;
    /**
     * Zero-based positions already watched; cells whose position is in here get the played text
     * colour. Cleared whenever the episode count changes.
     */
    private Set<Integer> playedEpisodes;
    private EpisodeSwitchListener listener;

    /**
     * Filler strip beside the list, only created when a navigation bar height is reported; null
     * otherwise, so each use checks for null.
     */
    private PopupWindow sidePopup;

    public EpisodeSwitchPopup(Context context) {
        this.context = context;
        initViews();
    }

    private void initViews() {
        contentView = LayoutInflater.from(context).inflate(R.layout.layout_media_episode_switch, null, false);
        recyclerView = (RecyclerView) contentView.findViewById(R.id.rv_episode_list);
        adapter = new EpisodeAdapter();
        // Five columns scrolling vertically; the number of cells comes from episodeCount through
        // the adapter.
        layoutManager = new GridLayoutManager(context, 5, GridLayoutManager.VERTICAL, false);
        itemDecoration = new EpisodeSwitchItemDecoration(context, R.drawable.shape_episode_switch_decoration_normal, R.drawable.shape_episode_switch_decoration_select);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(itemDecoration);
        recyclerView.setAdapter(adapter);

        popupWindow = new PopupWindow(context);
        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setAnimationStyle(R.style.EpisodeSwitchAnimation);
        popupWindow.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.color_media_episode_switch_bg));
        // Consumes ACTION_OUTSIDE events so they are not passed on to the popup's own handling;
        // every other event goes through unchanged by returning false.
        popupWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    return true;
                }
                return false;
            }
        });
        // Runs on every dismissal, whether from dismiss(), an episode click or the system, so the
        // side strip goes away together with the list.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (listener != null) {
                    listener.onPopupDismissed();
                }
                if (sidePopup != null) {
                    sidePopup.dismiss();
                }
            }
        });
        popupWindow.setContentView(contentView);
        playedEpisodes = new HashSet<>();
        // The strip is as wide as the navigation bar height and fills the parent height, with the
        // same background as the list.
        if (NavigationBarUtil.getInstance().getNavigationBarHeight() > 0) {
            sidePopup = new PopupWindow(context);
            sidePopup.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.color_media_episode_switch_bg));
            sidePopup.setWidth(NavigationBarUtil.getInstance().getNavigationBarHeight());
            sidePopup.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
            RelativeLayout contentView = new RelativeLayout(context);
            GridLayoutManager.LayoutParams param = new GridLayoutManager.LayoutParams(NavigationBarUtil.getInstance().getNavigationBarHeight(), ViewGroup.LayoutParams.MATCH_PARENT);
            contentView.setLayoutParams(param);
            sidePopup.setContentView(contentView);
        }
    }

    /**
     * No range check: a value outside 0..episodeCount-1 leaves no cell selected. The decoration is
     * updated before the rebind so both highlights agree.
     */
    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
        itemDecoration.setSelectedPosition(selectedIndex);
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The id is matched against zero-based adapter positions in bind, so callers pass the
     * position, not the one-based label. A duplicate leaves the set unchanged but still triggers a
     * rebind.
     */
    public void markEpisodePlayed(Integer id) {
        if (playedEpisodes != null) {
            playedEpisodes.add(id);
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    public boolean isShowing() {
        return popupWindow != null && popupWindow.isShowing();
    }

    /**
     * width and height size the list popup; the strip is placed at x = marginLeft + width, y = 0,
     * while the list itself is shifted right by the navigation bar height. onPopupShown fires
     * after both are shown.
     */
    public void showAt(View parent, int width, int height, int marginLeft, int marginTop) {
        if (popupWindow != null) {
            if (sidePopup != null) {
                sidePopup.showAtLocation(parent, Gravity.NO_GRAVITY, marginLeft + width, 0);
            }
            popupWindow.setWidth(width);
            popupWindow.setHeight(height);
            popupWindow.showAtLocation(parent, Gravity.NO_GRAVITY, marginLeft + NavigationBarUtil.getInstance().getNavigationBarHeight(), marginTop);
            if (listener != null) {
                listener.onPopupShown();
            }
        }
    }

    public void dismiss() {
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }

    public void setEpisodeCount(int count) {
        // Only a real change to a non-negative count resets the played set, so repeating the same
        // count keeps watched marks and negative counts are ignored. selectedIndex is left
        // unchanged.
        if (count != episodeCount && count >= 0) {
            episodeCount = count;
            if (playedEpisodes != null) {
                playedEpisodes.clear();
            }
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }


    public void setListener(EpisodeSwitchListener listener) {
        this.listener = listener;
    }

    class EpisodeAdapter extends RecyclerView.Adapter {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((EpisodeViewHolder) holder, position);
        }

        @Override
        public int getItemCount() {
            return episodeCount;
        }

        /**
         * Inflates one grid cell and wraps it in a holder that registers itself as the cell's
         * click listener.
         */
        public

        EpisodeViewHolder createHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(context).inflate(R.layout.item_media_episode_switch, parent, false);
            return new EpisodeViewHolder(itemView);
        }

        public void bindHolder(EpisodeViewHolder holder, int position) {
            if (holder != null) {
                holder.bind(position);
            }
        }

        class EpisodeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            private TextView indexText;
            private ColorStateList defaultTextColors;
            /**
             * Position from the last bind, read back in onClick to know which episode was tapped.
             */
            private int position;
            private View itemView;

            public EpisodeViewHolder(View itemView) {
                super(itemView);
                this.itemView = itemView;
                this.indexText = (TextView) itemView.findViewById(R.id.tv_episode_index);
                // Colours from the layout, kept so a recycled cell that showed a played episode
                // can be restored to the normal colour.
                this.defaultTextColors = indexText != null ? indexText.getTextColors() : null;
                itemView.setOnClickListener(this);
            }

            public void bind(int position) {
                if (indexText != null) {
                    this.position = position;
                    // The label is one-based: position 0 shows 1.
                    this.indexText.setText(position + 1 + "");
                    if (position == selectedIndex) {
                        this.indexText.setSelected(true);
                        selectedView = indexText;
                    } else {
                        this.indexText.setSelected(false);
                    }
                    // The colour is set in both branches because holders are recycled and may
                    // still carry the previous cell's colour.
                    if (playedEpisodes.contains(position)) {
                        this.indexText.setTextColor(context.getResources().getColorStateList(R.color.selector_media_episode_switch_text_selected));
                    } else if (defaultTextColors != null) {
                        this.indexText.setTextColor(defaultTextColors);
                    }
                }
            }

            @Override
            public void onClick(View v) {
                // Tapping the current episode does nothing, and with no listener set the tap is
                // ignored entirely. Otherwise the old selection is marked played before
                // selectedIndex moves, e.g. going from 2 to 5 adds 2 to the played set; then the
                // grid is rebound and the popup closes, firing onPopupDismissed.
                if (position != selectedIndex) {
                    if (listener != null) {
                        listener.onEpisodeSelected(position);
                        indexText.setSelected(true);
                        selectedView = indexText;
                        playedEpisodes.add(selectedIndex);
                        selectedIndex = position;
                        itemDecoration.setSelectedPosition(selectedIndex);
                        adapter.notifyDataSetChanged();
                        dismiss();
                    }
                }
            }
        }
    }


    interface EpisodeSwitchListener {

        void onPopupShown();

        void onEpisodeSelected(int episode);

        void onPopupDismissed();
    }
}
