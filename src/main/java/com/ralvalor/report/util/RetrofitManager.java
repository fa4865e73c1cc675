/*
 * Every setting lookup reloads the assets config through ConfigurationServer and returns the value
 * as a string. It returns null when the file can't be loaded or the key is absent. The caller
 * chooses the base URL's key, while the user id and secret always use fixed keys.
 */
package com.ralvalor.report.util;

import android.content.Context;

import com.ralvalor.report.http.HttpInterface;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the servers' HttpInterface and reads their settings. The call adapter is synchronous, so
 * a request has finished when its subscribe returns.
 */
public class RetrofitManager {

    public static String getBaseUrl(Context context, String key) {
        return read(context, key);
    }

    /**
     * The file server's user id; fastDfs is that server's URL.
     */
    public static String getUserId(Context context, String fastDfs) {
        return read(context, "userId");
    }

    public static String getUsersecret(Context context, String fastDfs) {
        return read(context, "userSecret");
    }

    public static HttpInterface getRetrofitFastDfs(String baseUrl) {
        return create(baseUrl);
    }

    public static HttpInterface getRetrofitReport(String baseUrl, Context context) {
        return create(baseUrl);
    }

    private static String read(Context context, String key) {
        ConfigurationServer server = ConfigurationServer.getAssetsConfig(context.getApplicationContext());
        return server == null ? null : server.read(key, null, String.class);
    }

    /**
     * Each call builds a new Retrofit with Gson bodies; Retrofit rejects a null base URL and one
     * with a path that does not end in "/".
     */
    private static HttpInterface create(String baseUrl) {
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
                .create(HttpInterface.class);
    }
}
