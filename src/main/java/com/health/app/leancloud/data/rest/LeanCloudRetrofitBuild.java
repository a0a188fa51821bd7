/*
 * Builds one shared Retrofit instance for the REST API: an OkHttp client with one-minute timeouts
 * and request-line logging, Gson for bodies, and RxJava2 so API methods can return Observable.
 * getApi turns that instance into a LeanCloudApi proxy.
 */
package com.health.app.leancloud.data.rest;

import android.util.Log;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class LeanCloudRetrofitBuild {
    /**
     * The base URL can be overridden through the leancloud.api.url system property, read once when
     * the class loads.
     */
    private static final String BASE_URL = System.getProperty("leancloud.api.url", "https://api.leancloud.cn");
    /**
     * Created eagerly at class load, so every caller shares the same Retrofit and client.
     */
    private static final LeanCloudRetrofitBuild ourInstance = new LeanCloudRetrofitBuild();

    public static LeanCloudRetrofitBuild getInstance() {
        return ourInstance;
    }

    private Retrofit retrofit;

    private LeanCloudRetrofitBuild() {
        this.retrofit = new Retrofit.Builder()
                .client(getOkHttpClient())
                .baseUrl(BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
    }

    private OkHttpClient getOkHttpClient() {
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
            @Override
            public void log(String message) {
                // Each log line goes out at error priority under the OkHttp tag.
                Log.e("OkHttp", message);
            }
        });
        // 只记录请求行，避免密码、key与session写入日志
        logging.setLevel(HttpLoggingInterceptor.Level.BASIC);
        // Read, connect and write each time out after one minute.
        return new OkHttpClient.Builder()
                .readTimeout(1, TimeUnit.MINUTES)
                .connectTimeout(1, TimeUnit.MINUTES)
                .writeTimeout(1, TimeUnit.MINUTES)
                .addInterceptor(logging)
                .build();
    }

    /**
     * Creates a new proxy on each call; all proxies share the same Retrofit and client.
     */
    public LeanCloudApi getApi() {
        return retrofit.create(LeanCloudApi.class);
    }
}
