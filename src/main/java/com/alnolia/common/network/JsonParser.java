package com.alnolia.common.network;

import com.google.gson.Gson;

import java.lang.reflect.Type;

/**
 * JSON to objects and back, through one shared Gson. Malformed JSON throws
 * {@link com.google.gson.JsonSyntaxException}; null or empty text gives null.
 */
public class JsonParser {

    private static final Gson GSON = new Gson();

    public static <T> T fromJson(String json, Class<T> type) {
        return GSON.fromJson(json, type);
    }

    public static <T> T fromJson(String json, Type type) {
        return GSON.fromJson(json, type);
    }

    public static String toJson(Object obj) {
        return GSON.toJson(obj);
    }
}
