/*
 * Wraps the REST password change for the logged-in user, sending the request off the main thread
 * and delivering its result back on it.
 */
package com.health.app.leancloud.data.rest;

import com.avos.avoscloud.AVUser;
import com.google.gson.JsonObject;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;

public class LeanCloudBiz {
    private static final String TAG = "LeanCloudBiz";

    public LeanCloudBiz() {

    }

    /**
     * Reads objectId and session token from AVUser.getCurrentUser(), so a user must be logged in.
     * The body carries old_password and new_password. The returned Observable does nothing until
     * subscribed; then it runs on the io scheduler and emits on the main thread.
     */
    public Observable<JsonObject> updatePassword(String appId, String appKey, String old_password, String new_password) {
        String objectId = AVUser.getCurrentUser().getObjectId();
        String session = AVUser.getCurrentUser().getSessionToken();
        HashMap<String,Object> map = new HashMap<>(2);
        map.put("old_password",old_password);
        map.put("new_password",new_password);
        return LeanCloudRetrofitBuild.getInstance().getApi()
                .updatePassword(appId, appKey, session, objectId, map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }
}
