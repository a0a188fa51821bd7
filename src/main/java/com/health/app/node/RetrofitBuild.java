/*
 * Builds one shared Retrofit instance when the class loads and hands out AllApi clients from it.
 * Requests go to the base URL from the node.api.url system property, or its default if unset. Gson
 * handles JSON, and RxJava2 call adapters, one-minute timeouts and an OkHttp logging interceptor
 * are applied.
 */
package com.health.app.node;

import android.util.Log;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitBuild {
    private static final String BASE_URL = System.getProperty("node.api.url", "https://api-server.example");

    private static final RetrofitBuild ourInstance = new RetrofitBuild();

    private Retrofit retrofit=new Retrofit.Builder()
            .client(getOkHttpClient())
            .baseUrl(BASE_URL)
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build();

    public static RetrofitBuild getInstance() {
        return ourInstance;
    }

    private RetrofitBuild() {
    }

    private OkHttpClient getOkHttpClient() {
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
            @Override
            public void log(String message) {
            Log.e("OkHttp",message);
            }
        });

        // Bodies are logged only when the OkHttp tag is loggable at DEBUG; otherwise the
        // interceptor logs nothing.
        logging.setLevel(Log.isLoggable("OkHttp", Log.DEBUG)
                ? HttpLoggingInterceptor.Level.BODY
                : HttpLoggingInterceptor.Level.NONE);

        return new OkHttpClient.Builder()
                .readTimeout(1, TimeUnit.MINUTES)
                .connectTimeout(1, TimeUnit.MINUTES)
                .writeTimeout(1,TimeUnit.MINUTES)
                .addInterceptor(logging)
                .build();
    }

    public AllApi getApi(){
        // Each call builds a new AllApi proxy over the same Retrofit and OkHttp client.
        return retrofit.create(AllApi.class);
    }
}
