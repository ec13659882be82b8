/*
 * Presents the inner adapter's rows between a list of header views and a list of footer views, so
 * positions run headers, then inner rows, then footers. Each header and footer gets its own
 * negative view type that encodes its index, and onCreateViewHolder decodes it back to the view.
 * An observer registered in the constructor re-sends every inner change shifted by the header
 * count. Grid and staggered layouts are made to give header and footer rows the full width, and
 * bound RecyclerViewHolders get this wrapper so their item position excludes headers.
 */
package com.alnolia.common.widget.refresh.recyclerview;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps an adapter with header views before its rows and footer views after them. Positions count
 * the headers first; header and footer rows span the whole width in grid and staggered layouts.
 * Changes the inner adapter reports are passed on with the header offset.
 */
public class WrapperAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Header i gets type TYPE_HEADER_BASE - i and footer i gets TYPE_FOOTER_BASE - i, so header 2
     * is -100002 and footer 0 is -200000. Inner view types must stay above -100000, or
     * onCreateViewHolder routes them to a header or footer.
     */
    private static final int TYPE_HEADER_BASE = -100000;
    private static final int TYPE_FOOTER_BASE = -200000;

    @SuppressWarnings("rawtypes")
    private final RecyclerView.Adapter inner;
    private final List<View> headers = new ArrayList<>();
    private final List<View> footers = new ArrayList<>();

    @SuppressWarnings("rawtypes")
    public WrapperAdapter(RecyclerView.Adapter inner) {
        this.inner = inner;
        // Inner positions are shifted by getHeaderCount() at the moment each change arrives.
        inner.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                notifyItemRangeChanged(positionStart + getHeaderCount(), itemCount);
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
                notifyItemRangeChanged(positionStart + getHeaderCount(), itemCount, payload);
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                notifyItemRangeInserted(positionStart + getHeaderCount(), itemCount);
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                notifyItemRangeRemoved(positionStart + getHeaderCount(), itemCount);
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                // Moves are re-sent one row at a time. With 1 header, moving 2 rows from 0 to 5
                // sends 1→6 and then 2→7.
                int offset = getHeaderCount();
                for (int i = 0; i < itemCount; i++) {
                    notifyItemMoved(fromPosition + offset + i, toPosition + offset + i);
                }
            }
        });
    }

    /**
     * Adds a row above the inner rows; add headers before the adapter is set on a list.
     */
    public void addHeaderView(View view) {
        // A view already in the list is ignored, and adding one shifts every later position, so
        // the whole list is refreshed.
        if (!headers.contains(view)) {
            headers.add(view);
            notifyDataSetChanged();
        }
    }

    public void addFooterView(View view) {
        if (!footers.contains(view)) {
            footers.add(view);
            notifyDataSetChanged();
        }
    }

    public int getHeaderCount() {
        return headers.size();
    }

    int getFooterCount() {
        return footers.size();
    }

    boolean hasFooterView(View view) {
        return footers.contains(view);
    }

    private int innerCount() {
        return inner.getItemCount();
    }

    private boolean isHeader(int position) {
        return position < headers.size();
    }

    private boolean isFooter(int position) {
        return position >= headers.size() + innerCount();
    }

    @Override
    public int getItemCount() {
        return headers.size() + innerCount() + footers.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (isHeader(position)) {
            return TYPE_HEADER_BASE - position;
        }
        if (isFooter(position)) {
            // With 1 header and 3 inner rows, position 4 is footer index 4-1-3=0, which gives type
            // -200000.
            return TYPE_FOOTER_BASE - (position - headers.size() - innerCount());
        }
        return inner.getItemViewType(position - headers.size());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Types from -100000 down to -199999 are headers; the index is recovered by the inverse of
        // getItemViewType, so -100002 gives header 2.
        if (viewType <= TYPE_HEADER_BASE && viewType > TYPE_FOOTER_BASE) {
            return new FixedViewHolder(detach(headers.get(TYPE_HEADER_BASE - viewType)));
        }
        if (viewType <= TYPE_FOOTER_BASE) {
            return new FixedViewHolder(detach(footers.get(TYPE_FOOTER_BASE - viewType)));
        }
        return inner.onCreateViewHolder(parent, viewType);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Header and footer views are fixed content, so they have nothing to bind.
        if (holder instanceof FixedViewHolder) {
            return;
        }
        // This lets RecyclerViewHolder.getItemPosition subtract the header rows.
        if (holder instanceof RecyclerViewHolder) {
            ((RecyclerViewHolder) holder).setWrapper(this);
        }
        inner.onBindViewHolder(holder, position - headers.size());
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // The layout manager may be set before the adapter, so the span lookup is applied here as
        // well as by the callers.
        applySpanSizeLookup(recyclerView.getLayoutManager());
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        // Staggered grids have no span lookup, so fixed rows are set to full span through their
        // layout params once attached.
        if (holder instanceof FixedViewHolder) {
            ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
            if (params instanceof StaggeredGridLayoutManager.LayoutParams) {
                ((StaggeredGridLayoutManager.LayoutParams) params).setFullSpan(true);
            }
        }
    }

    /**
     * Makes header and footer rows take a whole row of a grid; inner rows keep the grid's own
     * span sizes.
     */
    void applySpanSizeLookup(RecyclerView.LayoutManager layoutManager) {
        if (!(layoutManager instanceof GridLayoutManager)) {
            return;
        }
        final GridLayoutManager grid = (GridLayoutManager) layoutManager;
        final GridLayoutManager.SpanSizeLookup original = grid.getSpanSizeLookup();
        // This is reached from attach, setAdapter and setLayoutManager, so an already wrapped
        // lookup is left as is instead of wrapping it again.
        if (original instanceof FullSpanLookup) {
            return;
        }
        grid.setSpanSizeLookup(new FullSpanLookup(grid, original));
    }

    private class FullSpanLookup extends GridLayoutManager.SpanSizeLookup {
        private final GridLayoutManager grid;
        private final GridLayoutManager.SpanSizeLookup original;

        FullSpanLookup(GridLayoutManager grid, GridLayoutManager.SpanSizeLookup original) {
            this.grid = grid;
            this.original = original;
        }

        @Override
        public int getSpanSize(int position) {
            if (isHeader(position) || isFooter(position)) {
                return grid.getSpanCount();
            }
            // Inner rows get the original lookup's size at their inner position, or 1 when the
            // grid has no lookup.
            return original == null ? 1 : original.getSpanSize(position - headers.size());
        }
    }

    /**
     * A header or footer view may have been added to a parent by an earlier holder.
     */
    private static View detach(View view) {
        // A view can have only one parent, and a fixed view may still sit in the item view of an
        // earlier holder of the same type, so it is removed from there first.
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        // A view without params gets a full-width, wrap-height row.
        if (view.getLayoutParams() == null) {
            view.setLayoutParams(new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        return view;
    }

    private static class FixedViewHolder extends RecyclerView.ViewHolder {
        FixedViewHolder(View itemView) {
            super(itemView);
        }
    }
}
