package com.alnolia.common.widget.refresh.recyclerview;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * An adapter of one row layout over a list. Subclasses fill a row in {@link #convert}. The list
 * given last is kept as is (not copied) in {@code data}.
 */
public abstract class BaseRecyclerAdapter<T> extends RecyclerView.Adapter<RecyclerViewHolder> {

    protected Context context;
    protected List<T> data;
    protected int layoutResId;

    /**
     * @param data may be null (no rows)
     */
    public BaseRecyclerAdapter(Context context, List<T> data, int layoutResId) {
        this.context = context;
        this.layoutResId = layoutResId;
        this.data = data;
    }

    @Override
    public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context ctx = context != null ? context : parent.getContext();
        View itemView = LayoutInflater.from(ctx).inflate(layoutResId, parent, false);
        return new RecyclerViewHolder(ctx, itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerViewHolder holder, int position) {
        convert(holder, data.get(position));
    }

    @Override
    public int getItemCount() {
        return data == null ? 0 : data.size();
    }

    public abstract void convert(RecyclerViewHolder holder, T item);

    /**
     * Shows the given list (kept, not copied) and refreshes all rows.
     */
    public void setData(List<T> items) {
        this.data = items;
        notifyDataSetChanged();
    }

    public int getLayoutRes() {
        return layoutResId;
    }
}
