/*
 * Builds GPU image filters from FilterEntity sources. createFilter dispatches on the entity type:
 * type 1 opens a raw stream that is handed to an EncryptedFilter, and any other type decodes a
 * lookup-table bitmap for a LutFilter. Sources are opened from the entity's file when one is set,
 * otherwise from the app assets by url. Load failures are printed and yield a null filter or a
 * filter with a null bitmap rather than an exception.
 */
package com.lorrelio.manly_pro.utils.bmpprovider;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import cn.beltevo.gpuimageplus.beauty.EncryptedFilter;
import cn.beltevo.gpuimageplus.beauty.LutFilter;

import com.lorrelio.manly_pro.ManlyApplication;
import com.lorrelio.manly_pro.utils.data_service.FilterMaterialsInfoEntity;
import com.squareup.picasso.Picasso;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

public class FilterFactory {


    public static GPUImageFilter createFilter(FilterEntity entity){
        if (entity == null){
            return null;
        }
        if (entity.getType() == 1 ) {
            return createStreamFilter(entity);
        } else {
            return createLutFilter(entity);
        }
    }


    /**
     * Returns null when no stream could be opened, including when the entity has neither a file
     * nor a url. The open stream is given to the filter and is not closed here.
     */
    private static EncryptedFilter createStreamFilter(final FilterEntity entity){
        InputStream stream = null;
        try {
            stream = openStream(entity);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (stream != null) {
            EncryptedFilter mFilter = new EncryptedFilter();
            mFilter.setInputStream(stream);
            return mFilter;
        }
        return null;
    }

    /**
     * The file takes precedence over the url; with neither set, or with a null entity, the result
     * is null rather than an exception.
     */
    public static InputStream openStream(FilterEntity entity) throws IOException {
        InputStream stream = null;
        if (entity != null) {
            if (entity.getFile() != null) {
                stream = openFileStream(entity);
            } else if (entity.getUrl() != null) {
                stream = openAssetStream(entity);
            }
        }
        return stream;
    }

    private static InputStream openFileStream(FilterEntity entity) throws IOException {
        if (entity == null){
            return null;
        }
        return new FileInputStream(entity.getFile());
    }

    private static InputStream openAssetStream(final FilterEntity entity) throws IOException{
        if (entity == null){
            return null;
        }

        // The runnable throws when the entity also carries a file, since lookup by url is meant
        // only for file-less entities; the text returned by toast is passed along with it.
        ManlyApplication.runWithToast(new ManlyApplication.ToastRunnable() {
            @Override
            public String toast() {
                return "debug crash";
            }

            @Override
            public void run() {
                if (entity.getFile() != null){
                    throw new RuntimeException("not a asset filter");
                }
            }
        });
        // The url is a path relative to the assets root, e.g. "filter/C1.avc".
        return ManlyApplication.getAppContext().getAssets().open(entity.getUrl());
    }


    private static LutFilter createLutFilter(final FilterEntity entity){
        LutFilter mLUTFilter = new LutFilter();
        // If the bitmap cannot be loaded, setLutBitmap receives null. createFilter sends every
        // type other than 1 here, so a type such as 2 reaches loadLutBitmap and throws.
        mLUTFilter.setLutBitmap(loadLutBitmap(entity));
        return mLUTFilter;
    }

    /**
     * Only type 0 entities are accepted; others throw. The bitmap is loaded from the entity's
     * file, or from its asset url when no file is set, and a load failure returns null.
     */
    private static Bitmap loadLutBitmap(final FilterEntity entity){
        Bitmap bmp = null;
        if (entity != null) {
            if (entity.getType() != 0) {
                throw new RuntimeException("it is not a lut filter");
            }
            try {
                if (entity.getFile() != null) {
                    // Picasso's get() loads synchronously, so this path must run off the main
                    // thread.
                    bmp = Picasso.with(ManlyApplication.getAppContext()).load(entity.getFile()).get();
                } else if (entity.getUrl() != null) {
                    InputStream in = openAssetStream(entity);
                    // The finally block closes the asset stream even when decoding fails;
                    // decodeStream returns null for undecodable data.
                    try {
                        bmp = BitmapFactory.decodeStream(in);
                    } finally {
                        in.close();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bmp;
    }




    /**
     * Built-in filter records with consecutive ids from 1000000: five stream assets and one
     * lookup-table image, all under filter/.
     */
    private final static List<FilterMaterialsInfoEntity> presets;

    static {
        presets = new ArrayList<>();
        presets.add(new FilterMaterialsInfoEntity(1000000,"B1","filter/C1.avc"));
        presets.add(new FilterMaterialsInfoEntity(1000001,"B2","filter/C4.avc"));
        presets.add(new FilterMaterialsInfoEntity(1000002,"B3","filter/C5.avc"));
        presets.add(new FilterMaterialsInfoEntity(1000003,"B4","filter/C6.avc"));
        presets.add(new FilterMaterialsInfoEntity(1000004,"B5","filter/C38.avc"));
        presets.add(new FilterMaterialsInfoEntity(1000005,"B6","filter/filter13.png"));

    }
}
