/*
 * Shows hex color strings as colored circles in a RecyclerView, keeps one selected entry, and
 * reports taps through ColorChooseListener. The constructor copies the array and preselects its
 * first color. setSelectedColor and taps update selectedColor and selectedPosition, and bindItem
 * reads selectedPosition to mark the chosen circle. scrollToPosition returns one shared smooth
 * scroller that brings the target item to the vertical middle of the list.
 */
package com.lorrelio.manly_pro.main.activity;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorrelio.manly_pro.R;
import com.lorrelio.manly_pro.main.fragment.double_list.WrapContentLinearLayoutManager;
import com.lorrelio.manly_pro.utils.AppContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Color selection adapter
 */
class ColorAdapter extends RecyclerView.Adapter {

    private ColorChooseListener listener;

    private String selectedColor = "#FED2C7";

    /**
     * Index into colors of the selected entry, or -1 when none matches.
     */
    private int selectedPosition = -1;

    private Context context;

    private List<String> colors;

    private LinearSmoothScroller scroller;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((ColorViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    /**
     * The colors array must hold at least one entry, since index 0 is preselected.
     */
    public ColorAdapter(ColorChooseListener listener, String[] colors, Context context) {
        this.listener = listener;
        this.context = context;
        if (this.colors == null) {
            this.colors = new ArrayList<String>();
        }

        for (String color : colors) {
            this.colors.add(color);
        }

        // Set the default selected first color
        if (this.colors != null)
            setSelectedColor(this.colors.get(0));

        // Small rolling utility class
        scroller = new LinearSmoothScroller(this.context) {
            @Override
            public PointF computeScrollVectorForPosition(int targetPosition) {
                // Requires the RecyclerView to use a WrapContentLinearLayoutManager, or this cast
                // fails.
                return ((WrapContentLinearLayoutManager) getLayoutManager()).computeScrollVectorForPosition(targetPosition);
            }

            @Override
            public int calculateDyToMakeVisible(View view, int snapPreference) {
                int dy = 0;
                final RecyclerView.LayoutManager layoutManager = getLayoutManager();
                if (layoutManager != null && layoutManager.canScrollVertically())
                {

                    final RecyclerView.LayoutParams lp =(RecyclerView.LayoutParams)view.getLayoutParams();
                    final int top = layoutManager.getDecoratedTop(view) - lp.topMargin;
                    final int bottom = layoutManager.getDecoratedBottom(view) + lp.bottomMargin;

                    // Widens the item's bounds by the free space around a centered item, so
                    // fitting them to the list puts the item in the middle. Example: a list height
                    // of 1000 and a dimension of 100 give an offset of 450. An item at 200..300
                    // becomes -250..750, and fitting its start to top padding 0 yields 250, which
                    // moves the item to 450..550.
                    final int offset = (int) (getLayoutManager().getHeight() / 2 - AppContext.getDimension2(R.dimen.color_choose_width) / 2.0F);
                    dy = calculateDtToFit(top - offset, bottom + offset, layoutManager.getPaddingTop(),
                            layoutManager.getHeight() - layoutManager.getPaddingBottom(), snapPreference);
                }
                return dy;
            }
        };
    }

    /**
     * Set the selected color
     * @param color                 color in Hexadecimal
     */
    public void setSelectedColor(String color) {
        this.selectedColor = color;
        // indexOf returns the first match, so a color listed twice selects its earliest position,
        // and an unknown color gives -1, so no circle shows as selected.
        this.selectedPosition = this.colors == null ? -1 : this.colors.indexOf(color);
    }

    /**
     * Get the selected color
     * @return                      The parsed color value
     */
    public int getSelectedColor() {
        return Color.parseColor(this.selectedColor);
    }

    public ColorViewHolder createItemHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_color_choose, parent, false);
        return new ColorViewHolder(view);
    }

    public void bindItem(final ColorViewHolder holder, final int position)
    {
        final String color = this.colors.get(position);

        Log.e("msc", Color.parseColor(color) + "  ");

        holder.colorCircle.setColors(Color.parseColor(color), Color.parseColor(color));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onColorChosen(Color.parseColor(color), position); // callback function
                ColorAdapter.this.setSelectedColor(color);
                // Overrides the index from setSelectedColor so that, with duplicate colors, the
                // tapped copy is the one highlighted.
                ColorAdapter.this.selectedPosition = position;
                // Rebinds all items so the old mark clears and the new one shows; binding the
                // selected item calls onColorChosen once more.
                ColorAdapter.this.notifyDataSetChanged();
            }
        });
        // Feedback on selected or not
        if (position != this.selectedPosition) {
            holder.colorCircle.setSelected(false);
        }
        else {
            holder.colorCircle.setSelected(true);
            // Reports the selected color on every bind of that item, including the first layout
            // after construction.
            listener.onColorChosen(Color.parseColor(color), position); // callback function
        }
    }

    @Override
    public int getItemCount() {
        // Revise the count of items based on actual condition
        return this.colors == null || this.colors != null && this.colors.size() <= 0 ? 0 : this.colors.size();
    }

    /**
     * Fix the items to roll over the center
     *
     * @param position                  The location of selected item
     * @return                          The scroller targeting that position, or the first one if out of range
     */
    public LinearSmoothScroller scrollToPosition(final int position)
    {
        // Any index outside 0..count-1 falls back to the first item.
        if (position >= 0 && position < getItemCount()) {
            this.scroller.setTargetPosition(position);
        } else {
            this.scroller.setTargetPosition(0);
        }

        // Returns the same instance on every call; nothing scrolls until the caller starts it, for
        // example with the layout manager's startSmoothScroll.
        return this.scroller;
    }

}
