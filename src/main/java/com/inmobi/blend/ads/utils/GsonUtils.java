package com.inmobi.blend.ads.utils;

import com.google.gson.Gson;

/**
 * One Gson instance shared by everything that parses the ads config.
 */
public class GsonUtils {
    private static final GsonUtils INSTANCE = new GsonUtils();
    private final Gson gson = new Gson();

    private GsonUtils() {
    }

    public static GsonUtils getInstance() {
        return INSTANCE;
    }

    public Gson getGson() {
        return gson;
    }
}
