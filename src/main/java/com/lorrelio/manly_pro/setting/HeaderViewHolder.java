/*
 * Holds the title and description text views of a header row. The adapter that creates it finds
 * both views in the inflated layout and passes them in through the setters before any binding.
 */
package com.lorrelio.manly_pro.setting;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

public class HeaderViewHolder extends RecyclerView.ViewHolder {

    private TextView titleView;
    private TextView contentView;

    public HeaderViewHolder(View itemView) {
        super(itemView);
    }

    public TextView getTitleView() {
        return titleView;
    }

    public TextView getContentView() {
        return contentView;
    }

    public void setContentView(TextView contentView) {
        this.contentView = contentView;
    }

    public void setTitleView(TextView titleView) {
        this.titleView = titleView;
    }
}
