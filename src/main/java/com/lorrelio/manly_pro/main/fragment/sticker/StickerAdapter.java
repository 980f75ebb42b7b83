/*
 * Binds a list of sticker materials into square grid cells, each half the screen width minus 12 dp
 * per side. Each cell shows a thumbnail and one badge chosen from download state, pro status and
 * whether the file exists on disk. Tapping a cell opens the pro screen, starts a download or
 * passes the local file to the StickerListener. Tapping the badge of a downloaded sticker toggles
 * its favourite flag in Realm and in the in-memory list. Clicks and download callbacks redraw the
 * whole list through main-thread posts, so badges follow FileDownloader state.
 */
package com.lorrelio.manly_pro.main.fragment.sticker;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorrelio.manly_pro.R;
import com.lorrelio.manly_pro.main.fragment.double_list.adapter.DownloadCallback;
import com.lorrelio.manly_pro.pro.ProActivity;
import com.lorrelio.manly_pro.utils.CachedMaterial;
import com.lorrelio.manly_pro.utils.DensityUtils;
import com.lorrelio.manly_pro.utils.FileDownloader;
import com.lorrelio.manly_pro.utils.RealmManager;
import com.lorrelio.manly_pro.utils.ScreenUtils;
import com.lorrelio.manly_pro.utils.analytic.EventLogger;
import com.lorrelio.manly_pro.utils.data_service.MaterialsInfoEntity;
import com.lorrelio.manly_pro.utils.debounce.SingleClickListener;
import com.lorrelio.manly_pro.utils.showme.BillingHelper;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

public class StickerAdapter extends RecyclerView.Adapter<StickerViewHolder> {

    /**
     * 0 for "accessories", 2 for "tattoo", and left at the default 0 for any other type; sent to
     * the listener with type.
     */
    private int categoryId;


    private Context context;
    private List<MaterialsInfoEntity> materials;
    private StickerListener listener;
    private String type = "";

    public StickerAdapter(Context context, String type) {
        this.context = context;
        this.type = type;
        if ("accessories".equals(type)) {
            categoryId = 0;
        } else if ("tattoo".equals(type)) {
            categoryId = 2;
        }
    }

