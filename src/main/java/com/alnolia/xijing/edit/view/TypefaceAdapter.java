/*
 * Shows a list of font choices in which the first row is a plain default entry and every later row
 * is a preview image with a download state. Clicking a row either selects it or starts a download
 * into the app's font directory. A selection is reported through OnTypefaceSelectListener with the
 * font's file name, or null for the default row. The adapter owns the entity list and changes each
 * entity's selected and state fields in place, then asks the RecyclerView to rebind the affected
 * rows. selectedPosition links a click that starts a download to the automatic selection made when
 * that download finishes.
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
import android.widget.TextView;

import com.alnolia.common.image.ImageLoader;
import com.alnolia.common.network.DownloadManager;
import com.alnolia.common.network.entity.DownloadInfoEntity;
import com.alnolia.common.util.DensityUtil;
import com.alnolia.common.util.Logger;
import com.alnolia.xijing.R;
import com.alnolia.xijing.app.AppConstants;
import com.alnolia.xijing.edit.model.entity.TypefaceEntity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.functions.Consumer;

public class TypefaceAdapter extends RecyclerView.Adapter {

    private static final String TAG = "TypefaceAdapter";


    private Context context;
    private LayoutInflater inflater;
    /**
     * The adapter's own list; both setters copy the given elements into it, so it never holds the
     * caller's list object.
     */
    private List<TypefaceEntity> typefaces; // 字体列表
    /**
     * Starting another download replaces this value, and picking the default row or a downloaded
     * font clears it, so only the most recent click can be auto-selected.
     */
    private int selectedPosition = -1; // 下载完成后待选中的位置

    public TypefaceAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        typefaces = new ArrayList<>();
    }

    public void setTypefaces(List<TypefaceEntity> typefaces) {
        this.typefaces.clear();
        this.typefaces.addAll(typefaces);
        notifyDataSetChanged();
    }

    /**
     * New items go after the existing rows, so the first element of the combined list is still the
     * one drawn as the default row.
     */
    public void addTypefaces(List<TypefaceEntity> typefaceList) {
        this.typefaces.addAll(typefaceList);
        notifyDataSetChanged();
    }

    private OnTypefaceSelectListener listener;

    public void setListener(OnTypefaceSelectListener listener) {
        this.listener = listener;
    }

    public interface OnTypefaceSelectListener {
        void onTypefaceSelected(int position, String filename);
    }

    private static final int VIEW_TYPE_ITEM = 1;
    private static final int TAG_UNUSED = 0;

    @Override
    public int getItemViewType(int position) {
        // Row 0 gets type 0 (TAG_UNUSED), which uses the default layout, and every other row gets
        // type 1, which uses the preview layout. The list's first entity is therefore always shown
        // as the default choice.
        return position > 0 ? VIEW_TYPE_ITEM : TAG_UNUSED;
    }

    public TypefaceViewHolder createHolder(ViewGroup parent, int viewType) {
        View itemView;
        if (viewType == VIEW_TYPE_ITEM) {
            itemView = inflater.inflate(R.layout.item_typeface, parent, false);
        } else {
            itemView = inflater.inflate(R.layout.item_typeface_default, parent, false);
        }
        return new TypefaceViewHolder(itemView, viewType);
    }

    public void bindViewHolder(TypefaceViewHolder holder, int position) {
        holder.bind(typefaces.get(position), position);
    }

    class TypefaceViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private View itemView;
        private ImageView previewImage;
        private ImageView downloadIcon;
        private ProgressBar progressBar;
        private TextView nameText;
        private TypefaceEntity entity;
        private int position;
        private int viewType;

        public TypefaceViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * Only the views of the chosen layout are looked up. Preview rows fill previewImage,
         * downloadIcon and progressBar, and the default row fills only nameText, so the other
         * fields stay null for that type.
         */
        public TypefaceViewHolder(View itemView, int viewType) {
            super(itemView);
            this.itemView = itemView;
            this.viewType = viewType;
            if (viewType > TAG_UNUSED) {
                this.previewImage = (ImageView) itemView.findViewById(R.id.iv_typeface);
                this.downloadIcon = (ImageView) itemView.findViewById(R.id.iv_download);
                this.progressBar = (ProgressBar) itemView.findViewById(R.id.pb_downloading);
            } else {
                this.nameText = (TextView) itemView.findViewById(R.id.tv_typeface);
            }
            this.itemView.setOnClickListener(this);
        }

        /**
         * Stores the entity and position so that onClick acts on the row as it was last bound.
         */
        public void bind(TypefaceEntity entity, int position) {
            this.entity = entity;
            this.position = position;
            if (viewType > TAG_UNUSED) {
                ViewGroup.LayoutParams layoutParams = previewImage.getLayoutParams();
                // The preview size comes from the entity in dp and is converted to pixels, so each
                // font image can have its own dimensions.
                layoutParams.width = DensityUtil.dp2px(entity.width);
                layoutParams.height = DensityUtil.dp2px(entity.height);
                previewImage.setLayoutParams(layoutParams);
                if (entity.selected) {
                    ImageLoader.getInstance().load(context, entity.selected_pic, previewImage);
                } else {
                    ImageLoader.getInstance().load(context, entity.poster, previewImage);
                }
                // State 0 shows the download icon, 1 shows the progress bar and 2 shows neither.
                // Any other value leaves both views as the recycled row last had them.
                switch (entity.state) {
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
            } else {
                // The default row shows its selection only through the selected state of its text
                // view.
                nameText.setSelected(entity.selected);
            }
        }

        /**
         * Position 0 is the default row and reports a null file name. On other rows, state 0
         * starts a download and state 2 reports the font's file name; a click on state 1 does
         * nothing.
         */
        @Override
        public void onClick(View v) { // 选择字体
            if (position == TAG_UNUSED) {
                if (listener != null) {
                    listener.onTypefaceSelected(position, null);
                    entity.selected = true;
                    refreshSelection(entity);
                }
                // Clearing here drops any auto-select still pending from an earlier download, even
                // when no listener is set.
                selectedPosition = -1;
            } else if (entity.state == 0) { // 下载字体
                startDownload(entity);
            } else if (entity.state == 2 && listener != null) { // 加载字体
                // The file name is the url text after its last '/', so "fonts/a.ttf" gives
                // "a.ttf". This is the same name buildLocalPath saves the file under.
                listener.onTypefaceSelected(position, entity.url.substring(entity.url.lastIndexOf("/") + 1));
                entity.selected = true;
                refreshSelection(entity);
                selectedPosition = -1;
            }
        }

        private void startDownload(final TypefaceEntity entity) { // 下载字体
            // The row is recorded as pending and marked as downloading before the request is sent.
            // This shows the progress bar at once and makes a second click (state 1) do nothing.
            selectedPosition = position;
            entity.state = 1;
            notifyItemChanged(position);

            if (!TextUtils.isEmpty(entity.url)) {
                // The position is captured at the start, so the callbacks update that index even
                // if this holder has since been rebound to another row.
                final int pos = position;
                DownloadManager.getInstance().download(entity.url, buildLocalPath(entity.url))
                        .subscribe(new Consumer<DownloadInfoEntity>() {
                            @Override
                            public void accept(DownloadInfoEntity infoEntity) throws Exception {
                                // Progress events are ignored; only the end event moves the row to
                                // state 2.
                                if (infoEntity.isDownloadEnd()) {
                                    updateState(pos, 2);
                                    // The font is auto-selected only if no other click has changed
                                    // selectedPosition since this download began.
                                    if (selectedPosition == pos && listener != null) {
                                        listener.onTypefaceSelected(pos, entity.url.substring(entity.url.lastIndexOf("/") + 1));
                                        entity.selected = true;
                                        refreshSelection(entity);
                                        selectedPosition = -1;
                                    }
                                }
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                // On failure the row returns to state 0 so it can be clicked
                                // again, and any pending auto-select for it is dropped.
                                updateState(pos, 0);
                                if (selectedPosition == pos) {
                                    selectedPosition = -1;
                                }
                                Logger.error(TAG, "downloadFile error , message = " + throwable.getMessage());
                            }
                        });
            }
        }

        private String buildLocalPath(String url) {
            // If the url has no '/', lastIndexOf returns -1, the substring starts at 0, and the
            // whole url becomes the file name.
            String name = url.substring(url.lastIndexOf("/") + 1);
            return AppConstants.StoragePaths.typefaceDir + File.separator + name;
        }
    }

    /**
     * Compares entities by reference. The chosen entity is rebound to show its selection, and
     * every other entity still marked selected is cleared and rebound, so at most one row stays
     * selected.
     */
    private void refreshSelection(TypefaceEntity entity) {
        for (int i = 0; i < typefaces.size(); i++) {
            TypefaceEntity temp = typefaces.get(i);
            if (temp == entity) {
                notifyItemChanged(i);
            } else if (temp.selected) {
                temp.selected = false;
                notifyItemChanged(i);
            }
        }
    }

    /**
     * Changes one row's download state and rebinds it; index must be within the current list.
     */
    private void updateState(int index, int state) {
        TypefaceEntity temp = typefaces.get(index);
        if (temp != null) {
            temp.state = state;
            notifyItemChanged(index);
        }
    }

    @Override
    public int getItemCount() {
        return typefaces != null ? typefaces.size() : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((TypefaceViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

}
