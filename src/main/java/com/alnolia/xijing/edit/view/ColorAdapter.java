/*
 * Shows color swatches in a RecyclerView, one ColorView per color, reports the tapped swatch's
 * color to a listener and highlights the tapped position.
 */
package com.alnolia.xijing.edit.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.alnolia.xijing.widget.ColorView;

import java.util.ArrayList;
import java.util.List;

public class ColorAdapter extends RecyclerView.Adapter<ColorAdapter.ColorViewHolder> {

    private Context context;
    private List<Integer> colors;
    /**
     * Holds the adapter position of the highlighted swatch, not a color value. It starts at 0, so
     * the first swatch shows as selected before any tap.
     */
    private int selectedColor;

    private OnColorSelectedListener listener;

    public ColorAdapter(Context context) {
        this.context = context;
        this.colors = new ArrayList<>();
    }

    /**
     * Copies the given colors into the adapter's own list, so later changes to the caller's list
     * do not show until this is called again.
     */
    public void setColors(List<Integer> colors) {
        this.colors.clear();
        this.colors.addAll(colors);
        notifyDataSetChanged();
    }

    @Override
    public ColorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ColorView view = new ColorView(context);
        return new ColorViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ColorViewHolder holder, int position) {
        holder.bind(colors.get(position), position);
    }

    @Override
    public int getItemCount() {
        return colors == null ? 0 : colors.size();
    }

    public void setOnColorSelectedListener(OnColorSelectedListener listener) {
        this.listener = listener;
    }

    class ColorViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private int position;

        private ColorView colorView;

        public ColorViewHolder(View itemView) {
            super(itemView);
            colorView = (ColorView) itemView;
            colorView.setOnClickListener(this);
        }

        public void bind(int color, int position) {
            this.position = position;
            colorView.setFillColor(color);
            colorView.setSelected(selectedColor == position);
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.onColorSelected(colorView.getFillColor());
                selectedColor = position;
                notifyDataSetChanged();
            }
        }
    }

    public interface OnColorSelectedListener {
        void onColorSelected(int color);
    }
}
