/*
 * Recycler adapter that shows the current bucket's images as a grid, where taps change the shared
 * selection. Images come from the picker session's BucketManager and the selection lives in its
 * SelectionManager. Each tap or remove press updates that selection, reports the new size to the
 * SelectionListener and redraws the chosen overlay. isSelectable() is true when the selection is
 * not multi-select, and then a tap toggles the image. In multi-select a tap always adds the image
 * again, the label shows its count and the remove button takes one copy out. singleChoice makes
 * every tap a plain select and hides the overlay.
 */
package com.lorrelio.manly_pro.gallery;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrelio.manly_pro.R;
import com.lorrelio.manly_pro.home.ImageEntity;
import com.lorrelio.manly_pro.home.ImageSizes;
import com.lorrelio.manly_pro.main.fragment.double_list.filter.imageloader.ImageLoader;
import com.lorrelio.manly_pro.utils.AppContext;
import com.lorrelio.manly_pro.utils.debounce.SingleClickListener;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * Adapts image objects to be displayable as grid items
 *
 */

public class ImagePickerAdapter extends RecyclerView.Adapter {


    public static class ImageHolder extends RecyclerView.ViewHolder {
        /**
         * Shared counter that gives each holder a sequential id starting at 0; the increment is
         * synchronized on the class so two holders built concurrently never get the same id.
         */
        private static int nextHolderId = 0;
        public ImageView thumbnail;
        public View chosenOverlay;
        public View removeButton;
        public TextView label;
        public int holderId;

        public ImageHolder(View itemView) {
            super(itemView);
            synchronized (ImageHolder.class) {
                holderId = nextHolderId++;
            }
        }
    }

    private final List<ImageEntity> images = new ArrayList<>();
    private PickerHost folderSource;
    private SelectionManager.SelectionListener listener;

    private Handler handler;

    /**
     * Position of the last tapped image, or -1 before any tap and after a removal; it decides
     * whether another row's overlay may need redrawing.
     */
    private int lastPosition = -1;
    public ImagePickerAdapter(PickerHost folderSource, SelectionManager.SelectionListener listener) {
        // Stable ids come from getItemId, which lets RecyclerView keep views matched to images
        // across the full-list refreshes that reload posts.
        setHasStableIds(true);
        this.listener = listener;
        this.folderSource = folderSource;
        handler = new Handler(Looper.getMainLooper());
        reload();
    }

    /**
     * Any failure while reading the mode, such as a missing session, falls back to true, the
     * non-multi-select behaviour.
     */
    private boolean isSelectable() {
        try {
            return !folderSource.getPickerSession().getSelection().isMultiSelect();
        } catch (Exception ex) {
            ex.printStackTrace();
            return true;
        }
    }

