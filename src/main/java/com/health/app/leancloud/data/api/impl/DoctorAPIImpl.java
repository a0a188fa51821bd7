/*
 * Loads the signed-in doctor's profile and a patient's full profile from LeanCloud tables, and
 * returns each as an RxJava Observable. Doctor lookups go through a static cache: getYjkDoctor
 * serves the cached bean unless a refresh is requested or nothing is cached yet. In those cases
 * getDoctorBeanFromNet runs the blocking query in queryData2DoctorBean on the io scheduler and
 * stores the result. Patient lookups start from a conversation fetched through ConversationAPI,
 * then chain blocking queries over _User, UserInformation and Members, and map the found objects
 * into a YjkUserBean. Both paths deliver their results on the Android main thread.
 */
package com.health.app.leancloud.data.api.impl;

import android.text.TextUtils;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.health.app.leancloud.data.api.ConversationAPI;
import com.health.app.leancloud.data.api.DoctorAPI;
import com.health.app.leancloud.data.bean.ConversationBean;
import com.health.app.leancloud.data.bean.GroupBean;
import com.health.app.leancloud.data.bean.YjkDoctorBean;
import com.health.app.leancloud.data.bean.YjkUserBean;
import com.health.app.leancloud.data.manager.APIManager;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposables;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class DoctorAPIImpl implements DoctorAPI {

    private static final String TAG = "DoctorAPIImpl";

    /**
     * Cached doctor bean shared by every instance of this class. getDoctorBeanFromNet writes it on
     * an io thread and getYjkDoctor reads it. When no DoctorInformation row matched, it holds the
     * bean built with true, so that case is cached as well.
     */
    private static YjkDoctorBean yjkDoctor;

    /**
     * Returns the cached doctor unless isNeedRefresh is true or the cache is empty; in either of
     * those cases a network load runs and refills the cache. For example, getYjkDoctor(false)
     * after one successful load emits the cached bean without any query.
     */
    @Override
    public Observable<YjkDoctorBean> getYjkDoctor(boolean isNeedRefresh) {
        if (isNeedRefresh) {
            return getDoctorBeanFromNet();
        }
        if (yjkDoctor == null) {
            return getDoctorBeanFromNet();
        } else {
            // Hands the cached bean straight to the observer on the subscribing thread, with an
            // empty disposable and an onNext but no onComplete. The static field is read at
            // subscription time, so a later refresh that replaces it is seen by later subscribers.
            return new Observable<YjkDoctorBean>() {
                @Override
                protected void subscribeActual(Observer<? super YjkDoctorBean> observer) {
                    observer.onSubscribe(Disposables.empty());
                    observer.onNext(yjkDoctor);
                }
            };
        }
    }

    /**
     * Cold Observable: each subscription runs queryData2DoctorBean again on the io scheduler,
     * overwrites the static cache and emits onNext on the main thread.
     */
    private Observable<YjkDoctorBean> getDoctorBeanFromNet() {
        return Observable.create(new ObservableOnSubscribe<YjkDoctorBean>() {
            @Override
            public void subscribe(ObservableEmitter<YjkDoctorBean> observableEmitter) throws Exception {

                try {
                    yjkDoctor = queryData2DoctorBean();
                    // When no doctor row matches, the query returns null; a bean built with true
                    // is cached and emitted in its place, so subscribers never receive null from
                    // here.
                    if (yjkDoctor == null) {
                        yjkDoctor = new YjkDoctorBean(true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // On failure the assignment never happens, so the cache keeps its previous
                    // value; the error goes to onError and no onNext follows.
                    observableEmitter.onError(e);
                    return;
                }
                observableEmitter.onNext(yjkDoctor);

            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }


    /**
     * Runs a blocking find() against DoctorInformation for the current AVUser, so it has to be
     * called off the main thread. It returns null when no row matches; otherwise it maps the first
     * row, and the resulting groups list is never null.
     */
    private YjkDoctorBean queryData2DoctorBean() throws Exception {
        AVQuery<AVObject> queryDoctorInformation = new AVQuery<>("DoctorInformation");
        queryDoctorInformation.whereEqualTo("userObject", AVUser.getCurrentUser());
        // include() makes these pointer fields come back as filled objects, so each chat group's
        // name and conversation can be read below without further queries. Department and hospital
        // are not read here but stay reachable through _ref_doctorInformation.
        queryDoctorInformation.include("inChatGroups");
        queryDoctorInformation.include("inDepartment");
        queryDoctorInformation.include("inHospital");

        List<AVObject> lsDoctorInformation = queryDoctorInformation.find();
        YjkDoctorBean yjkDoctorBean;
        if (lsDoctorInformation.size() == 0) {
            yjkDoctorBean = null;
        } else {
            // Only the first row is used when several match.
            AVObject doctorInformation = lsDoctorInformation.get(0);
            yjkDoctorBean = new YjkDoctorBean();
            yjkDoctorBean._ref_doctorInformation = doctorInformation;

            yjkDoctorBean.name = doctorInformation.getString("name");
            if (doctorInformation.has("inChatGroups")) {
                ArrayList<GroupBean> gs = new ArrayList<>();
                List<AVObject> groups = doctorInformation.getList("inChatGroups");
                for (AVObject o : groups) {
                    GroupBean b = new GroupBean();
                    b.name = o.getString("name");
                    AVObject conversationObject = o.getAVObject("conversation");
                    // A group without a conversation pointer gets an empty id instead of null.
                    if (conversationObject != null)
                        b.conversationObjectId = conversationObject.getObjectId();
                    else b.conversationObjectId = "";

                    b.objectId = o.getObjectId();
                    gs.add(b);
                }
                yjkDoctorBean.groups = gs;
            } else {
                // A doctor without an inChatGroups field gets an empty list, so callers can
                // iterate groups without a null check.
                yjkDoctorBean.groups = new ArrayList<>();
            }

        }
        return yjkDoctorBean;
    }


    /**
     * Resolves a patient from a conversation id. The ConversationBean's c field is used as a _User
     * username, then the UserInformation and Members rows for that user are loaded and merged. A
     * missing _User or UserInformation row produces a bean built with true rather than an error.
     */
    @Override
    public Observable<YjkUserBean> getYjkUser(String cid) {
        final Observable<ConversationBean> conversation = APIManager.getAPI(ConversationAPI.class).getConversation(cid);
        return conversation.flatMap(new Function<ConversationBean, ObservableSource<YjkUserBean>>() {
            @Override
            public ObservableSource<YjkUserBean> apply(final ConversationBean conversationBean) throws Exception {
                return Observable.create(new ObservableOnSubscribe<YjkUserBean>() {
                    @Override
                    public void subscribe(ObservableEmitter<YjkUserBean> observableEmitter) throws Exception {

                        AVQuery<AVObject> query_User = new AVQuery<>("_User");
                        query_User.whereEqualTo("username", conversationBean.c);
                        List<AVObject> ls_Users = query_User.find();
                        // A null or empty result means no account has that username, so the
                        // placeholder bean is emitted and nothing more is queried.
                        if (ls_Users == null || ls_Users.size() == 0)
                            observableEmitter.onNext(new YjkUserBean(true));
                        else {
                            AVObject user = ls_Users.get(0);//在_User表找到用户对象

                            // UserInformation is required. inChatGroup is included so the group's
                            // fields can be read further down without a separate fetch.
                            AVQuery<AVObject> queryUserInformation = new AVQuery<>("UserInformation");
                            queryUserInformation.whereEqualTo("userObject", user);
                            queryUserInformation.include("inChatGroup");
                            List<AVObject> lsUserInformation = queryUserInformation.find();
                            final AVObject userInformation;
                            if (lsUserInformation.size() == 0) {
                                observableEmitter.onNext(new YjkUserBean(true));
                                return;
                            } else {
                                userInformation = lsUserInformation.get(0);
                            }
                            // The Members row is optional. Without it, card data comes from this
                            // user's own UserInformation; with it, card data comes from the
                            // UserInformation of the member's userObject.
                            AVQuery<AVObject> queryMembers = new AVQuery<>("Members");
                            queryMembers.whereEqualTo("loginAccount", user);
                            List<AVObject> lsMembers = queryMembers.find();
                            final AVObject member;
                            if (lsMembers.size() == 0) {
                                member = null;
                            } else {
                                member = lsMembers.get(0);
                            }

                            YjkUserBean yjkUserBean = new YjkUserBean();
                            yjkUserBean._ref_members = member;
                            yjkUserBean._ref_userInformation = userInformation;
                            yjkUserBean._ref__AVUser = user;

                            // The avatar is a 200 by 200 thumbnail URL of headImage, or an empty
                            // string when no image is stored.
                            if (userInformation.getAVFile("headImage") == null) {
                                yjkUserBean.avatarPic = "";
                            } else {
                                yjkUserBean.avatarPic = userInformation.getAVFile("headImage").getThumbnailUrl(true, 200, 200);
                            }

                            if (member == null) {
                                yjkUserBean.level = userInformation.getString("type");

                                yjkUserBean.startValidity = userInformation.getDate("issueDate");
                                yjkUserBean.endValidity = userInformation.getDate("dueDate");
                                yjkUserBean.memberCardNum = userInformation.getString("memberCardNumber");

                                // An empty or missing mobilePhoneNumber becomes an empty string
                                // rather than null.
                                yjkUserBean.mainCardPhoneNum = TextUtils.isEmpty(user.getString("mobilePhoneNumber")) ? "" : user.getString("mobilePhoneNumber");
                            } else {
                                // Card details are read from the account the member points to
                                // through userObject. If that lookup finds nothing, level, both
                                // validity dates, card number and main card phone stay unset.
                                AVQuery<AVObject> queryUserInformationByMember = new AVQuery<>("UserInformation");
                                queryUserInformationByMember.whereEqualTo("userObject", member.getAVObject("userObject"));
                                List<AVObject> mainUserInformation = queryUserInformationByMember.find();
                                if (mainUserInformation != null && mainUserInformation.size() > 0) {
                                    AVObject mainUser = mainUserInformation.get(0);
                                    yjkUserBean.level = mainUser.getString("type");
                                    yjkUserBean.startValidity = mainUser.getDate("issueDate");
                                    yjkUserBean.endValidity = mainUser.getDate("dueDate");
                                    yjkUserBean.memberCardNum = mainUser.getString("memberCardNumber");
                                    // In the member case the main card phone comes from
                                    // patientPhoneNumber on the main account's UserInformation,
                                    // not from a _User field.
                                    yjkUserBean.mainCardPhoneNum = mainUser.getString("patientPhoneNumber");
                                }
                            }

                            yjkUserBean.loginAccount = user.getString("username");
                            // relation and idCardNum come only from Members, so both are empty
                            // strings when no member row exists.
                            yjkUserBean.relation = member == null ? "" : member.getString("patientRelationship");

                            // groupBean is always assigned, but its fields keep their defaults
                            // when the user has no inChatGroup pointer.
                            GroupBean groupBean = new GroupBean();
                            if (userInformation.getAVObject("inChatGroup") != null) {
                                groupBean.objectId = userInformation.getAVObject("inChatGroup").getObjectId();
                                groupBean.name = userInformation.getAVObject("inChatGroup").getString("name");
                                // doctorsArray is stored as doctorPhone; HealthRecordAPIImpl.save
                                // later uses it as the list of push channels.
                                groupBean.doctorPhone = userInformation.getAVObject("inChatGroup").getList("doctorsArray");
                                groupBean.prefectureKey = userInformation.getAVObject("inChatGroup").getString("prefecture");
                            }

                            yjkUserBean.group = groupBean;

                            yjkUserBean.name = userInformation.getString("name");
                            yjkUserBean.sex = userInformation.getString("sex");
                            yjkUserBean.married = userInformation.getString("isMarried");

                            yjkUserBean.phoneNum = user.getString("mobilePhoneNumber");
                            yjkUserBean.idCardNum = member == null ? "" : member.getString("patientIDNumber");
                            yjkUserBean.consultConversationId = userInformation.getString("consultConversationId");
                            observableEmitter.onNext(yjkUserBean);
                        }
                    }
                }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());//解析与重组需要很多阻塞，放到子线程
            }
        });
    }
}
