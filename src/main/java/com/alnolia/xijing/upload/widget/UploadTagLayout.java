/*
 * Fills a flow layout with three kinds of chips: an open/not-open toggle, an "add tag" chip, and
 * one chip per tag passed to setTag. The toggle keeps its state in its own view tag, where null
 * counts as open. A click flips that state, and getOpenState reads it with the same default. The
 * add chip is visible only when the tag list is empty. The add chip and every tag chip report taps
 * through the same TagClickListener.
 */
package com.alnolia.xijing.upload.widget;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnolia.xijing.R;
import com.zhy.view.flowlayout.FlowLayout;

import java.util.ArrayList;

public class UploadTagLayout extends FlowLayout {

    public interface TagClickListener {
        void onTagClick();
    }

    private View addTagView;
    private View openTagView;

    private ImageView openIcon;
    private TextView openText;

    private TagClickListener tagClickListener;

    /**
     * Holds the chips added by setTag so that a later call can remove them from the layout before
     * adding new ones.
     */
    private ArrayList<View> tagViews = new ArrayList<>();

    public UploadTagLayout(@NonNull Context context) {
        this(context, null);
    }

    public UploadTagLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UploadTagLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupViews();
    }

    private void setupViews() {
        // The toggle is added first and the add chip second, so tag chips always follow both.
        setupOpenTag();
        setupAddTag();
    }

    /**
     * 添加view
     */
    private void setupOpenTag() {
        openTagView = LayoutInflater.from(getContext()).inflate(R.layout.view_upload_video_tag_open, this, false);
        openIcon = (ImageView) openTagView.findViewById(R.id.iv_open);
        openText = (TextView) openTagView.findViewById(R.id.tv_open);
        openTagView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null tag means open. Tapping while open switches to not open with pink text,
                // and tapping again restores open with grey text.
                boolean open = v.getTag() == null ? true :(Boolean) v.getTag();
                if (open) {
                    v.setTag(false);
                    openIcon.setImageResource(R.mipmap.upload_video_not_open);
                    openText.setText(getResources().getString(R.string.not_open));
                    openText.setTextColor(getResources().getColor(R.color.color_f16384));
                } else {
                    v.setTag(true);
                    openIcon.setImageResource(R.mipmap.upload_video_open);
                    openText.setText(getResources().getString(R.string.open));
                    openText.setTextColor(getResources().getColor(R.color.color_d1d3d9));
                }
            }
        });

        addView(openTagView);
    }

    private void setupAddTag() {
        addTagView = LayoutInflater.from(getContext()).inflate(R.layout.view_upload_video_tag, this, false);

        TextView tagText = (TextView) addTagView.findViewById(R.id.tv_tag);
        // The add chip reuses the tag layout but uses grey text, while real tag chips use pink
        // text.
        tagText.setTextColor(getResources().getColor(R.color.color_d1d3d9));

        addTagView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tagClickListener != null) {
                    tagClickListener.onTagClick();
                }
            }
        });
        addView(addTagView);
    }

    private View createTagView(String tag) {
        View tagView = LayoutInflater.from(getContext()).inflate(R.layout.view_upload_video_tag, this, false);
        TextView tagText = (TextView) tagView.findViewById(R.id.tv_tag);
        tagText.setText(tag);
        tagText.setTextColor(getResources().getColor(R.color.color_f16384));

        tagView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tagClickListener != null) {
                    tagClickListener.onTagClick();
                }
            }
        });
        return tagView;
    }

    /**
     * Overloads View.setTag(Object), so an ArrayList argument lands here and the view's own tag is
     * untouched. For example, ["a","b"] hides the add chip and appends two chips, while null or an
     * empty list shows the add chip with no tag chips.
     */
    public void setTag(ArrayList<String> tags) {
        for (View tagView : tagViews) {
            removeView(tagView);
        }
        if (tags == null || tags.size() == 0) {
            addTagView.setVisibility(View.VISIBLE);
        } else {
            addTagView.setVisibility(View.GONE);
            for (String tag : tags) {
                View tagView = createTagView(tag);
                tagViews.add(tagView);
                addView(tagView);
            }
        }
    }

    public boolean getOpenState() {
        // Uses the same null-means-open default as the click handler, so this returns true until
        // the toggle is first tapped.
        return openTagView.getTag() == null ? true :(Boolean) openTagView.getTag();
    }

    public void setOnTagClickListener(TagClickListener listener) {
        this.tagClickListener = listener;
    }
}
