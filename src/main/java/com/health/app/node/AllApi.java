/*
 * Declares the Retrofit endpoints used through RetrofitBuild, each returning an RxJava Observable
 * of a Gson JsonObject. There is a login GET that sends seven user fields as query parameters, and
 * a POST to the live stream path whose map is serialized as the JSON body.
 */
package com.health.app.node;

import com.google.gson.JsonObject;

import io.reactivex.Observable;

import java.util.HashMap;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface AllApi {

    @GET("/youzan/login")
    Observable<JsonObject> youZanLogin(@Query("open_user_id") String open_user_id,
                                       @Query("nick_name") String nick_name,
                                       @Query("gender") String gender,
                                       @Query("telephone") String telephone,
                                       @Query("avatar") String avatar,
                                       @Query("extra") String extra,
                                       @Query("device_id") String device_id);

    @POST("/live/stream")
    Observable<JsonObject> liveStream(@Body HashMap<String, Object> request);
}
