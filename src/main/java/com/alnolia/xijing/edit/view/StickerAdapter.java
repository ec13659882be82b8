/*
 * Lists stickers in a RecyclerView, downloads a sticker's file on its first tap, and hands ready
 * stickers to a listener with a type chosen from the list position. Each StickerEntity carries its
 * own download state and selected flag, which bind renders. The adapter's selectedPosition filters
 * repeat taps, and pendingPosition marks the most recent download so that it is applied as soon as
 * it finishes. Download callbacks keep the sticker and position from the moment of the tap,
 * because the holder may have been rebound by then.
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
import com.alnolia.xijing.edit.model.entity.StickerEntity;

import io.reactivex.functions.Consumer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StickerAdapter extends RecyclerView.Adapter<StickerAdapter.StickerViewHolder> {

    private static final String TAG = "StickerAdapter";

    private Context context;
    private LayoutInflater inflater;
    private List<StickerEntity> stickers;

    /**
     * Position of the last applied sticker, or -1 when none; a tap on this same position is
     * ignored unless it is 0.
     */
    private int selectedPosition = -1;
    /**
     * Position whose download was started most recently, or -1; only that download is applied when
     * it completes.
     */
    private int pendingPosition = -1;

    private OnStickerApplyListener listener;

    public StickerAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.stickers = new ArrayList<>();
    }

    public void setOnStickerApplyListener(OnStickerApplyListener listener) {
        this.listener = listener;
    }

    /**
     * Replaces the list with a copy of the given items; appendStickers adds to the end instead.
     */
    public void setStickers(List<StickerEntity> stickers) {
        this.stickers.clear();
        this.stickers.addAll(stickers);
        notifyDataSetChanged();
    }

    public void appendStickers(List<StickerEntity> stickers) {
        this.stickers.addAll(stickers);
        notifyDataSetChanged();
    }

    @Override
    public StickerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_bubble, parent, false);
        return new StickerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(StickerViewHolder holder, int position) {
        holder.bind(stickers.get(position), position);
    }

    @Override
    public int getItemCount() {
        return stickers == null ? 0 : stickers.size();
    }

    class StickerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private ImageView bubbleImage;
        private ImageView downloadIcon;
        private ProgressBar progressBar;
        private View itemView;

        private StickerEntity sticker;

        private int position;

        public StickerViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            bubbleImage = (ImageView) itemView.findViewById(R.id.iv_bubble);
            downloadIcon = (ImageView) itemView.findViewById(R.id.iv_download);
            progressBar = (ProgressBar) itemView.findViewById(R.id.pb_downloading);
            this.itemView.setOnClickListener(this);
        }

        public void bind(StickerEntity sticker, int position) {
            this.sticker = sticker;
            this.position = position;
            // A positive posterResId means a bundled image; otherwise the poster is loaded through
            // ImageLoader.
            if (sticker.posterResId > 0) {
                bubbleImage.setImageResource(sticker.posterResId);
            } else {
                ImageLoader.getInstance().load((Object) context, sticker.poster, (Object) bubbleImage);
            }

            // state: 0 = not downloaded, 1 = downloading, 2 = downloaded
            switch (sticker.state) {
                case 0:
                    downloadIcon.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    break;
                case 1:
                    downloadIcon.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    downloadIcon.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                    break;
            }
            // The highlight comes from the entity's selected flag, which selectSticker maintains,
            // not from selectedPosition.
            itemView.setSelected(sticker.selected);
        }

        @Override
        public void onClick(View v) {
            // Example: with selectedPosition 4, tapping position 4 again does nothing, while with
            // selectedPosition 0 every tap passes. A sticker still downloading (state 1) ignores
            // taps.
            if (selectedPosition != position || selectedPosition == 0) {
                switch (sticker.state) {
                    case 0:
                        startDownload();
                        break;
                    case 2:
                        applySticker();
                        break;
                }
            }
        }

        private void startDownload() {
            // A sticker without a url stays not downloaded, and the tap has no effect.
            if (!TextUtils.isEmpty(sticker.url)) {
                final String savePath = AppConstants.StoragePaths.stickerDir + File.separator + sticker.getFileName();
                final StickerEntity downloadSticker = sticker;
                final int downloadPosition = position;
                DownloadManager.getInstance().download(sticker.url, savePath)
                        .subscribe(new Consumer<DownloadInfoEntity>() {
                            @Override
                            public void accept(DownloadInfoEntity entity) throws Exception {
                                // The consumer can be called more than once for one download; only
                                // the entity that marks the end changes anything.
                                if (entity.isDownloadEnd()) {
                                    downloadSticker.state = 2;
                                    // Only the latest download request is applied and selected,
                                    // always with TYPE_LONG; any other finished download just
                                    // refreshes its row.
                                    if (pendingPosition == downloadPosition) {
                                        if (listener != null) {
                                            listener.onStickerApplied(OnStickerApplyListener.TYPE_LONG, downloadSticker.picResId, downloadSticker.getFileName());
                                            selectedPosition = downloadPosition;
                                            selectSticker(downloadSticker);
                                        }
                                        pendingPosition = -1;
                                    }
                                    notifyItemChanged(downloadPosition);
                                }
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                // On failure the sticker goes back to not downloaded, so a later
                                // tap retries. The pending mark is cleared only if it still points
                                // at this item.
                                downloadSticker.state = 0;
                                notifyItemChanged(downloadPosition);
                                if (pendingPosition == downloadPosition) {
                                    pendingPosition = -1;
                                }
                                Logger.error(TAG, new Object[]{"download Paster error , message : " + throwable.getMessage()});
                            }
                        });
                // Shows the progress bar and records this item as the one to apply once its
                // download ends.
                sticker.state = 1;
                notifyItemChanged(position);
                pendingPosition = position;
            }
        }

        /**
         * The type comes from the position: 0 gives 0, the TYPE_DEFAULT value, 1 to 14 give
         * TYPE_SHORT, and 15 or more give TYPE_LONG. For example, position 14 is short and 15 is
         * long. Position 0 is stored in selectedPosition but leaves the highlight unchanged.
         */
        private void applySticker() {
            if (listener != null) {
                int model = 0;
                if (position > 0 && position < 15) {
                    model = OnStickerApplyListener.TYPE_SHORT;
                } else if (position >= 15) {
                    model = OnStickerApplyListener.TYPE_LONG;
                }
                listener.onStickerApplied(model, sticker.picResId, sticker.getFileName());
                selectedPosition = position;
                if (selectedPosition != 0) {
                    selectSticker(sticker);
                }
            }
        }
    }

    /**
     * Compares by reference, so only the exact entity passed is marked, and rows are refreshed
     * only where the flag changes. With null nothing matches, so every highlight is cleared.
     */
    private void selectSticker(StickerEntity sticker) {
        for (int i = 0; i < stickers.size(); i++) {
            StickerEntity entity = stickers.get(i);
            if (entity == sticker) {
                entity.selected = true;
                notifyItemChanged(i);
            } else if (entity.selected) {
                entity.selected = false;
                notifyItemChanged(i);
            }
        }
    }

    /**
     * Resets both the repeat-tap filter and every highlight. pendingPosition is left as it is, so
     * a download in flight can still be applied.
     */
    public void clearSelection() {
        selectedPosition = -1;
        selectSticker((StickerEntity) null);
    }

    /**
     * The TYPE_ constants are the type values passed to onStickerApplied.
     */
    public interface OnStickerApplyListener {
        int TYPE_DEFAULT    = 0;
        int TYPE_SHORT      = 1;
        int TYPE_LONG       = 2;
        void onStickerApplied(int type, int stickerPathId, String fileName);
    }
}
