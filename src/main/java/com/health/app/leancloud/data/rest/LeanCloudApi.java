package com.health.app.leancloud.data.rest;

import com.google.gson.JsonObject;

import io.reactivex.Observable;

import java.util.HashMap;

import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.PUT;
import retrofit2.http.Path;

/**
 * restful api
 */

public interface LeanCloudApi {
    //用户模块
    @Headers("Content-Type:application/json")
    @PUT("/1.1/users/{objectId}/updatePassword")
    Observable<JsonObject> updatePassword(@Header("X-LC-Id") String appId, @Header("X-LC-Key") String appKey,
                                          @Header("X-LC-Session") String sessionToken,
                                          @Path("objectId") String objectId, @Body HashMap<String,Object> body);
}
