/*
 * Holds the views of one choice row in the photo-size list: its label, the arrow that is visible
 * only on the selected choice, and a bottom view. The adapter finds these in the inflated layout
 * and passes them in through the setters, not through the constructor.
 */
package com.lorrelio.manly_pro.setting;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

public class CheckboxViewHolder extends RecyclerView.ViewHolder {

    private TextView textView;
    private View arrowView;
    private View bottomView;

    public CheckboxViewHolder(View itemView) {
        super(itemView);
    }

    public View getBottomView() {
        return bottomView;
    }

    public void setBottomView(View bottomView) {
        this.bottomView = bottomView;
    }

    public TextView getTextView() {
        return textView;
    }

    public void setTextView(TextView textView) {
        this.textView = textView;
    }

    public View getArrowView() {
        return arrowView;
    }

    public void setArrowView(View arrowView) {
        this.arrowView = arrowView;
    }

}
