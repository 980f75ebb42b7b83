/*
 * Reads the whole body as a string and parses it into a JSONObject. The unchecked cast to T is not
 * verified at runtime, so declared response types should be JSONObject.
 */
package com.lorrelio.manly_pro.utils.apimanager;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Converter;

final class JsonResponseBodyConverter<T> implements Converter<ResponseBody,T> {

    @Override
    public T convert(ResponseBody value) throws IOException {
        JSONObject resp = null;
        try {
            // An IOException from reading the body propagates to Retrofit, while a parse failure
            // yields null.
            resp = new JSONObject(value.string());
        } catch (JSONException e) {} // invalid JSON yields null
        return (T) resp;
    }
}
