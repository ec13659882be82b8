// Stand-in for the zhy FlowLayout library (com.zhy.view.flowlayout), which can't be had here.
// A small working replacement written from the app's callers.
package com.zhy.view.flowlayout;

import android.view.View;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Supplies the tag views of a TagFlowLayout and hears which tags the user selects.
 * The adapter keeps a reference to the list: change the list, then call notifyDataChanged().
 */
public abstract class TagAdapter<T> {

    /** How the adapter tells its TagFlowLayout about changes. */
    interface OnDataChangedListener {
        /** The data changed: rebuild the tag views, keeping the selection. */
        void onChanged();

        /** setSelectedList was called: rebuild with exactly these positions selected. */
        void onSelectionSet(Set<Integer> positions);
    }

    private final List<T> datas;
    private final Set<Integer> selectedList = new HashSet<>();
    private OnDataChangedListener onDataChangedListener;

    public TagAdapter(List<T> datas) {
        this.datas = datas;
    }

    public int getCount() {
        return datas == null ? 0 : datas.size();
    }

    public T getItem(int position) {
        return datas.get(position);
    }

    /** The view of the tag at {@code position}; a new view each call. */
    public abstract View getView(FlowLayout parent, int position, T t);

    /** A tap selected the tag at {@code position}; {@code view} is its view from getView. */
    public void onSelected(int position, View view) {
    }

    /** A tap unselected the tag at {@code position}; {@code view} is its view from getView. */
    public void unSelected(int position, View view) {
    }

    public void notifyDataChanged() {
        if (onDataChangedListener != null) {
            onDataChangedListener.onChanged();
        }
    }

    /**
     * Marks these positions as the selected tags, replacing the selection. onSelected is not
     * called for them: getView draws them as the adapter sees fit.
     */
    public void setSelectedList(Set<Integer> positions) {
        selectedList.clear();
        if (positions != null) {
            selectedList.addAll(positions);
        }
        if (onDataChangedListener != null) {
            onDataChangedListener.onSelectionSet(selectedList);
        }
    }

    Set<Integer> getSelectedList() {
        return selectedList;
    }

    void setOnDataChangedListener(OnDataChangedListener listener) {
        this.onDataChangedListener = listener;
    }

    View getViewAt(FlowLayout parent, int position) {
        return getView(parent, position, getItem(position));
    }
}
