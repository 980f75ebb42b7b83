/*
 * Declares the Retrofit GET endpoints the app calls, each returning an RxJava Observable that
 * emits the parsed reply. The older endpoints hand back a raw JSONObject, while the ones under the
 * manly/ path wrap their payload in HttpResponse. Each @Query parameter becomes a query string
 * parameter with the name given in its annotation.
 */
package com.lorrelio.manly_pro.utils.data_service;

import com.lorrelio.manly_pro.entity.HomeBannerEntity;
import com.lorrelio.manly_pro.utils.apimanager.HttpResponse;

import java.util.List;

import org.json.JSONObject;

import retrofit2.http.GET;
import retrofit2.http.Query;

import rx.Observable;

public interface DataService {

    // getHomeList 获取网站首页数据
    @GET("getHomeList")
    Observable<JSONObject> getHomeJson(@Query("version") int version);

    /**
     * 获取首页的广告条列表, 数据在 HttpResponse 的 data 中
     */
    @GET("manly/getHomeListNew")
    Observable<HttpResponse<List<HomeBannerEntity>>> getHomeBannerList();


    // 获取type 数据
    @GET("getTypes")
    Observable<JSONObject> getTypes();

    //根据type获取分类数据
    @GET("getSubTypes")
    Observable<JSONObject> getSubType(@Query("page") int pageIndex, @Query("pageSize") int pageSize, @Query("type") String type);


    /**
     * Sends page, pageSize and type to manly/getMaterials. Because they are ints, page and
     * pageSize are always part of the request.
     */
    @GET("manly/getMaterials")
    Observable<HttpResponse<MaterialsListInfoEntity>> getMaterials(@Query("page") int page, @Query("pageSize") int pageSize, @Query("type") String type);


    /**
     * Calls the same manly/getMaterials path as the overload above and adds a subtype parameter to
     * narrow the list within a type.
     */
    @GET("manly/getMaterials")
    Observable<HttpResponse<MaterialsListInfoEntity>> getMaterials(@Query("page") int page, @Query("pageSize") int pageSize, @Query("type") String type, @Query("subtype") String subType);

    /**
     * Reuses manly/getMaterials but sends only type, with no page, pageSize or subtype. The
     * server's defaults decide which items come back.
     */
    @GET("manly/getMaterials")
    Observable<HttpResponse<MaterialsListInfoEntity>> getSuggestedMaterials(@Query("type") String type);
}
