package com.alnolia.common.network;

/**
 * Parses a whole response body into the given class; same rules as {@link JsonParser}.
 */
public class ResponseParser {

    public static <T> T parse(String json, Class<T> type) {
        return JsonParser.fromJson(json, type);
    }
}
