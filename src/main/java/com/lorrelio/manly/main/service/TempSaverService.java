/*
 * Hands a save job to the WaaaaSavService base by packing a texture list and a filter list into a
 * Bundle, then rebuilds providers from that Bundle when the base asks for them. startSaving writes
 * both lists under the keys "textureprovider" and "filterprovider" and launches this subclass.
 * createTextureProvider and createFilterProvider read those same keys back, so the strings must
 * match on both sides. The remaining overrides supply the icon, logo and texts the base service
 * uses while saving.
 */
package com.lorrelio.manly.main.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import cn.beltevo.slamtexture.waaaaahhh.FilterProvider;
import cn.beltevo.slamtexture.waaaaahhh.TextureProvider;
import cn.beltevo.slamtexture.waaaaahhh.service.WaaaaSavService;

import com.lorrelio.base.utils.ViewInflater;
import com.lorrelio.manly.R;
import com.lorrelio.manly.utils.bmpprovider.BitmapCache;
import com.lorrelio.manly.utils.bmpprovider.BitmapProvider;
import com.lorrelio.manly.utils.bmpprovider.TextureBmpEntity;
import com.lorrelio.manly.utils.data_service.FilterMaterialsInfoEntity;

import java.util.ArrayList;

public class TempSaverService extends WaaaaSavService {
    /**
     * Writes into the caller's bundle in place, so any extras it already holds travel with the
     * launch. Both lists go in as serializable extras, so their elements must be Serializable.
     */
    public static void startSaving(Context context, String id, ArrayList<TextureBmpEntity> dataSource, ArrayList<FilterMaterialsInfoEntity> stickerProvider, Bundle bundle, String ratio) {
        bundle.putSerializable("textureprovider", dataSource);
        bundle.putSerializable("filterprovider", stickerProvider);
        WaaaaSavService.launch(context, id, TempSaverService.class, bundle, ratio);
    }

    @Override
    public TextureProvider createTextureProvider(Bundle bundle) {
        ArrayList<TextureBmpEntity> list = (ArrayList<TextureBmpEntity>) bundle.getSerializable("textureprovider");
        // The anonymous provider answers the two special type codes itself and defers every other
        // type to the superclass.
        return new BitmapProvider(list) {
            @Override
            public Bitmap getBitmap(int type) {
                // 222 and 111 select the abs and chest model masks
                if (type == 222)
                    return ViewInflater.getBitmap(R.drawable.abs_model_subtract);
                else if (type == 111)
                    return ViewInflater.getBitmap(R.drawable.chest_model_subtract);
                return super.getBitmap(type);
            }
        };
    }

    @Override
    public FilterProvider createFilterProvider(Bundle bundle) {
        ArrayList<FilterMaterialsInfoEntity> stickerlist = (ArrayList<FilterMaterialsInfoEntity>) bundle.getSerializable("filterprovider");
        // The filter entries are wrapped in a BitmapCache, and that cache is the FilterProvider
        // handed back to the base service.
        BitmapCache cache = new BitmapCache();
        cache.setItems(stickerlist);
        return cache;
    }

    @Override
    public int getIconResId() {
        return R.drawable.photoediticon_off;
    }

    @Override
    public Bitmap getLogo() {
        return ViewInflater.getBitmap(R.mipmap.manly_logo);
    }

    @Override
    public String getAppName() {
        return ViewInflater.getString(R.string.app_name);
    }

    /**
     * The notification text reuses the app name string.
     */
    @Override
    public String getNotificationText() {
        return ViewInflater.getString(R.string.app_name);
    }
}
