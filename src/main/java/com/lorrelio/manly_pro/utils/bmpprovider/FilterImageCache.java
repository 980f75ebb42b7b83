/*
 * Supplies GPU filters by integer id to the renderer through getFilter, keeping weak references so
 * that an id reuses its filter while something else still holds it. Three ids equal to the hash
 * codes of fixed names build built-in filters from bundled lookup images. Any other id is looked
 * up in the materials list and built by FilterFactory, so setMaterials must be called before such
 * an id is requested.
 */
package com.lorrelio.manly_pro.utils.bmpprovider;

import android.graphics.BitmapFactory;

import cn.beltevo.gpuimageplus.beauty.BeautyFilter;
import cn.beltevo.gpuimageplus.beauty.LutFilter;
import cn.beltevo.gpuimageplus.beauty.ShadowFilter;
import cn.beltevo.slamtexture.render.RenderConfig;

import com.lorrelio.manly_pro.utils.data_service.FilterMaterialsInfoEntity;
import com.lorrelio.manly_pro.utils.AppContext;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

/**
 * 根据filter类型创建滤镜，缓存滤镜动态对象
 */
public class FilterImageCache implements RenderConfig {

    /**
     * Weak values let the garbage collector drop a filter that nothing else references; the next
     * request for that id then rebuilds it.
     */
    private Map<Integer, WeakReference<GPUImageFilter>> filterCache;
    private int lastId;

    public ArrayList<FilterMaterialsInfoEntity> getMaterials() {
        return materials;
    }

    public void setMaterials(ArrayList<FilterMaterialsInfoEntity> materials) {
        this.materials = materials;
    }

    private ArrayList<FilterMaterialsInfoEntity> materials;

    public FilterImageCache() {
        if (filterCache == null) {
            filterCache = new HashMap<>();
        }
    }

    @Override
    public GPUImageFilter getFilter(int filterType) {
        WeakReference<GPUImageFilter> ref = filterCache.get(filterType);
        GPUImageFilter filter = null;
        if (ref != null) {
            filter = ref.get();
        }

        if (filter == null) {
            // Built-in filters are not stored in the cache here, so each call rebuilds them unless
            // the caller passes them to cacheFilter.
            if (filterType == "Polishing".hashCode()){
                filter =  new LutFilter();
                try (InputStream in = AppContext.getAppContext().getAssets().open("muscal_enhance_lut.png")) {
                    ((LutFilter)filter).setLutBitmap(BitmapFactory.decodeStream(in));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }else if (filterType == "beauty".hashCode()){
                filter = new BeautyFilter();
            } else if (filterType == "shadow".hashCode()) {
                filter =  new ShadowFilter();
                try (InputStream in = AppContext.getAppContext().getAssets().open("shadow_enhance_lut.jpg")) {
                    ((ShadowFilter)filter).setLutBitmap(BitmapFactory.decodeStream(in));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                // A null materials list throws here. An id that matches no record returns null and
                // is not cached.
                for (FilterMaterialsInfoEntity entity : materials){
                    if (entity.uniqueID == filterType){
                        filter = FilterFactory.createFilter(entity.getFilterEntity());
                        cacheFilter(filterType, filter);
                        break;
                    }
                }
            }
        }
        return filter;
    }

    public void cacheFilter(int filterType, GPUImageFilter filter) {
        // lastId is updated on every call, including for id 0, which is never stored.
        this.lastId = filterType;

        if (filterType == 0){
            return;
        }
        filterCache.put(filterType, new WeakReference<>(filter));
    }
}
