/*
 * Builds one shared pair of Retrofit instances on the first getInstance call and hands out service
 * proxies from either one. Both use the same base URL and one OkHttp client, and they differ only
 * in the body converter, so a service interface chooses how its bodies are parsed by which factory
 * method creates it.
 */
package com.lorrelio.manly_pro.utils.apimanager;

import com.lorrelio.manly_pro.ManlyApplication;
import com.lorrelio.manly_pro.R;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the Retrofit services of the content server. The base URL is the string resource
 * server_url.
 */
public class RESTfulFactory {
    private static RESTfulFactory instance;

    private final Retrofit retrofit;
    private final Retrofit jsonRetrofit;

    private RESTfulFactory() {
        // The first getInstance call therefore relies on ManlyApplication.getAppContext already
        // returning a context.
        String baseUrl = ManlyApplication.getAppContext().getString(R.string.server_url);
        // Both instances share this client: connecting gives up after 15 s, and each read gives up
        // after 30 s.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
        retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build();
        jsonRetrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addConverterFactory(JsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build();
    }

    /**
     * Synchronized so that two threads making the first call at the same time cannot build two
     * factories.
     */
    public static synchronized RESTfulFactory getInstance() {
        if (instance == null) {
            instance = new RESTfulFactory();
        }
        return instance;
    }

    /** Bodies parsed by Gson, for calls typed HttpResponse&lt;...&gt;. */
    public <T> T create(Class<T> service) {
        return retrofit.create(service);
    }

    /** Every body as an org.json.JSONObject (null when it is not valid JSON). */
    public <T> T createJson(Class<T> service) {
        return jsonRetrofit.create(service);
    }
}
