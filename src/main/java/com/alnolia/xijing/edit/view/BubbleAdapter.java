/*
 * Shows a list of bubble entities in a RecyclerView and turns a tap on a row into either a
 * download or a selection that is reported to a listener. onCreateViewHolder and onBindViewHolder
 * route through createBubbleViewHolder and bindBubbleViewHolder, and each holder keeps its entity
 * and position for its own click handling. The holders read and write two adapter-wide markers,
 * selectedPosition and downloadingPosition. Each entity's state field (0, 1 or 2) decides which
 * overlay a row shows and what a tap does. setListener must be called before taps can select
 * anything, because a selection is made only when a listener is set.
 */
package com.alnolia.xijing.edit.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.alnolia.common.util.Logger;
import com.alnolia.common.image.ImageLoader;
import com.alnolia.common.network.DownloadManager;
import com.alnolia.common.network.entity.DownloadInfoEntity;
import com.alnolia.xijing.R;
import com.alnolia.xijing.app.AppConstants;
import com.alnolia.xijing.edit.model.entity.BubbleEntity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BubbleAdapter extends RecyclerView.Adapter {

    private static final String TAG = "BubbleAdapter";

    /**
     * Row of the last bubble passed to the listener, or -1 for none; a tap on this row is ignored.
     */
    private int selectedPosition = -1;
    /**
     * Row of the most recently started download, or -1. Only a download that finishes for this row
     * selects its bubble automatically, so starting a second download makes the first one finish
     * without selecting.
     */
    private int downloadingPosition = -1;
    private List<BubbleEntity> bubbles;
    private Context context;
    private LayoutInflater inflater;
    private OnBubbleSelectListener listener;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindBubbleViewHolder((BubbleViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createBubbleViewHolder(parent, viewType);
    }

    public BubbleAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        bubbles = new ArrayList<>();
    }

    public void setListener(OnBubbleSelectListener listener) {
        this.listener = listener;
    }

    /**
     * Refills the existing list object rather than replacing it and resets selectedPosition, so
     * the first tap on any row counts again. downloadingPosition is left as it was.
     */
    public void setBubbles(List<BubbleEntity> bubbles) {
        this.bubbles.clear();
        this.bubbles.addAll(bubbles);
        selectedPosition = -1;
        notifyDataSetChanged();
    }

    /**
     * Existing rows keep their positions, so both markers remain valid after an append.
     */
    public void appendBubbles(List<BubbleEntity> bubbles) {
        this.bubbles.addAll(bubbles);
        notifyDataSetChanged();
    }

    public BubbleViewHolder createBubbleViewHolder(ViewGroup parent, int viewType) {
        View root = inflater.inflate(R.layout.item_bubble, parent, false);
        return new BubbleViewHolder(root);
    }

    public void bindBubbleViewHolder(BubbleViewHolder viewHolder, int position) {
        viewHolder.bind(bubbles.get(position), position);
    }

    @Override
    public int getItemCount() {
        return bubbles == null ? 0 : bubbles.size();
    }

    /**
     * Matches by reference, so an equal but distinct object is not selected. The match is always
     * notified, other rows only if their flag actually changes. Passing null clears every selected
     * flag.
     */
    private void selectBubble(BubbleEntity bubble) {
        for (int i = 0; i < bubbles.size(); i++) {
            BubbleEntity e = bubbles.get(i);
            if (e == bubble) {
                e.selected = true;
                notifyItemChanged(i);
            } else if (e.selected) {
                e.selected = false;
                notifyItemChanged(i);
            }
        }
    }

    public void clearSelection() {
        selectBubble(null);
        selectedPosition = -1;
    }

    class BubbleViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private View rootView;
        private ImageView bubbleImage;
        private ImageView downloadIcon;
        private ProgressBar progressBar;

        private BubbleEntity bubble;
        /**
         * Row index captured at the last bind; the click handler and the download callbacks both
         * use it, including callbacks that arrive later.
         */
        private int position;

        public BubbleViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            bubbleImage = (ImageView) itemView.findViewById(R.id.iv_bubble);
            downloadIcon = (ImageView) itemView.findViewById(R.id.iv_download);
            progressBar = (ProgressBar) itemView.findViewById(R.id.pb_downloading);
            rootView.setOnClickListener(this);
        }

        public void bind(BubbleEntity bubble, int position) {
            this.bubble = bubble;
            this.position = position;
            // A positive local resource id takes priority; otherwise the poster value is handed to
            // the image loader.
            if (bubble.posterResId > 0) {
                bubbleImage.setImageResource(bubble.posterResId);
            } else {
                ImageLoader.getInstance().load((Object) context, bubble.poster, (Object) bubbleImage);
            }

            // state: 0 not downloaded, 1 downloading, 2 downloaded
            switch (bubble.state) {
                case 2:
                    downloadIcon.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                    break;
                case 0:
                    downloadIcon.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    break;
                case 1:
                    downloadIcon.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                    break;
            }
            // The highlight follows the entity's own selected flag, not selectedPosition. Any
            // state outside 0 to 2 leaves both overlay views as the recycled view had them.
            rootView.setSelected(bubble.selected);
        }

        @Override
        public void onClick(View view) {
            // Taps on the selected row do nothing. State 1 (downloading) has no case here, so
            // repeated taps during a download start nothing new.
            if (selectedPosition != position) {
                switch (bubble.state) {
                    case 0:
                        download();
                        break;
                    case 2:
                        applyBubble();
                        break;
                }
            }
        }

        private void download() {
            // A null or empty url makes the tap do nothing.
            if (!TextUtils.isEmpty(bubble.url)) {
                // The same getFileName() value is later sent to the listener, so the listener
                // receives the name of the saved file rather than this full path.
                String filePath = AppConstants.StoragePaths.bubbleDir + File.separator + bubble.getFileName();
                DownloadManager.getInstance().download(bubble.url, filePath).subscribe(new io.reactivex.functions.Consumer<DownloadInfoEntity>() {
                    @Override
                    public void accept(DownloadInfoEntity info) throws Exception {
                        // Progress events are ignored; only the end event updates the row.
                        if (info.isDownloadEnd()) {
                            bubble.state = 2;
                            // Selects the bubble only if this row is still the latest download
                            // started. The listener then always gets TYPE_LARGE, unlike
                            // applyBubble, which chooses the type by position.
                            if (downloadingPosition == position) {
                                if (listener != null) {
                                    listener.onBubbleSelected(OnBubbleSelectListener.TYPE_LARGE, bubble.picResId, bubble.getFileName());
                                    selectBubble(bubble);
                                    selectedPosition = position;
                                }
                                downloadingPosition = -1;
                            }
                            notifyItemChanged(position);
                        }
                    }
                }, new io.reactivex.functions.Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        bubble.state = 0;
                        notifyItemChanged(position);
                        if (downloadingPosition == position) {
                            downloadingPosition = -1;
                        }
                        Logger.log(TAG, "download bubble error , message : " + throwable.getMessage());
                    }
                });
                // Marks the row as downloading and records it as the latest download once the
                // request has been subscribed to.
                bubble.state = 1;
                notifyItemChanged(position);
                downloadingPosition = position;
            }
        }

        private void applyBubble() {
            if (listener != null) {
                int type = OnBubbleSelectListener.TYPE_NORMAL;
                // Type depends only on row index: 0 gives TYPE_NORMAL, 1 to 14 give TYPE_SMALL,
                // and 15 or more give TYPE_LARGE; for example row 7 is small and row 20 is large.
                if (position > 0 && position < 15) {
                    type = OnBubbleSelectListener.TYPE_SMALL;
                } else if (position >= 15){
                    type = OnBubbleSelectListener.TYPE_LARGE;
                }
                listener.onBubbleSelected(type, bubble.picResId, bubble.getFileName());
                selectBubble(bubble);
                selectedPosition = position;
            }
        }
    }

    /**
     * The path argument receives the entity's getFileName() value in both calls shown.
     */
    public interface OnBubbleSelectListener {
        int TYPE_NORMAL = 0;
        int TYPE_SMALL = 1;
        int TYPE_LARGE = 2;
        void onBubbleSelected(int type, int resId, String path);
    }

}
