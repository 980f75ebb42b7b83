/*
 * Supplies the inputs a WaaaaSavService save needs. start packs texture and filter lists into the
 * bundle and hands it to the base service, and getBitmapSource and getRenderConfig rebuild a
 * texture provider and a filter cache from a bundle carrying those lists. The remaining overrides
 * return the icon, large icon, title and content text the base service asks for.
 */
package com.lorrelio.manly_pro.main.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import cn.beltevo.slamtexture.render.BitmapSource;
import cn.beltevo.slamtexture.render.RenderConfig;
import cn.beltevo.slamtexture.waaaaahhh.service.WaaaaSavService;

import com.lorrelio.manly_pro.R;
import com.lorrelio.manly_pro.utils.AppContext;
import com.lorrelio.manly_pro.utils.bmpprovider.FilterImageCache;
import com.lorrelio.manly_pro.utils.bmpprovider.TextureBmpEntity;
import com.lorrelio.manly_pro.utils.bmpprovider.TextureBmpProvider;
import com.lorrelio.manly_pro.utils.data_service.FilterMaterialsInfoEntity;

import java.util.ArrayList;

public class TempSaverService extends WaaaaSavService{

    /**
     * The lists travel in the caller's bundle under "textureprovider" and "filterprovider";
     * getBitmapSource and getRenderConfig read those same keys back, so the names must stay
     * in step.
     */
    public static void start(Context context,String cropPath, ArrayList<TextureBmpEntity> textureBmpEntities, ArrayList<FilterMaterialsInfoEntity> filtersEntity,Bundle bundle,String name){
        // Writes into the caller's bundle, so the caller's own object gains both keys.
        bundle.putSerializable("textureprovider",textureBmpEntities);
        bundle.putSerializable("filterprovider",filtersEntity);
        WaaaaSavService.start(context,cropPath,TempSaverService.class,bundle,name);
    }

    @Override
    public BitmapSource getBitmapSource(Bundle bundle) {
        ArrayList<TextureBmpEntity> textureType= (ArrayList<TextureBmpEntity>) bundle.getSerializable("textureprovider");
        // Anonymous subclass so that two texture ids are served from app drawables instead of the
        // provider's own lookup; any other id falls through to TextureBmpProvider.
        return new TextureBmpProvider(textureType){
            @Override
            public Bitmap getBitmap(int texture) {
                if (texture==222){
                    return AppContext.getBitmap2(R.drawable.abs_model_subtract);
                }
                if(texture==111){
                    return AppContext.getBitmap2(R.drawable.chest_model_subtract);
                }
                return super.getBitmap(texture);
            }
        };
    }

    @Override
    public RenderConfig getRenderConfig(Bundle bundle) {
        ArrayList<FilterMaterialsInfoEntity> filtersEntity= (ArrayList<FilterMaterialsInfoEntity>) bundle.getSerializable("filterprovider");
        // FilterImageCache is returned directly as the RenderConfig, set up only with the filter
        // materials taken from the bundle.
        FilterImageCache imageCache=new FilterImageCache();
        imageCache.setMaterials(filtersEntity);
        return imageCache;
    }


    @Override
    public int getIconRes() {
        return R.drawable.photoediticon_off;
    }

    @Override
    public Bitmap getLargeIcon() {
        return AppContext.getBitmap2(R.mipmap.manly_logo);
    }

    @Override
    public String getTitle() {
        return AppContext.getString2(R.string.app_name);
    }

    /**
     * Title and content text both resolve to the app name.
     */
    @Override
    public String getContentText() {
        return AppContext.getString2(R.string.app_name);
    }
}
