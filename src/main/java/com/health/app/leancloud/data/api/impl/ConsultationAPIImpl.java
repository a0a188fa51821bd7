/*
 * Fetches the user objects attached to one ChatGroup row. The blocking query runs on the io
 * scheduler and its result arrives on the main thread. The group is looked up by objectId with
 * hasUsers and each user's headImage included, so callers receive filled-in user objects rather
 * than pointers.
 */
package com.health.app.leancloud.data.api.impl;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.health.app.leancloud.data.api.ConsultationAPI;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class ConsultationAPIImpl implements ConsultationAPI {

    private static final String TAG = "ConsultationAPIImpl";

    @Override
    public Observable<List<AVObject>> getAllConsultation(String groupId) {
        return Observable.create(new ObservableOnSubscribe<List<AVObject>>() {
            @Override
            public void subscribe(ObservableEmitter<List<AVObject>> observableEmitter) throws Exception {
                // users starts empty, so a missing group or a group without hasUsers still emits
                // an empty list.
                List<AVObject> users = new ArrayList<>();
                try {
                    // 查询出当前群组
                    AVQuery<AVObject> queryChatGroup = new AVQuery<AVObject>("ChatGroup");
                    queryChatGroup.whereEqualTo("objectId", groupId);
                    queryChatGroup.include("hasUsers");
                    queryChatGroup.include("hasUsers.headImage");
                    List<AVObject> gs = queryChatGroup.find();
                    // Only the first match is used; objectId is the row key, so at most one row
                    // comes back.
                    AVObject group = gs != null && gs.size() > 0 ? gs.get(0) : null;
                    if (group != null && group.has("hasUsers")) {
                        // getList returns the included user objects, each carrying its headImage
                        // because of the second include.
                        users = group.getList("hasUsers", AVObject.class);
                    }
                } catch (AVException e) {
                    e.printStackTrace();
                    // The onNext below is dropped once the error is passed on.
                    observableEmitter.onError(e);
                } finally {
                    observableEmitter.onNext(users);
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }
}