    @Override
    public StickerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_sticker, parent, false);
        return new StickerViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final StickerViewHolder holder, final int position) {

        // materials comes from setMaterials; while it is null or empty getItemCount returns 0, so
        // no cell is bound.
        final MaterialsInfoEntity entity = materials.get(position);
        final String url = entity.originalUrl;

        ViewGroup.LayoutParams params = holder.parentLayout.getLayoutParams();

        holder.progressBar.setVisibility(View.VISIBLE);
        // The thumbnail is resized to the cell's size; for example, on a 1080 px wide screen where
        // dpToPx(12) gives 36 px, it is 540 - 36 = 504 px square.
        Picasso.with(context)
                .load(entity.thumbnailUrl)
                .resize(ScreenUtils.getScreenWidth() / 2 - DensityUtils.dpToPx(12.0F), ScreenUtils.getScreenWidth() / 2 - DensityUtils.dpToPx(12.0F))
                .into(holder.stickerImage, new Callback() {
                    @Override
                    public void onSuccess() {
                        // The spinner is hidden on error as well, so a failed load leaves an empty
                        // cell instead of a spinning one.
                        holder.progressBar.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onError() {
                        holder.progressBar.setVisibility(View.INVISIBLE);
                    }
                });

        params.width = ScreenUtils.getScreenWidth() / 2 - DensityUtils.dpToPx(12.0F);
        params.height = ScreenUtils.getScreenWidth() / 2 - DensityUtils.dpToPx(12.0F);
        holder.parentLayout.setLayoutParams(params);

        final File file = MaterialsInfoEntity.getFile(holder.itemView.getContext(), entity);

        // Badge precedence: an active download shows the shadow overlay and hides the badge;
        // otherwise a vip item while billing is not ready shows the pro icon; otherwise a
        // downloaded file shows the heart and a missing file shows the download icon.
        if (Boolean.valueOf(FileDownloader.isDownloading(url))) {
            holder.shadowImage.setVisibility(View.VISIBLE);
            holder.signImage.setVisibility(View.INVISIBLE);
        }else if(!BillingHelper.getInstance().isReady() && entity.isVip != 0){
            holder.shadowImage.setVisibility(View.INVISIBLE);
            holder.signImage.setVisibility(View.VISIBLE);
            holder.signImage.setImageResource(R.drawable.icon_pro);
        }
        else {
            if (file.exists()) {
                holder.shadowImage.setVisibility(View.INVISIBLE);
                holder.signImage.setVisibility(View.VISIBLE);
                holder.signImage.setImageResource(R.drawable.xml_like_stoe);//小红心

                Log.e("msc", "entity.isFavourite" + entity.isFavourite);

                // The heart drawable's selected state tracks isFavourite, with 1 meaning
                // favourite.
                if(entity.isFavourite == 1){//小红心
                    holder.signImage.setSelected(true);//小红心
                }else {
                    holder.signImage.setSelected(false);//小红心
                }

            } else {
                holder.shadowImage.setVisibility(View.INVISIBLE);
                holder.signImage.setVisibility(View.VISIBLE);
                holder.signImage.setImageResource(R.drawable.downloadstore_32);//下载
            }
        }

        holder.itemView.setOnClickListener(new SingleClickListener() {
            @Override
            public void onSafeClick(View v) {
                // The same pro gate as the badge, so a locked item never starts a download.
                if(!BillingHelper.getInstance().isReady() && entity.isVip != 0){
                    ProActivity.start(v.getContext());
                }else {
                    // A tap on an item that is already downloading does nothing.
                    if (!FileDownloader.isDownloading(url)) {
                        if (!file.exists())
                            download(url, entity);
                        else
                            listener.onStickerReady(entity, file, categoryId, type);
                        // The redraw is posted so the cell's badge is refreshed after this tap.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                notifyDataSetChanged();
                            }
                        });
                    }
                }
            }
        });

        //操作收藏
        holder.signImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Badge taps use the same pro gate; past it, a downloaded file toggles the
                // favourite flag, and a missing file starts a download instead.
                if(!BillingHelper.getInstance().isReady() && entity.isVip != 0){
                    ProActivity.start(holder.itemView.getContext());
                }else {
                    if (file.exists()) {
                        // Realm is opened, the CachedMaterial row whose uniqueID matches is
                        // toggled, and Realm is closed again, all within this one tap.
                        RealmManager.getInstance().getRealm(context);
                        RealmManager.getInstance().toggleFlag(CachedMaterial.class, "uniqueID", entity.uniqueID);
                        RealmManager.getInstance().close();

                        Log.e("msc", "entity.isFavourite = " + entity.isFavourite);
                        MaterialsInfoEntity e = materials.get(position);
                        // The in-memory flag is flipped to match: 1 becomes 0 and any other value
                        // becomes 1.
                        e.isFavourite = e.isFavourite == 1? 0:1;
                        materials.set(position, e);
                        holder.signImage.setSelected(e.isFavourite == 1);
                    }else {
                        download(url, entity);
                    }
                    notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Starts a download and refreshes the list when it starts and when it finishes, posting
     * notifyDataSetChanged to the main looper whatever thread FileDownloader calls back on.
     */
    private void download(String url, final MaterialsInfoEntity entity) {
        FileDownloader.download(url, new DownloadCallback() {
            @Override
            public void onStart() {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        notifyDataSetChanged();
                    }
                });
            }

            @Override
            public void onProgress(float progress) {

            }

            @Override
            public void onFinished(String path) {
                // log the sticker download
                int resId = entity.uniqueID;
                EventLogger.create2(context);
                EventLogger.logResourceDownload(resId);

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        notifyDataSetChanged();
                    }
                });
            }
        });
    }


    @Override
    public int getItemCount() {
        // Returns 0 when materials is null or empty, otherwise its size.
        return (materials != null && materials.size() > 0) ? materials.size() : 0;
    }


    public void setMaterials(List<MaterialsInfoEntity> materials){
        this.materials = materials;
        notifyDataSetChanged();
    }

    public void setListener(StickerListener listener) {
        this.listener = listener;
    }

    /**
     * Does nothing until setMaterials has supplied a list; afterwards new items are added to that
     * same list.
     */
    public void appendMaterials(List<MaterialsInfoEntity> materials){
        if(this.materials != null){
            this.materials.addAll(materials);
            notifyDataSetChanged();
        }
    }
}
