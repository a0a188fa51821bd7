/*
 * Keeps a process-wide set of muted conversation ids, read from the ConversationMute table for the
 * current LeanCloud user, and answers mute queries and writes mute flags through Rx observables
 * that work on an IO thread and deliver on the main thread. isMute goes through
 * getAllMuteConversation, which reloads the set, fills it when empty, or hands back the cached
 * set. mute and unMute write one ConversationMute row per conversation and user and leave the
 * cached set as it is, so isMute only sees their change after a reload.
 */
package com.health.app.leancloud.data.api.impl;

import android.text.TextUtils;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.health.app.leancloud.data.api.MuteAPI;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.HashSet;
import java.util.List;

public class MuteAPIImpl implements MuteAPI {
    /**
     * Static, so every MuteAPIImpl instance shares one cache; it is created lazily, and the same
     * set object is emitted to every subscriber, so a later reload changes what earlier receivers
     * hold.
     */
    private static HashSet<String> muteConversationId;


    /**
     * Chooses one of three sources: a full reload when isRefresh is true, a load without clearing
     * when the cache is empty, and the cached set as is otherwise. An empty result from the server
     * leaves the set empty, so the next non-refresh call queries again.
     */
    private Observable<HashSet<String>> getAllMuteConversation(boolean isRefresh) {
        if(muteConversationId==null){
            muteConversationId = new HashSet<>();
        }
        if(isRefresh) {
            return Observable.create(new ObservableOnSubscribe<HashSet<String>>() {
                @Override
                public void subscribe(ObservableEmitter<HashSet<String>> observableEmitter) throws Exception {
                    // With nobody logged in no query is made and the cached set is emitted, which
                    // is empty on first use or may still hold ids loaded for an earlier user.
                    if (AVUser.getCurrentUser() == null) {
                        observableEmitter.onNext(muteConversationId);
                    } else {
                        AVQuery<AVObject> queryMute = new AVQuery<>("ConversationMute");
                        queryMute.whereEqualTo("userId", AVUser.getCurrentUser());
                        List<AVObject> lsMute = queryMute.find();
                        if (lsMute == null) {
                            observableEmitter.onNext(null);
                        } else {
                            //重置这个数据的值
                            muteConversationId.clear();
                            // Only rows with mute true add their id; a row saved by unMute has
                            // mute false and is skipped, so unmuting leaves no id in the set.
                            for (AVObject m :
                                    lsMute) {
                                boolean isMute = m.getBoolean("mute");
                                String conversationId = m.getString("conversationId");
                                if (isMute) {
                                    muteConversationId.add(conversationId);
                                }
                            }
                            observableEmitter.onNext(muteConversationId);
                        }
                    }
                }
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
        }else{
            if (muteConversationId.size()==0){//如果静音列表的数量为空.则需要刷新
                return Observable.create(new ObservableOnSubscribe<HashSet<String>>() {
                    @Override
                    public void subscribe(ObservableEmitter<HashSet<String>> observableEmitter) throws Exception {
                        if (AVUser.getCurrentUser() == null) {
                            observableEmitter.onNext(muteConversationId);
                        } else {
                            AVQuery<AVObject> queryMute = new AVQuery<>("ConversationMute");
                            queryMute.whereEqualTo("userId", AVUser.getCurrentUser());
                            List<AVObject> lsMute = queryMute.find();
                            if (lsMute == null) {
                                observableEmitter.onNext(null);
                            } else {
                                // No clear is needed here because this branch runs only while the
                                // set is empty; ids are added exactly as in the refresh branch.
                                for (AVObject m :
                                        lsMute) {
                                    boolean isMute = m.getBoolean("mute");
                                    String conversationId = m.getString("conversationId");
                                    if (isMute) {
                                        muteConversationId.add(conversationId);
                                    }
                                }
                                observableEmitter.onNext(muteConversationId);
                            }
                        }
                    }
                }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
            }else{
                //不是空也不用刷新
                return Observable.create(new ObservableOnSubscribe<HashSet<String>>() {
                    @Override
                    public void subscribe(ObservableEmitter<HashSet<String>> observableEmitter) throws Exception {
                        // Emits the cached set without a query; the IO and main-thread schedulers
                        // are still applied, so delivery stays asynchronous on the main thread.
                        observableEmitter.onNext(muteConversationId);
                    }
                }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
            }

        }
    }

    /**
     * Resolves the mute set first, then emits a single boolean: false when the set came back null
     * or the id is empty, otherwise whether the set contains the id. For example, with the set
     * holding "c1", isMute("c1", false) emits true without a network call.
     */
    @Override
    public Observable<Boolean> isMute(final String conversationId, boolean isRefresh) {
        return getAllMuteConversation(isRefresh).flatMap(new Function<HashSet<String>, ObservableSource<Boolean>>() {
            @Override
            public ObservableSource<Boolean> apply(final HashSet<String> strings) throws Exception {
                return Observable.create(new ObservableOnSubscribe<Boolean>() {
                    @Override
                    public void subscribe(ObservableEmitter<Boolean> observableEmitter) throws Exception {
                        if (strings==null){
                            observableEmitter.onNext(false);
                        } else if(TextUtils.isEmpty(conversationId)){
                            observableEmitter.onNext(false);
                        }else{
                            if(strings.contains(conversationId)){
                                observableEmitter.onNext(true);
                            }else{
                                observableEmitter.onNext(false);
                            }
                        }
                    }
                }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
            }
        });
    }

    /**
     * Updates the first matching row, or creates one. The row is saved before true is emitted, and
     * a failed save reaches onError. The cached set is not updated here,
     * so isMute(id, false) keeps the old answer until a refresh, or until the set is empty.
     */
    @Override
    public Observable<Boolean> mute(final String conversationId) {
        return Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> observableEmitter) throws Exception {
                AVQuery<AVObject> queryMute = new AVQuery<>("ConversationMute");
                // Matching on both conversationId and the current user keeps one user's mute row
                // from touching another user's row for the same conversation.
                queryMute.whereEqualTo("conversationId",conversationId);
                queryMute.whereEqualTo("userId",AVUser.getCurrentUser());
                List<AVObject> lsMute = queryMute.find();
                if(lsMute==null || lsMute.size()==0){
                    //就再创建一条..保存进去
                    AVObject conversationMute = new AVObject("ConversationMute");// 构建对象
                    conversationMute.put("conversationId", conversationId);
                    conversationMute.put("userId", AVUser.getCurrentUser());
                    conversationMute.put("mute", true);
                    conversationMute.save();
                    observableEmitter.onNext(true);
                }else {
                    //mute属性改变
                    AVObject conversationMute = AVObject.createWithoutData("ConversationMute", lsMute.get(0).getObjectId());
                    conversationMute.put("conversationId", conversationId);
                    conversationMute.put("userId", AVUser.getCurrentUser());
                    conversationMute.put("mute", true);
                    conversationMute.save();
                    observableEmitter.onNext(true);
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Mirrors mute with the flag set to false. When no row exists one is still created with mute
     * false, and true is emitted in both branches, so the boolean reports a finished save rather
     * than the new mute state.
     */
    @Override
    public Observable<Boolean> unMute(final String conversationId) {
        return Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> observableEmitter) throws Exception {
                AVQuery<AVObject> queryMute = new AVQuery<>("ConversationMute");
                queryMute.whereEqualTo("conversationId",conversationId);
                queryMute.whereEqualTo("userId",AVUser.getCurrentUser());
                List<AVObject> lsMute = queryMute.find();
                if(lsMute==null || lsMute.size()==0){
                    //就再创建一条..保存进去
                    AVObject conversationMute = new AVObject("ConversationMute");// 构建对象
                    conversationMute.put("conversationId", conversationId);
                    conversationMute.put("userId", AVUser.getCurrentUser());
                    conversationMute.put("mute", false);
                    conversationMute.save();
                    observableEmitter.onNext(true);
                }else {
                    //mute属性改变
                    AVObject conversationMute = AVObject.createWithoutData("ConversationMute", lsMute.get(0).getObjectId());
                    conversationMute.put("conversationId", conversationId);
                    conversationMute.put("userId", AVUser.getCurrentUser());
                    conversationMute.put("mute", false);
                    conversationMute.save();
                    observableEmitter.onNext(true);
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }
}
