/*
 * Sends a GET to the store's /search endpoint, with the keyword and limit as encoded query
 * parameters, through one shared OkHttpClient.
 */
package cn.dradaria.hybrid.net;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Calls to the quick-app store, made synchronously on the caller's thread.
 */
public class NubiaApiStore {
    private static final OkHttpClient CLIENT = new OkHttpClient();

    public static Response getSearchRpk(String keyword, int limit) throws IOException {
        HttpUrl url = HttpUrl.parse(HttpConstant.STORE_URL + "/search").newBuilder()
                .addQueryParameter("keyword", keyword)
                .addQueryParameter("limit", String.valueOf(limit))
                .build();
        // execute blocks until the response arrives, and the caller owns the returned Response and
        // must close it.
        return CLIENT.newCall(new Request.Builder().url(url).build()).execute();
    }
}
