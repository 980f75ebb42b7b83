/*
 * RecyclerView adapter for the picker grid, filled with images copied from the host session's
 * buckets. Adapter position 0 is always a header row, either a native ad wrapped in a FrameLayout
 * or an empty View, and it spans the full row under a GridLayoutManager. Every image position is
 * shifted by one, so getImage(p) reads images[p - 1]. A cell click goes to the session's
 * SelectionManager and takes one of three paths, chosen by selectionMode and by whether that
 * manager is multi-select. updateSelectionBadge then redraws the tapped cell's overlay and count,
 * and selectedPosition decides when the whole list must be refreshed instead.
 */
package com.lorrelio.manly_pro.gallery;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrelio.manly_pro.R;
import com.lorrelio.manly_pro.home.ImageEntity;
import com.lorrelio.manly_pro.home.ImageSizes;
import com.lorrelio.manly_pro.main.fragment.double_list.filter.imageloader.ImageLoader;
import com.lorrelio.manly_pro.utils.AppContext;
import com.lorrelio.manly_pro.utils.DensityUtils;
import com.lorrelio.manly_pro.utils.NativeAdUtils;
import com.lorrelio.manly_pro.utils.debounce.SingleClickListener;

import java.util.ArrayList;
import java.util.List;

public class ImageAdapter extends RecyclerView.Adapter {
// ++++++++++++++++++++++++++++++++++++++++++++++++++++++
//                         实例                          +
// ------------------------------------------------------


    //  界面
    private View headerView; // 广告界面

    //  私有数据
    private final List<com.lorrelio.manly_pro.home.ImageEntity> images = new ArrayList<com.lorrelio.manly_pro.home.ImageEntity>(); // 图片缓存
    /**
     * Gives access to the picker session, which is fetched through it on every use rather than
     * stored in this adapter.
     */
    private PickerHost host; // 主信息
    /**
     * Passed to NativeAdUtils when the ad header is built.
     */
    private Activity activity; // 关联活动
    private SelectionManager.SelectionListener selectionListener; // 选择修改监听器
    /**
     * When true, every cell click just calls selectImage, and updateSelectionBadge hides the
     * overlay even on selected images.
     */
    private boolean selectionMode; // 是否选择状态
    /**
     * Adapter position of the last clicked cell, or -1 for none. A later click on another position
     * while this is set triggers notifyDataSetChanged so the old cell is redrawn. The remove
     * button resets it to -1.
     */
    private int selectedPosition = -1;

    /**
     * Bound to the main looper, so reloadImages can post the list swap and the notification from
     * any thread.
     */
    private Handler mainHandler; // 主线程句柄

    // ------------------------------------------------------
    //                         实例                          -
// ------------------------------------------------------


// ++++++++++++++++++++++++++++++++++++++++++++++++++++++
//                 公开方法，表现层接口                  +
// ------------------------------------------------------

    // 图片包裹
    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        /**
         * Shared by all holders and incremented under the class lock, so holders created on
         * different threads still get distinct ids.
         */
        private static int nextId = 0;
        public ImageView thumbnail; // 图片视图
        public View chosenOverlay; // 选择层
        public View removeButton; // 移除按钮
        public TextView countText; // 计数文本
        /**
         * Assigned once from nextId, so holders are numbered 0, 1, 2 ... in creation order.
         */
        public int id; // ID

