// Stand-in for the zhy FlowLayout library (com.zhy.view.flowlayout), which can't be had here.
// A small working replacement written from the app's callers.
package com.zhy.view.flowlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * A FlowLayout of tags from a TagAdapter. A tap on a tag toggles it: a tag that was not selected
 * becomes selected and the adapter's onSelected is called, a selected one becomes unselected and
 * unSelected is called. The tag view's selected state (View.setSelected) follows the selection.
 * No limit on the number of selected tags.
 */
public class TagFlowLayout extends FlowLayout {

    private TagAdapter<?> adapter;
    private final Set<Integer> checkedPositions = new HashSet<>();

    private final TagAdapter.OnDataChangedListener dataChangedListener = new TagAdapter.OnDataChangedListener() {
        @Override
        public void onChanged() {
            buildTags();
        }

        @Override
        public void onSelectionSet(Set<Integer> positions) {
            checkedPositions.clear();
            checkedPositions.addAll(positions);
            buildTags();
        }
    };

    public TagFlowLayout(Context context) {
        this(context, null);
    }

    public TagFlowLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TagFlowLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setAdapter(TagAdapter<?> adapter) {
        if (this.adapter != null) {
            this.adapter.setOnDataChangedListener(null);
        }
        this.adapter = adapter;
        checkedPositions.clear();
        if (adapter != null) {
            adapter.setOnDataChangedListener(dataChangedListener);
            checkedPositions.addAll(adapter.getSelectedList());
        }
        buildTags();
    }

    private void buildTags() {
        removeAllViews();
        if (adapter == null) {
            return;
        }
        int count = adapter.getCount();
        Iterator<Integer> it = checkedPositions.iterator();
        while (it.hasNext()) {
            int position = it.next();
            if (position < 0 || position >= count) {
                it.remove();
            }
        }
        for (int i = 0; i < count; i++) {
            final int position = i;
            final View tagView = adapter.getViewAt(this, position);
            tagView.setSelected(checkedPositions.contains(position));
            tagView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggle(position, tagView);
                }
            });
            addView(tagView);
        }
    }

    private void toggle(int position, View tagView) {
        if (checkedPositions.remove(position)) {
            tagView.setSelected(false);
            adapter.unSelected(position, tagView);
        } else {
            checkedPositions.add(position);
            tagView.setSelected(true);
            adapter.onSelected(position, tagView);
        }
    }
}
