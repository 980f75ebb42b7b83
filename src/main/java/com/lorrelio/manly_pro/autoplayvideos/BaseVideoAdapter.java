/*
 * Subclasses create and bind the list's video rows through these two methods, alongside the usual
 * RecyclerView.Adapter ones.
 */
package com.lorrelio.manly_pro.autoplayvideos;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

/**
 * Adapter of an AAH_CustomRecyclerView: its rows are BaseVideoViewHolders.
 */
public abstract class BaseVideoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public abstract BaseVideoViewHolder createVideoHolder(ViewGroup parent, int viewType);

    public abstract void bindVideoHolder(BaseVideoViewHolder holder, int position);
}