    public ImageHolder createHolder(ViewGroup parent, int viewType) {
        final View view = AppContext.inflateDeprecated(R.layout.item_image_picker_recycler, parent, false);

        final ImageHolder holder = new ImageHolder(view);
        holder.thumbnail = (ImageView) view.findViewById(R.id.image_picker_image);
        holder.chosenOverlay = view.findViewById(R.id.image_picker_image_chosen);
        holder.removeButton = view.findViewById(R.id.image_picker_image_remove);
        holder.label = (TextView) view.findViewById(R.id.image_picker_image_text);

        // The mode is read once, when the holder is created, so an existing holder keeps its
        // remove button and label setup if the mode changes later.
        if (isSelectable()) {
            holder.removeButton.setVisibility(View.GONE);
            holder.label.setVisibility(View.GONE);
        } else {
            holder.removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = holder.getAdapterPosition();
                    // The adapter position is read at click time because the holder may have moved
                    // since it was bound.
                    if (folderSource.getPickerSession() == null || position < 0 || position >= getItemCount()) return;

                    ImageEntity image = getImage(position);
                    SelectionManager selection = folderSource.getPickerSession().getSelection();
                    // Only the occurrence found by indexOfImage is removed, so an image selected
                    // three times drops to two.
                    int selectedIndex = selection.indexOfImage(image);
                    if (selectedIndex >= 0) {
                        selection.removeSelectedAt(selectedIndex);
                    }
                    listener.onSizeUpdated(selection.getSelectedImages().size());
                    updateChosenState(holder, position);
                    // After a removal the next tap does not trigger a full-list refresh.
                    lastPosition = -1;
                }
            });
        }

        holder.itemView.setOnClickListener(new SingleClickListener() {
            @Override
            public void onSafeClick(View v) {
                int position = holder.getAdapterPosition();
                if (position < 0 || position >= getItemCount()) return;

                ImageEntity image = getImage(position);
                if (folderSource.getPickerSession() != null) {
                    SelectionManager selection = folderSource.getPickerSession().getSelection();
                    // Branch order matters: singleChoice takes priority over the selection mode,
                    // non-multi-select then toggles, and multi-select always adds.
                    if (singleChoice) {
                        selection.selectImage(v, image, listener);
                    } else if (isSelectable()) {
                        int index = selection.indexOfImage(image);
                        if (index < 0) {
                            selection.selectImage(v, image, listener);
                            // Tapping a different image than last time refreshes the whole grid so
                            // the previously tapped cell is redrawn; tapping the same image only
                            // updates this cell below.
                            if (lastPosition >= 0 && lastPosition != position) {
                                notifyDataSetChanged();
                            }
                        } else {
                            selection.removeSelectedAt(index);
                            listener.onSizeUpdated(selection.getSelectedImages().size());
                        }
                    } else {
                        selection.selectImage(v, image, listener);
                        if (lastPosition >= 0 && lastPosition != position) {
                            notifyDataSetChanged();
                        }
                    }

                    updateChosenState(holder, position);
                    lastPosition = position;
                }
            }
        });

        return holder;
    }

    public void bindHolder(final ImageHolder holder, int position) {
        // The image is looked up by the holder's current adapter position; a NO_POSITION lookup
        // returns null and the bind is skipped.
        ImageEntity image = getImage(holder.getAdapterPosition());
        if (image != null) {

            int[] sizes = ImageSizes.thumbnailSize(image, null);
            // A zero in either dimension falls back to a 100x100 request.
            if (sizes[0] == 0 || sizes[1] == 0) {
                sizes[1] = sizes[0] = 100;
            }

            // RGB_565 uses two bytes per pixel instead of ARGB_8888's four and has no alpha, which
            // halves thumbnail memory; centerCrop then fills the cell after the resize.
            RequestCreator pt1 = ImageLoader.getInstance(holder.thumbnail.getContext())
                    .load(image.getFile()).config(Bitmap.Config.RGB_565).resize(sizes[0], sizes[1]);

            pt1.noFade().centerCrop().into(holder.thumbnail);
            updateChosenState(holder, position);
        }
    }

    private boolean singleChoice;

    private void updateChosenState(ImageHolder holder, int position) {
        if (holder.getAdapterPosition() < 0 || holder.getAdapterPosition() >= getItemCount()) return;
        ImageEntity image = getImage(holder.getAdapterPosition());

        if(image == null) {
            return;
        }

        boolean isChosen;
        // The overlay shows only when a session exists, the image is in the selection and
        // singleChoice is off.
        if (folderSource.getPickerSession() == null || folderSource.getPickerSession().getSelection().indexOfImage(image) < 0
                || this.singleChoice) {
            isChosen = false;

        } else {
            isChosen = true;
        }
        if (isChosen) {

            // In multi-select the same image can be chosen repeatedly. For example, selected
            // images A, B, A put "2" on A's cell.
            if (!isSelectable()) {
                SelectionManager selection = folderSource.getPickerSession().getSelection();
                List<ImageEntity> imageEntities = selection.getSelectedImages();
                // Count how many times this image is in the selection
                int count = 0;
                for (ImageEntity entity : imageEntities) {

                    // Selected entries with no id are skipped and never add to the count.
                    if (entity.getIdForNative(entity) != null) {
                        if(entity.getIdForNative(entity).equals(image.getIdForNative(image))) {
                            count++;
                        }
                    }

                }
                holder.label.setText(count + "");
            }


            holder.chosenOverlay.setVisibility(View.VISIBLE);
        } else {
            holder.chosenOverlay.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return images.size();
    }

    /**
     * The new list is fetched before the old one is cleared, so if fetching throws the old list is
     * kept; a refresh is posted to the main looper in either case.
     */
    public synchronized void reload() {
        try {
            List<ImageEntity> newImages = folderSource.getPickerSession().getBuckets().getImages();
            images.clear();
            images.addAll(newImages);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public ImageEntity getImage(int position) {
        // Returns null for NO_POSITION or for any position past the end.
        return position == RecyclerView.NO_POSITION || position >= getItemCount() ? null : images.get(position);
    }

    /**
     * The flag is read on each tap and bind, so cells already drawn keep their overlay until they
     * are rebound.
     */
    public void setSingleChoice(boolean singleChoice) {
        this.singleChoice = singleChoice;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((ImageHolder)holder, position);
    }

    @Override
    public long getItemId(int position) {
        ImageEntity image = getImage(position);
        String id = ImageEntity.getIdForNative(image);
        // An image without an id gets NO_ID; any other image uses its id string's hashCode as the
        // stable id.
        return id == null ? RecyclerView.NO_ID : id.hashCode();
    }
}
