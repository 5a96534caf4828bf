package com.cytato.liveclass.utils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/**
 * One Gson for the whole SDK. toObject gives null for text that does not parse.
 */
public class Json {
    private static Json instance;
    private Gson gson = new Gson();

    public static synchronized Json get() {
        if (instance == null) {
            instance = new Json();
        }
        return instance;
    }

    public String toJson(Object object) {
        return gson.toJson(object);
    }

    public <T> T toObject(String json, Class<T> clazz) {
        try {
            return gson.fromJson(json, clazz);
        } catch (JsonParseException e) {
            e.printStackTrace();
            return null;
        }
    }
}
