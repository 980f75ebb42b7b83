package com.lorrelio.manly_pro.utils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lorrelio.manly_pro.utils.data_service.SubTypeInfoEntity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the list bodies of the content server ({code, message, data}) into entities. A body that
 * is not code 1, or has no list, gives an empty list.
 */
public class JsonParser {

    /** getTypes: data is the array of entries. */
    public static <T> List<T> parseList(Class<T> clazz, String json) {
        JSONObject body = successBody(json);
        return body == null ? new ArrayList<T>() : toList(clazz, body.optJSONArray("data"));
    }

    /** getSubTypes: data is one page, its entries in data.list. */
    public static List<SubTypeInfoEntity> parseSubTypes(String json) {
        JSONObject body = successBody(json);
        JSONObject page = body == null ? null : body.optJSONObject("data");
        return toList(SubTypeInfoEntity.class, page == null ? null : page.optJSONArray("list"));
    }

    private static JSONObject successBody(String json) {
        try {
            JSONObject body = new JSONObject(json);
            return body.optInt("code") == 1 ? body : null;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static <T> List<T> toList(Class<T> clazz, JSONArray array) {
        List<T> result = new ArrayList<>();
        if (array != null) {
            List<T> list = new Gson().fromJson(array.toString(), TypeToken.getParameterized(List.class, clazz).getType());
            result.addAll(list);
        }
        return result;
    }
}