        public ItemViewHolder(View view) {
            super(view);
            synchronized (ItemViewHolder.class) {
                id = nextId++;
            }
        }
    }


    // 创建 Holder
    public ItemViewHolder createItemHolder(ViewGroup parent, int position) {
        // The second argument is the view type passed on by onCreateViewHolder, not an adapter
        // position. Type 0 is the header.
        if (position == 0) {
            if (NativeAdUtils.shouldShowAds()) {
                // Inflated without a parent, so its size comes from the WRAP_CONTENT params given
                // to addView below.
                headerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.native_ad_gallery, null);
                FrameLayout frameLayout = new FrameLayout(parent.getContext());

                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT);
                // 6 dp on each side, converted to pixels for the screen density.
                int margin = DensityUtils.dpToPx(6.0F);
                params.setMargins(margin, margin, margin, margin);
                frameLayout.addView(headerView, params);

                NativeAdUtils.showNativeAd(activity, headerView);

                // The header holder leaves thumbnail, overlay, button and text null. This works
                // because bindItemHolder returns before touching them for type 0.
                return new ItemViewHolder(frameLayout);
            } else {
                // An empty placeholder still occupies position 0 when ads are off, so the
                // one-position shift of images holds in both cases.
                return new ItemViewHolder(new View(parent.getContext()));
            }
        }

        // 创建视图
        View rootView = AppContext.inflateDeprecated(R.layout.item_image_picker_recycler, parent, false);
        final ItemViewHolder holder = new ItemViewHolder(rootView);
        holder.thumbnail = (ImageView) rootView.findViewById(R.id.image_picker_image);
        holder.chosenOverlay = rootView.findViewById(R.id.image_picker_image_chosen);

        // Looked up in both modes, but only wired and used when the selection is multi-select.
        holder.removeButton = rootView.findViewById(R.id.image_picker_image_remove); // 单选不需要
        holder.countText = (TextView) rootView.findViewById(R.id.image_picker_image_text); // 单选不需要

        // 绑定事件
        if (isSelectable()) { // 单选时隐藏移除按钮与计数
            holder.removeButton.setVisibility(View.GONE);
            holder.countText.setVisibility(View.GONE);
        } else { // 多选时可移除
            holder.removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // May be -1 while the holder is not bound to a position, which the range check
                    // below rejects.
                    int position = holder.getAdapterPosition();
                    if (host.getPickerSession() == null || (position < 0 || position >= getItemCount())) {
                        return;
                    }

                    ImageEntity image = getImage(position);
                    SelectionManager selection = host.getPickerSession().getSelection();
                    // The image is removed only if it is currently selected. The count callback
                    // below fires either way.
                    int selectedIndex = selection.indexOfImage(image);
                    if (selectedIndex >= 0) {
                        selection.removeSelectedAt(selectedIndex);
                    }
                    selectionListener.onSizeUpdated(selection.getSelectedImages().size());
                    updateSelectionBadge(holder, position);
                    // Clearing the last click means the next click will not force a full list
                    // refresh.
                    selectedPosition = -1;
                }
            });
        }
        // The handling runs in onSafeClick of SingleClickListener rather than in onClick.
        holder.itemView.setOnClickListener(new SingleClickListener() {
            @Override
            public void onSafeClick(View v) {
                int position = holder.getAdapterPosition();
                if (position < 0 || position >= getItemCount()) {
                    return;
                }

                ImageEntity image = getImage(position);
                // Clicks on an image whose file is not on disk are ignored.
                if (!image.getFile().exists()) {
                    return; // 不存在文件
                }

                if (host.getPickerSession() == null) {
                    return;
                }

                SelectionManager selection = host.getPickerSession().getSelection();

                // Here each click simply hands the image to selectImage, with no toggling and no
                // refresh.
                if (selectionMode) { // 只能选择一张图
                    selection.selectImage(v, image, selectionListener);
                } else if (isSelectable()) { // 单选：再次点击已选图片则取消
                    int selectedIndex = selection.indexOfImage(image); // 是否已经选择了 index
                    if (selectedIndex < 0) {
                        selection.selectImage(v, image, selectionListener);
                        // Example: selectedPosition is 3 and position 7 is clicked, so the whole
                        // list is refreshed to clear the badge on cell 3.
                        if (selectedPosition >= 0 && selectedPosition != position) {
                            notifyDataSetChanged();
                        }
                    } else {
                        selection.removeSelectedAt(selectedIndex);
                        selectionListener.onSizeUpdated(selection.getSelectedImages().size());
                    }
                } else { // 多选
                    // Multi-select calls selectImage even for an image already selected. The badge
                    // counts matching entries, and removal goes through the remove button.
                    selection.selectImage(v, image, selectionListener);
                    if (selectedPosition >= 0 && selectedPosition != position) {
                        notifyDataSetChanged();
                    }
                }

                updateSelectionBadge(holder, position);
                // Recorded after the badge update, so the comparison above always sees the
                // previous click.
                selectedPosition = position;
            }
        });
        return holder;
    }

    /**
     * Defaults to true (single) when reading the mode throws, for example because the session is
     * null.
     */
    private boolean isSelectable() {
        boolean isSingle = true;
        try {
            isSingle = !host.getPickerSession().getSelection().isMultiSelect();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isSingle;
    }

    // 绑定 Holder
    public void bindItemHolder(final ItemViewHolder holder, final int position) {
        // The header holder has no image views to fill.
        if (holder.getItemViewType() == 0) {
            return;
        }

        // The image is looked up by the holder's current adapter position, not by the position
        // argument.
        ImageEntity image = getImage(holder.getAdapterPosition());

        if (image != null) {
            int[] sz = ImageSizes.thumbnailSize(image, null);
            // A zero side means no usable size is known, so the load falls back to 100 by 100.
            if (sz[0] == 0 || sz[1] == 0) { // 预设图片大小
                sz[0] = 100;
                sz[1] = 100;
            }
            // RGB_565 uses two bytes per pixel and drops alpha, which halves thumbnail memory
            // compared with ARGB_8888.
            ImageLoader.getInstance(holder.thumbnail.getContext())
                    .load(image.getFile())
                    .config(Bitmap.Config.RGB_565)
                    .resize(sz[0], sz[1])
                    .noFade()
                    .centerCrop()
                    .into(holder.thumbnail);

            updateSelectionBadge(holder, position);
        }

    }


    // 更新选择标志
    // 将选择标志更新到位置上
    private void updateSelectionBadge(ImageAdapter.ItemViewHolder holder, int position) {
        // The position argument is ignored. The holder's live adapter position is checked and used
        // instead.
        if (holder.getAdapterPosition() < 0 || holder.getAdapterPosition() >= getItemCount()) {
            return; // out-of-bounds
        }

        ImageEntity image = getImage(holder.getAdapterPosition());
        if (image == null) {
            return;
        }

        // The overlay shows only when a session exists, the image is in its selection, and
        // selectionMode is off. Every other case hides it.
        if (host.getPickerSession() != null && host.getPickerSession().getSelection().indexOfImage(image) >= 0) {
            if (!selectionMode) {
                int count = 0;
                // Multi-select only. The count is the number of selected entries whose native id
                // equals this image's, and entries with a null id are skipped. Example: selection
                // [A, B, A] viewed on image A gives "2".
                if (!isSelectable()) {
                    for (ImageEntity item : host.getPickerSession().getSelection().
                            getSelectedImages()) {
                        if (ImageEntity.getIdForNative(item) == null) {
                        } else count = ImageEntity.getIdForNative(item).equals(ImageEntity.getIdForNative(image)) ? count+1 : count;
                    }
                    holder.countText.setText(count+"");
                }
                holder.chosenOverlay.setVisibility(View.VISIBLE);
            } else {
                holder.chosenOverlay.setVisibility(View.GONE);
            }
        } else {
            holder.chosenOverlay.setVisibility(View.GONE);
        }
    }

    /**
     * Stable ids come from getItemId. The initial load runs here, so when the adapter is built on
     * the main thread the list is filled before setAdapter.
     */
    public ImageAdapter(Activity activity, PickerHost host, SelectionManager.SelectionListener selectionListener) {
        setHasStableIds(true);
        this.activity = activity;
        this.selectionListener = selectionListener;
        this.host = host;
        this.mainHandler = new Handler(Looper.getMainLooper());
        reloadImages();
    }


    /**
     * getImages is called before clear, so if the session is missing or throws, the previous list
     * stays. On the main thread the list changes at once; from other threads the list change runs
     * later on the main thread. The notification always runs later on the main thread.
     */
    public synchronized void reloadImages() {
        // Stays null when reading the session throws. replaceImages then leaves the current list
        // untouched.
        List<com.lorrelio.manly_pro.home.ImageEntity> loaded = null;
        try {
            loaded = new ArrayList<com.lorrelio.manly_pro.home.ImageEntity>(host.getPickerSession().getBuckets().getImages());
        } catch (Exception e) {
            e.printStackTrace();
        }
        final List<com.lorrelio.manly_pro.home.ImageEntity> imageEntities = loaded;
        // Captured as final so the posted task knows whether the swap has already been done.
        final boolean onMain = Looper.myLooper() == Looper.getMainLooper();
        if (onMain) {
            replaceImages(imageEntities);
        }
        try {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The swap happens exactly once, either directly above or here.
                    if (!onMain) {
                        replaceImages(imageEntities);
                    }
                    notifyDataSetChanged();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void replaceImages(List<com.lorrelio.manly_pro.home.ImageEntity> imageEntities) {
        if (imageEntities == null) {
            return;
        }
        images.clear();
        images.addAll(imageEntities);
    }

    /**
     * Maps an adapter position to images[position - 1], and returns null for the header or an
     * out-of-range position. Example: with 3 images the count is 4, positions 1 to 3 read indices
     * 0 to 2, and positions 0 and 4 give null.
     */
    public ImageEntity getImage(int position) {

        if (position < 1 || position >= getItemCount())
            return null;

        return images.get(position - 1);
    }

    /**
     * Sets no notification. The flag affects later clicks and later badge updates.
     */
    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
    }

    // ------------------------------------------------------
    //                 公开方法，表现层接口                  -
// ------------------------------------------------------

    @Override
    public long getItemId(int position) {
        // The id is the hash of the image's native id, or -1 when that id is null.
        String key = ImageEntity.getIdForNative(getImage(position));
        return key == null ? -1 : key.hashCode();
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? 0 : 1;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

        RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();

        // A full-width header is arranged only under a GridLayoutManager. With the fragments' four
        // columns, the header takes span 4 and each image takes 1.
        if (lm instanceof GridLayoutManager) {
            final GridLayoutManager gridLayoutManager = (GridLayoutManager) lm;

            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {

                @Override
                public int getSpanSize(int position) {
                    return getItemViewType(position) == 0
                            ? gridLayoutManager.getSpanCount()
                            : 1;
                }
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup itemLayout, int viewType) {
        // The view type is handed on as createItemHolder's second argument.
        return createItemHolder(itemLayout, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindItemHolder((ItemViewHolder) viewHolder, position);

    }

    @Override
    public int getItemCount() {
        // The count is never below 1 because of the header row, so an image-less grid reports 1.
        return images.size() + 1;
    }

}
