/*
 * Retrofit interface for GET manly/materialUsed. Each call sends an int type plus either one id or
 * an underscore-joined id string, and emits the parsed JSONObject.
 */
package com.lorrelio.manly_pro.utils.analytic;

import org.json.JSONObject;

import retrofit2.http.GET;
import retrofit2.http.Query;

import rx.Observable;

public interface MaterialUsageApi {

    @GET("manly/materialUsed")
    Observable<JSONObject> fetchMaterialUsage(@Query("type")int type, @Query("id") int materialId);

    /**
     * @param ids material ids joined by '_'
     */
    @GET("manly/materialUsed")
    Observable<JSONObject> fetchMaterialUsageByIds(@Query("type")int type, @Query("ids") String ids);
}
