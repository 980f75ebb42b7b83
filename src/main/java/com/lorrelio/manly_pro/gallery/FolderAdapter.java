/*
 * Recycler adapter that lists image buckets as clickable rows, each with a name, an image count
 * and a thumbnail from the bucket's first image. The bucket list and current folder come from the
 * host's picker session. A click compares the tapped bucket's id with the current folder's, either
 * sets a new current folder or leaves it unchanged, reloads the list and tells the
 * SelectionListener which case happened. Row views come from the supplied ViewFactory, and every
 * list refresh is posted to the main looper.
 */
package com.lorrelio.manly_pro.gallery;

import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrelio.manly_pro.home.ImageBucket;
import com.lorrelio.manly_pro.home.ImageEntity;
import com.lorrelio.manly_pro.main.fragment.double_list.filter.imageloader.ImageLoader;
import com.lorrelio.manly_pro.utils.AppContext;
import com.lorrelio.manly_pro.utils.DensityUtils;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 *
 * Adapts folder objects to be displayable as grid items
 *
 */

public class FolderAdapter  extends RecyclerView.Adapter {

    public interface SelectionListener {
        void onSelectionCleared();

        void onFolderChanged(ImageBucket folder);
    }

    /**
     * Holds the views that ViewFactory finds in createHolder, so binding does not repeat the
     * lookups.
     */
    protected static class FolderHolder extends RecyclerView.ViewHolder {
        TextView title;
        TextView count;
        ImageView thumbnail;

        public FolderHolder(View itemView) {
            super(itemView);
        }
    }

    public interface ViewFactory {
        public View inflateItem(ViewGroup parent);

        public TextView findTitle(View item);

        public TextView findCount(View item);

        public ImageView findThumbnail(View item);
    }

    private final List<ImageBucket> folders = new ArrayList<ImageBucket>();
    private PickerHost folderSource;
    private SelectionListener listener;
    private ViewFactory viewFactory;
    /**
     * Main-looper handler; notifyDataSetChanged must run on the UI thread, so each refresh is
     * posted through it.
     */
    private Handler handler;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((FolderHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public FolderAdapter(PickerHost source, SelectionListener listener, ViewFactory viewFactory) {
        this.listener = listener;
        this.folderSource = source;
        this.viewFactory = viewFactory;
        this.handler = new Handler(Looper.getMainLooper());
        // The constructor posts one refresh and reloadFolders posts another; reloadFolders
        // dereferences folderSource without a check, so the constructor needs a non-null source.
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
        reloadFolders();
    }

    public ImageBucket getCurrentFolder() {
        try {
            // Any failure while reaching the session yields null, which callers treat as no
            // current bucket.
            return folderSource == null ? null : folderSource.getPickerSession().getBuckets().getCurrentFolder();
        } catch (Exception ex) {
            return null;
        }
    }

    public void selectFolder(int position, ImageBucket folder, SelectionListener listener) {
        if (folderSource != null) {
            ImageBucket prev = getCurrentFolder();
            // Buckets are matched by id rather than by reference, so a freshly loaded bucket still
            // matches the stored one; tapping the current bucket keeps it selected and only
            // reports onSelectionCleared.
            if (folder.getBucketId().equals(prev == null ? null : prev.getBucketId())) {
                reloadFolders();
                if (listener != null) {
                    listener.onSelectionCleared();
                }
            } else {
                folderSource.getPickerSession().getBuckets().setCurrentFolder(folder);
                reloadFolders();
                if (listener != null) {
                    // Reads the current folder back from the session, which now holds the tapped
                    // bucket.
                    listener.onFolderChanged(folderSource.getPickerSession().getBuckets().getCurrentFolder());
                }
            }
        }
    }

    public FolderHolder createHolder(ViewGroup parent, int viewType) {
        final FolderHolder holder = new FolderHolder(viewFactory.inflateItem(parent));
        holder.title = viewFactory.findTitle(holder.itemView);
        holder.count = viewFactory.findCount(holder.itemView);
        holder.thumbnail = viewFactory.findThumbnail(holder.itemView);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The adapter position is -1 while the row is pending removal or not yet laid out,
                // and such clicks are ignored.
                if (holder.getAdapterPosition() < 0 || holder.getAdapterPosition() >= getItemCount()) return;
                int position = holder.getAdapterPosition();
                ImageBucket folder = getFolder(position);
                selectFolder(position, folder, listener);
            }
        });

        return holder;
    }

    public void bindHolder(FolderHolder holder, int position) {
        ImageBucket folder = getFolder(position);
        holder.title.setText(folder.getBucketName());
        // Locale.US keeps the count in ASCII digits whatever the device locale.
        holder.count.setText(String.format(Locale.US, "%d", folder.getImageCount()));
        try {
            // An empty bucket throws here; the catch cancels and clears the thumbnail and the rest
            // of the row still binds.
            ImageEntity image = folder.getImages().get(0);
            RequestCreator pt1 = ImageLoader.getInstance(AppContext.getAppContext()).load(image.getFile());
            // A zero dimension means the size is unknown, so the image loads without a resize.
            if(image.getHeight() != 0 && image.getWidth() != 0) {
                // Picasso treats a 0 target dimension as "keep the aspect ratio". Portrait images
                // are scaled to the view's width, and landscape or square ones to its height. For
                // example, a 3000x4000 photo in a row not yet laid out gets resize(80dp in pixels,
                // 0).
                if(image.getHeight() > image.getWidth()) {
                    int holderWidth = holder.thumbnail.getWidth();
                    // Before layout the view reports 0, so 80dp converted to pixels is used
                    // instead.
                    if (holderWidth <= 0) {
                        holderWidth = DensityUtils.dpToPx(80f);
                    }
                    pt1.resize(holderWidth, 0);
                } else {
                    int holderHeight = holder.thumbnail.getHeight();
                    if (holderHeight <= 0) {
                        holderHeight = DensityUtils.dpToPx(80f);
                    }
                    pt1.resize(0, holderHeight);
                }
            }
            pt1.noFade().into(holder.thumbnail);
        } catch (Exception e) {
            e.printStackTrace();
            // Cancelling stops an earlier request for this recycled view from filling it with
            // another bucket's image after it has been cleared.
            ImageLoader.getInstance(AppContext.getAppContext()).cancelRequest(holder.thumbnail);
            holder.thumbnail.setImageDrawable(null);
        }

        ImageBucket current = getCurrentFolder();
        // The title's selected state marks the current bucket, so the row layout can style it
        // differently.
        if (folder.getBucketId().equals(current == null ? null : current.getBucketId())) holder.title.setSelected(true);
        else holder.title.setSelected(false);
    }

    /**
     * synchronized keeps concurrent reloads from interleaving clear and addAll. getItemCount and
     * getFolder see the new list at once, while the adapter is notified only when the posted
     * runnable runs.
     */
    public synchronized void reloadFolders() {
        this.folders.clear();
        this.folders.addAll(folderSource.getPickerSession().getBuckets().getBuckets());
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

    @Override
    public int getItemCount() {
        return folders.size();
    }

    public ImageBucket getFolder(int position) {
        // Out-of-range positions return null instead of throwing.
        return position < 0 || position >= getItemCount() ? null : folders.get(position);
    }
}
