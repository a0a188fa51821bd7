/*
 * Reads conversation rows from LeanCloud's _Conversation table and finds who created a
 * conversation. getConversation turns the row into a ConversationBean holding its objectId and its
 * c field. getConversationCreateMember chains on that bean: it treats c as a username, finds the
 * matching _User row and then the Members row whose loginAccount points at that user. Each query
 * blocks, so every stage subscribes on the io scheduler and observes on the main thread.
 */
package com.health.app.leancloud.data.api.impl;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.health.app.leancloud.data.api.ConversationAPI;
import com.health.app.leancloud.data.bean.ConversationBean;
import com.health.app.leancloud.data.bean.YjkUserBean;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

public class ConversationAPIImpl implements ConversationAPI {

    @Override
    public Observable<ConversationBean> getConversation(final String cId) {
        return Observable.create(new ObservableOnSubscribe<ConversationBean>() {
            @Override
            public void subscribe(ObservableEmitter<ConversationBean> observableEmitter) throws Exception {
                AVQuery<AVObject> query = new AVQuery<AVObject>("_Conversation");
                query.whereEqualTo("objectId", cId);
                List<AVObject> lsConversation = query.find();
                // When nothing matches, a new ConversationBean is emitted instead of an error, and
                // none of its fields are set here.
                if (lsConversation == null || lsConversation.size() == 0) {
                    observableEmitter.onNext(new ConversationBean());
                } else {
                    AVObject conversation = lsConversation.get(0);
                    ConversationBean bean = new ConversationBean();
                    bean.objectId = conversation.getObjectId();
                    // c is copied because getConversationCreateMember looks up the creator's _User
                    // by this value as a username.
                    bean.c = conversation.getString("c");
                    observableEmitter.onNext(bean);
                }
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    @Override
    public Observable<YjkUserBean> getConversationCreateMember(String cId) {
        return getConversation(cId).flatMap(new Function<ConversationBean, ObservableSource<YjkUserBean>>() {
            @Override
            public ObservableSource<YjkUserBean> apply(final ConversationBean conversationBean) throws Exception {
                return Observable.create(new ObservableOnSubscribe<YjkUserBean>() {
                    @Override
                    public void subscribe(ObservableEmitter<YjkUserBean> observableEmitter) throws Exception {
                        AVQuery<AVObject> query_User = new AVQuery<AVObject>("_User");
                        // The username comes from the bean emitted by getConversation, so an
                        // unmatched conversation leads to a query with that bean's unset c.
                        query_User.whereEqualTo("username", conversationBean.c);
                        List<AVObject> ls_Users = query_User.find();
                        if (ls_Users == null || ls_Users.size() == 0) {
                            // When no user matches, a bean built with true is emitted instead of
                            // an error; callers tell this case apart through that bean.
                            observableEmitter.onNext(new YjkUserBean(true));
                        } else {
                            AVObject user = ls_Users.get(0);

                            AVQuery<AVObject> queryMembers = new AVQuery<AVObject>("Members");
                            queryMembers.whereEqualTo("loginAccount", user);
                            List<AVObject> lsMembers = queryMembers.find();
                            // A user without a Members row still produces a bean, with
                            // _ref_members null, so callers must handle a null member.
                            AVObject member = lsMembers.size() == 0 ? null : lsMembers.get(0);

                            // Only the member and the user references are filled in here; the
                            // bean's other fields keep whatever the no-argument constructor gives
                            // them.
                            YjkUserBean bean = new YjkUserBean();
                            bean._ref_members = member;
                            bean._ref__AVUser = user;
                            observableEmitter.onNext(bean);
                        }
                    }
                }).subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread());
            }
        });
    }

}
