/*
 * Keeps one process-wide set of FilterImage processors, each holding a source bitmap under a
 * string id, and renders filtered versions of them. register creates the processor; requestBitmap
 * starts a new thread that calls the processor's loadFromManager, which calls back into
 * loadBitmap, and the result is posted to the main looper as onLoaded or onFailed. Rendered
 * bitmaps are cached by id together with the FilterEntity that made them, so each id holds at most
 * one rendered filter at a time. LUT bitmaps share the same cache under keys prefixed with
 * "@filter".
 */
package com.lorrelio.manly_pro.main.fragment.double_list.filter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import cn.beltevo.gpuimageplus.beauty.BeautyFilter;
import cn.beltevo.gpuimageplus.beauty.EncryptedFilter;
import cn.beltevo.gpuimageplus.beauty.LutFilter;

import com.lorrelio.manly_pro.ManlyApplication;
import com.lorrelio.manly_pro.main.fragment.double_list.filter.imageloader.ImageLoader;
import com.lorrelio.manly_pro.utils.AppContext;
import com.lorrelio.manly_pro.utils.bmpprovider.FilterEntity;
import com.lorrelio.manly_pro.utils.bmpprovider.FilterFactory;
import com.squareup.picasso.Cache;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BitmapNativeManager {
	private static BitmapNativeManager instance;

	public Cache cache;
	// Synchronized maps: the filter worker reads them while the UI thread registers and clears.
	public Map<String, FilterImage> processors;
	public Map<String, FilterEntity> filterEntities;

	private static int maxCacheSize;

	private boolean loading = false;
	/**
	 * Ids that have a processor in processors; register and unregister keep the two in step, and
	 * requestBitmap refuses any id missing from this set.
	 */
	private Set<String> registeredIds = new HashSet<>();

	private BitmapNativeManager() {
		maxCacheSize = (int) Runtime.getRuntime().maxMemory() / 4;

		initCache();
	}

	private void initCache() {
		cache = new com.lorrelio.manly_pro.main.fragment.double_list.filter.imageloader.BitmapMemoryCache(AppContext.getAppContext(),0.10f);
		processors = Collections.synchronizedMap(new HashMap<String, FilterImage>());
		filterEntities = Collections.synchronizedMap(new HashMap<String, FilterEntity>());
	}

	public static BitmapNativeManager getInstance() {
		if (instance == null) {
			instance = new BitmapNativeManager();
		}
		return instance;
	}

	public boolean isRegistered(String id) {
		return registeredIds.contains(id);
	}

	public void register(String id, Bitmap source) {
		if (!registeredIds.contains(id)) {
			createProcessor(id, source);
			registeredIds.add(id);
		}
	}

	public void unregister(String id) {
		if (registeredIds.contains(id)) {
			releaseProcessor(id);
			registeredIds.remove(id);
		}
	}

	public void clearAll() {
		// The ids are copied first because unregister removes each one from registeredIds, and
		// removing from a set while iterating it throws ConcurrentModificationException.
		List<String> ids = new ArrayList<>();
		if (registeredIds != null && !registeredIds.isEmpty()) {
			try {
				ids.addAll(registeredIds);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		// Clearing the cache and the entity map drops every rendered result and every LUT bitmap
		// cached by loadLut.
		cache.clear();
		filterEntities.clear();
		for (String id : ids) {
			unregister(id);
		}

		System.gc();
	}

	public interface LoadCallback {
		void onLoaded(Bitmap bitmap);

		void onFailed();
	}

	public synchronized Bitmap loadLut(FilterEntity entity, Context context) throws IOException {

		Bitmap bmp = cache.get("@filter" + entity.getUniqueID());

		if (bmp == null || bmp.isRecycled()) {
			try {
				// unresized, as FilterFactory loads a LUT: a resize makes Picasso decode the bounds first,
				// and it can't rewind the file past 64 KB for the decode (a 512 px LUT is larger)
				bmp = ImageLoader.getInstance(context).load(entity.getFile()).get();
			} catch (Exception e) {
				Log.e("getlut", "" + entity.toString(), e);
			}
			cache.set(("@filter" + entity.getUniqueID()),bmp);
		}
		return bmp;
	}


	/**
	 * After a cache miss it renders by entity type: 2 applies a BeautyFilter, 1 applies an
	 * EncryptedFilter fed by the stream from FilterFactory, 0 applies a LutFilter with the bitmap
	 * from loadLut, and any other type gives null. The id must have a processor, and as it is
	 * reached through the synchronized FilterImage.loadFromManager, renders for one id run one at
	 * a time.
	 */
	public Bitmap loadBitmap(@NonNull String id, @NonNull FilterEntity entity,
							 Context context) throws IOException {
		Bitmap bitmap = null;
		if (entity == null) {
			return null;
		}
		bitmap = getCachedBitmap(id, entity);
		if(bitmap != null && !bitmap.isRecycled()){
			return bitmap;
		}


		if (2 == entity.getType()) {
			bitmap = beautyFilter(id);
		}else if (1 == entity.getType()){
			bitmap = applyLut(id, FilterFactory.openStream(entity));
		}else if(entity.getType() == 0) {
			bitmap = applyFilter(id, loadLut(entity, context));
		}

		// Only results under 30,000,000 bytes are cached; e.g. a 3000 by 3000 ARGB_8888 result
		// takes 36,000,000 bytes, is returned uncached and is rendered again on the next request.
		if (bitmap != null && !bitmap.isRecycled() && bitmap.getByteCount() < 30*1000*1000) {
			cache.set(id, bitmap);
			filterEntities.put(id, entity);
		}
		return bitmap;
	}

	public void requestBitmap(
			final Context context,
			final String id,
			final FilterEntity entity,
			final LoadCallback callback)
			throws UnRegistedException {

		Log.d("requestttt", id + "#" +entity.toString());
		// Callers must register the source under this id first.
		if (!registeredIds.contains(id)) {
			throw new UnRegistedException(new StringBuffer()
					.append("the image with id ")
					.append(id)
					.append(" is not registed yet").toString());
		}

		Bitmap cachedBitmap = getCachedBitmap(id, entity);
		// A cache hit calls onLoaded at once on the caller's thread instead of posting it to the
		// main looper.
		if(cachedBitmap != null && !cachedBitmap.isRecycled()){
			callback.onLoaded(cachedBitmap);
			return;
		}

		new Thread(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				try {
					// If the id was unregistered after the check above, processors.get returns
					// null, the call throws, and the catch leads to onFailed being posted.
					bitmap = processors.get(id).loadFromManager(
							BitmapNativeManager.this,
							id, entity, context);
				} catch (Exception e){
					e.printStackTrace();
				} finally {
					final Bitmap result = bitmap;
					if(result != null){
						new Handler(context.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								callback.onLoaded(result);
							}
						});
					}
					else{
						new Handler(context.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								callback.onFailed();
							}
						});
					}
				}
			}
		}).start();
	}

	public Bitmap getCachedBitmap(@NonNull String id,@NonNull FilterEntity entity){

		if(TextUtils.isEmpty(id) || entity == null){
			return null;
		}
		Bitmap cachedBitmap = cache.get(id);

		FilterEntity cachedEntity = filterEntities.get(id);

		// The bitmap counts only when the entity that rendered it equals the one asked for; e.g.
		// after id "a" rendered filter X, asking for filter Y on "a" misses, and the new render
		// replaces X in both the cache and filterEntities.
		if(cachedBitmap != null && !cachedBitmap.isRecycled() && entity.equals(cachedEntity)){
			return cachedBitmap;
		}
		return null;
	}

	private void createProcessor(String id, Bitmap source) {
		// The processor is built on the application context from ManlyApplication.instance2, not
		// on a caller's context.
		FilterImage processor = new FilterImage(ManlyApplication.instance2.getApplicationContext());
		processor.setImage(source);
		processors.put(id, processor);
	}

	/**
	 * deleteImage runs before removal so the processor drops its source; an unknown id only
	 * reaches the remove.
	 */
	private void releaseProcessor(String id) {
		FilterImage processor = processors.get(id);
		if (processor != null) {
			processor.deleteImage();
		}
		processors.remove(id);
	}

	private Bitmap applyFilter(String id, Bitmap lutBitmap) {
		Bitmap bitmap = null;
		if (lutBitmap != null && !lutBitmap.isRecycled()) {
			LutFilter imageSource = new LutFilter();

			try {
				imageSource.setLutBitmap(lutBitmap);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			FilterImage filderImage = processors.get(id);
			filderImage.setFilter(imageSource);
			bitmap = filderImage.renderBitmap();
			// The filter lets go of the LUT after the render; the LUT bitmap itself stays in the
			// cache.
			imageSource.setLutBitmap(null);
		}
		return bitmap;
	}

	private Bitmap beautyFilter(String id) {
		BeautyFilter beautyFilter = new BeautyFilter();
		beautyFilter.setParams(1f, 0.5f);
		FilterImage filderImage = processors.get(id);
		filderImage.setFilter(beautyFilter);
		return filderImage.renderBitmap();
	}

	private Bitmap applyLut(String id, InputStream lutStream) {
		Bitmap bitmap = null;

		if(lutStream != null){
			EncryptedFilter filter = new EncryptedFilter();
			filter.setInputStream(lutStream);
			FilterImage processor = processors.get(id);
			processor.setFilter(filter);
			bitmap = processor.renderBitmap();
		}

		return bitmap;
	}

	/**
	 * Checked exception thrown by requestBitmap for an id that has no processor.
	 */
	public static class UnRegistedException extends Exception {
		public UnRegistedException() {
			super();
		}

		public UnRegistedException(String s) {
			super(s);
		}

		public UnRegistedException(String s, Throwable e) {
			super(s, e);
		}

		public UnRegistedException(Throwable e) {
			super(e);
		}
	}
}
