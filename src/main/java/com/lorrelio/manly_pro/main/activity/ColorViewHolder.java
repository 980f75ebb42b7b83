/*
 * Holds one row of the color list and caches its ColorCircleViewPlus, found once by the id
 * item_color, so binding need not search the view again.
 */
package com.lorrelio.manly_pro.main.activity;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.lorrelio.manly_pro.R;
import com.lorrelio.manly_pro.weight.ColorCircleViewPlus;

/**
 * Item of Color Pool
 */
class ColorViewHolder extends RecyclerView.ViewHolder {

    public ColorCircleViewPlus colorCircle;

    public ColorViewHolder(View itemView) {
        super(itemView);

        colorCircle = (ColorCircleViewPlus) itemView.findViewById(R.id.item_color);

    }
}
