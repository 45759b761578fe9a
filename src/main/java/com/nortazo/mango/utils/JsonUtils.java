/*
 * Converts between objects, maps and JSON strings with Gson. It also makes deep copies of objects
 * and lists by serialising them to JSON and parsing the result back.
 */
package com.nortazo.mango.utils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;
import java.util.Map;

public final class JsonUtils {
    public final static Gson GSON = new Gson();

    public static <T> T mapToObject(Map<String, Object> objectMap, Class<T> clazz) {
        return new Gson().fromJson(JsonUtils.GSON.toJson(objectMap), clazz);
    }

    public static <T> T jsonToObject(String json, TypeToken<T> clazz) {
        return new Gson().fromJson(json, clazz.getType());
    }

    public static String objectToJson(Object object) {
        return new Gson().toJson(object);
    }

    /**
     * Parsing into the raw Map.class gives Gson's default types, so a number such as 3 comes back
     * as the Double 3.0 and nested objects come back as maps.
     */
    public static Map<String, Object> objectToMap(Object object) {
        String json = JsonUtils.GSON.toJson(object);
        return new Gson().fromJson(json, Map.class);
    }

    /**
     * The copy holds only what Gson serialises, so fields Gson skips, such as transient ones, are
     * left at their defaults in the clone.
     */
    public static <T> T cloneObject(T object, TypeToken<T> clazz) {
        String json = JsonUtils.objectToJson(object);
        return JsonUtils.jsonToObject(json, clazz);
    }

    @SuppressWarnings("unchecked")
    public static <T> List<T> cloneList(List<T> object, TypeToken clazz) {
        String json = JsonUtils.objectToJson(object);
        return (List<T>) JsonUtils.jsonToObject(json, clazz);
    }

}
