/*
 * Loads and edits the logged-in LeanCloud user's profile and family members, mapping
 * UserInformation and Members rows into YjkUserBean and FamilyMember beans. queryData2UserBean is
 * the one loader: it reads the rows, keeps the UserInformation and Members objects in static
 * fields, and builds the bean that getUserBeanFromNet and the update methods store in the static
 * yjkUser. Updates write into those kept objects, save them and reload the bean, so a load must
 * have run for the current user first. isVip, isHoldCardPerson and isInValidTime read only the
 * cached bean, with no network call.
 */
package com.health.app.leancloud.data.api.impl;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.health.app.leancloud.data.api.FileAPI;
import com.health.app.leancloud.data.api.UserAPI;
import com.health.app.leancloud.data.bean.FamilyMember;
import com.health.app.leancloud.data.bean.GroupBean;
import com.health.app.leancloud.data.bean.YjkUserBean;
import com.health.app.leancloud.data.manager.APIManager;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

public class UserAPIImpl implements UserAPI {

    /**
     * 这是UserInformation表中与当前用户关联的对象
     */
    private static AVObject userInformationAVObject;
    /**
     * 这是成员表中的对象
     */
    private static AVObject memberAVObject;
    /**
     * Last bean built by queryData2UserBean, or the empty bean set by clearUser; null until one of
     * them runs, and shared by all instances because it is static.
     */
    private static YjkUserBean yjkUser;

    @Override
    public void clearUser() {
        // This is the same bean type queryData2UserBean returns when nobody is logged in. The
        // static AVObjects are dropped too, so no update reaches the previous user's rows.
        yjkUser = new YjkUserBean(true);
        userInformationAVObject = null;
        memberAVObject = null;
    }

    @Override
    public Observable<ArrayList<FamilyMember>> getFamilyMember() {
        return Observable.create(new ObservableOnSubscribe<ArrayList<FamilyMember>>() {
            @Override
            public void subscribe(@NonNull ObservableEmitter<ArrayList<FamilyMember>> observableEmitter) throws Exception {
                ArrayList<FamilyMember> ms = new ArrayList<>();
                // Matches Members rows whose userObject is the current user, whereas
                // queryData2UserBean matches loginAccount. userInfoObject and loginAccount are
                // fetched in the same query through include, so the loop reads them without
                // further requests.
                AVQuery<AVObject> queryMembers = new AVQuery<>("Members");
                queryMembers.whereEqualTo("userObject",AVUser.getCurrentUser());
                queryMembers.include("userInfoObject");
                queryMembers.include("loginAccount");
                List<AVObject> lsMembers = queryMembers.find();
                for (AVObject memberAVObject :
                        lsMembers) {
                    FamilyMember member = new FamilyMember();
                    member.name = memberAVObject.getAVObject("userInfoObject").getString("name");
                    member.sex = memberAVObject.getAVObject("userInfoObject").getString("sex");
                    //计算年龄
                    String idCardNum = memberAVObject.getString("patientIDNumber");
                    int year = 0;//出生年份
                    // Birth year comes from the ID number. An 18-digit number holds it at indexes
                    // 6 to 9, and a 15-digit one holds only its last two digits at indexes 6 and
                    // 7, prefixed here with 19, so "85" there becomes 1985. Any other length, or
                    // an empty number, gives age "0".
                    if(!TextUtils.isEmpty(idCardNum)){
                        if(idCardNum.length()==15)//15位身份证号码
                        {
                            year = Integer.parseInt(("19" + idCardNum.substring(6, 8)));

                        }
                        else if(idCardNum.length()==18)//18位身份证号码
                        {
                            year = Integer.parseInt(idCardNum.substring(6,10));
                        }else {
                            year = 0;
                        }
                        if(year==0){
                            member.age="0";
                        }else {
                            // Age is the current calendar year minus the birth year, ignoring
                            // month and day, so a birth year of 1985 gives the same age all year.
                            // A non-numeric year substring makes parseInt throw, which fails the
                            // whole observable.
                            int nowYear = (new GregorianCalendar()).get(Calendar.YEAR);
                            member.age = String.valueOf(nowYear - year);
                        }

                    }else{
                        member.age = "0";
                    }
                    // The account name and, two lines below, the phone number both come from the
                    // included loginAccount, read as an AVUser.
                    member.loginAccount = memberAVObject.getAVObject("loginAccount",AVUser.class).getUsername();
                    member.relation = memberAVObject.getString("patientRelationship");
                    member.phoneNum = memberAVObject.getAVObject("loginAccount",AVUser.class).getMobilePhoneNumber();
                    ms.add(member);
                }
                observableEmitter.onNext(ms);
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    @Override
    public Observable<YjkUserBean> getYjkUser(boolean isNeedRefresh) {
        // A refresh always queries. Otherwise the cached bean is reused only when it exists and is
        // not the empty bean, so after clearUser the next call queries again.
        if (isNeedRefresh)
            return getUserBeanFromNet();
        if (yjkUser != null && !yjkUser.isNull()) {
            // This cached path sets no schedulers, so the bean is delivered on the subscribing
            // thread during subscribe, unlike the network paths.
            return Observable.create(new ObservableOnSubscribe<YjkUserBean>() {
                @Override
                public void subscribe(ObservableEmitter<YjkUserBean> observableEmitter) throws Exception {
                    observableEmitter.onNext(yjkUser);
                }
            });
        } else {
            return getUserBeanFromNet();
        }
    }

    @Override
    public boolean isVip() {
        // Checks only that a bean is cached and has a level, without checking isNull;
        // queryData2UserBean sets level from the card owner's type field.
        return !(yjkUser == null || yjkUser.level == null);
    }

    @Override
    public boolean isHoldCardPerson() {
        if (yjkUser == null || yjkUser.isNull()) {
            return false;
        } else {
            // True when the logged-in account's Members row names the current user as its
            // userObject, that is when the login account and the card owner are the same user. A
            // main-card login has no Members row, so it yields false.
            boolean r = yjkUser._ref__AVUser != null && yjkUser._ref_members != null && yjkUser._ref_members.getAVObject("userObject").getObjectId().equals(yjkUser._ref__AVUser.getObjectId());
            return r;
        }
    }

    @Override
    public boolean isInValidTime() {
        return yjkUser != null && yjkUser.isInValidTime();
    }

    @Override
    public Observable<YjkUserBean> updateBaseName(String name) {
        HashMap<String,Object> m = new HashMap<>(1);
        m.put("name",name);
        return updateUserInformationAvObject(m);
    }

    @Override
    public Observable<YjkUserBean> updateBasePhoneNum(final String phoneNum) {
        return Observable.create(new ObservableOnSubscribe<YjkUserBean>() {
            @Override
            public void subscribe(@NonNull ObservableEmitter<YjkUserBean> observableEmitter) throws Exception {
                // The phone number is kept on the AVUser itself, not on UserInformation, so it is
                // saved there. The bean is then rebuilt to pick up the new phoneNum and, for a
                // main card, mainCardPhoneNum.
                AVUser u = AVUser.getCurrentUser();
                u.setMobilePhoneNumber(phoneNum);
                u.save();

                yjkUser = queryData2UserBean();
                observableEmitter.onNext(yjkUser);
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    @Override
    public Observable<YjkUserBean> updateBaseIdCard(String idCard) {
        // patientIDNumber is a Members field, so this goes through memberAVObject.
        // queryData2UserBean leaves that null when the login has no Members row, so this update
        // needs a login that has one.
        HashMap<String,Object> m = new HashMap<>(1);
        m.put("patientIDNumber",idCard);
        return updateMemberAvObject(m);
    }

    @Override
    public Observable<YjkUserBean> updateBaseGender(String gender) {
        HashMap<String,Object> m = new HashMap<>(1);
        m.put("sex",gender);
        return updateUserInformationAvObject(m);
    }

    @Override
    public Observable<YjkUserBean> updateBaseMarital(String marital) {
        HashMap<String,Object> m = new HashMap<>(1);
        m.put("isMarried",marital);
        return updateUserInformationAvObject(m);
    }

    /**
     * Applies every entry of param to the cached UserInformation row, saves it, then rebuilds and
     * caches the bean so subscribers get the saved values. Only queryData2UserBean sets
     * userInformationAVObject, so a bean must have been loaded first.
     */
    public Observable<YjkUserBean> updateUserInformationAvObject(final HashMap<String, Object> param) {
        return Observable.create(new ObservableOnSubscribe<YjkUserBean>() {
            @Override
            public void subscribe(@NonNull ObservableEmitter<YjkUserBean> observableEmitter) throws Exception {
                for (String k :
                        param.keySet()) {
                    userInformationAVObject.put(k,param.get(k));
                }
                userInformationAVObject.save();

                yjkUser = queryData2UserBean();
                observableEmitter.onNext(yjkUser);
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Same flow as updateUserInformationAvObject, applied to the cached Members row of the
     * logged-in account.
     */
    public Observable<YjkUserBean> updateMemberAvObject(final HashMap<String, Object> param) {
        return Observable.create(new ObservableOnSubscribe<YjkUserBean>() {
            @Override
            public void subscribe(@NonNull ObservableEmitter<YjkUserBean> observableEmitter) throws Exception {
                for (String k :
                        param.keySet()) {
                    memberAVObject.put(k,param.get(k));
                }
                memberAVObject.save();

                yjkUser = queryData2UserBean();
                observableEmitter.onNext(yjkUser);
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * The only path that queries without an update; its result also becomes the cached yjkUser.
     */
    private Observable<YjkUserBean> getUserBeanFromNet() {
        return Observable.create(new ObservableOnSubscribe<YjkUserBean>() {
            @Override
            public void subscribe(@android.support.annotation.NonNull ObservableEmitter<YjkUserBean> observableEmitter) throws Exception {
                // An AVException is printed and passed to onError, as other exceptions are.
                try {
                    yjkUser = queryData2UserBean();
                    observableEmitter.onNext(yjkUser);
                } catch (AVException e) {
                    e.printStackTrace();
                    observableEmitter.onError(e);
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Builds the bean for the current user and, as a side effect, stores the UserInformation and
     * Members objects that the update methods write to. With no user or no UserInformation row it
     * returns the empty bean and leaves both stored objects as an earlier call set them.
     */
    @Nullable
    private YjkUserBean queryData2UserBean() throws AVException {
        YjkUserBean yjkUserBean;
        if (AVUser.getCurrentUser() == null) {
            yjkUserBean = new YjkUserBean(true);
        } else {
            AVQuery<AVObject> queryUserInformation = new AVQuery<>("UserInformation");
            queryUserInformation.whereEqualTo("userObject", AVUser.getCurrentUser());
            queryUserInformation.include("inChatGroup");
            List<AVObject> lsUserInformation = queryUserInformation.find();
            if (lsUserInformation.size() == 0) {
                yjkUserBean = new YjkUserBean(true);
            } else {
                // Only the first matching row is used, and the same holds for the Members query
                // below.
                AVObject userInformation = lsUserInformation.get(0);
                userInformationAVObject = userInformation;

                AVQuery<AVObject> queryMembers = new AVQuery<>("Members");
                queryMembers.whereEqualTo("loginAccount", AVUser.getCurrentUser());
                List<AVObject> lsMembers = queryMembers.find();
                AVObject member;
                if (lsMembers.size() == 0) {
                    member = null;
                } else {
                    member = lsMembers.get(0);
                }
                memberAVObject = member;

                yjkUserBean = new YjkUserBean();

                yjkUserBean._ref_members = member;
                yjkUserBean._ref__AVUser = AVUser.getCurrentUser();
                yjkUserBean._ref_userInformation = userInformation;

                //没有成员记录的是主卡,有成员记录的是辅卡
                if (member == null) {
                    //自己登录的.主卡
                    yjkUserBean._ref__mainUser_userInformation = userInformation;
                } else {//以别人的member登录.
                    // For a member login, the owner's UserInformation is found through the member
                    // row's userObject. If none is found, _ref__mainUser_userInformation stays
                    // unset and the card fields below keep the bean's defaults.
                    AVQuery<AVObject> queryUserInformationByMember = new AVQuery<>("UserInformation");
                    queryUserInformationByMember.whereEqualTo("userObject", member.getAVObject("userObject"));

                    List<AVObject> mainUserInformation = queryUserInformationByMember.find();
                    if (mainUserInformation != null && mainUserInformation.size() > 0) {
                        yjkUserBean._ref__mainUser_userInformation = mainUserInformation.get(0);
                    }
                }
                if (userInformation.getAVFile("headImage") == null) {
                    yjkUserBean.avatarPic = "";
                } else {
                    // The avatar URL is a 200 by 200 thumbnail of headImage; a missing file gives
                    // an empty string.
                    yjkUserBean.avatarPic = userInformation.getAVFile("headImage").getThumbnailUrl(true, 200, 200);
                }

                if (member == null) {
                    //来自主卡...那就是本人的主卡..
                    yjkUserBean.level = userInformation.getString("type");
                    yjkUserBean.startValidity = userInformation.getDate("issueDate");
                    yjkUserBean.endValidity = userInformation.getDate("dueDate");
                    yjkUserBean.memberCardNum = userInformation.getString("memberCardNumber");
                    yjkUserBean.mainCardPhoneNum = TextUtils.isEmpty(AVUser.getCurrentUser().getMobilePhoneNumber()) ? "" : AVUser.getCurrentUser().getMobilePhoneNumber();
                } else {//非主卡..
                    //这个值以主卡为准.
                    AVObject mainUser = yjkUserBean._ref__mainUser_userInformation;
                    if (mainUser != null) {
                        yjkUserBean.level = mainUser.getString("type");
                        yjkUserBean.startValidity = mainUser.getDate("issueDate");
                        yjkUserBean.endValidity = mainUser.getDate("dueDate");
                        yjkUserBean.memberCardNum = mainUser.getString("memberCardNumber");
                        // For a member login the card phone number comes from the owner's
                        // patientPhoneNumber field, while a main-card login uses its own AVUser
                        // mobile number, or an empty string when that is unset.
                        yjkUserBean.mainCardPhoneNum = mainUser.getString("patientPhoneNumber");
                    }
                }
                // This is the username of whoever is logged in, which for a member login differs
                // from the card owner's account.
                yjkUserBean.loginAccount = AVUser.getCurrentUser().getUsername();
                //主卡..没有关系..空..非主卡..才会有关系呀
                yjkUserBean.relation = member == null ? "" : member.getString("patientRelationship");

                GroupBean groupBean = new GroupBean();
                // Without an inChatGroup pointer the bean still gets a GroupBean, with its fields
                // left at their defaults.
                if (userInformation.getAVObject("inChatGroup") != null) {
                    groupBean.objectId = userInformation.getAVObject("inChatGroup").getObjectId();
                    groupBean.name = userInformation.getAVObject("inChatGroup").getString("name");
                    groupBean.doctorPhone = userInformation.getAVObject("inChatGroup").getList("doctorsArray");
                    groupBean.prefectureKey = userInformation.getAVObject("inChatGroup").getString("prefecture");
                }
                yjkUserBean.group = groupBean;
                yjkUserBean.name = userInformation.getString("name");
                yjkUserBean.sex = userInformation.getString("sex");
                yjkUserBean.married = userInformation.getString("isMarried");
                yjkUserBean.phoneNum = TextUtils.isEmpty(AVUser.getCurrentUser().getMobilePhoneNumber()) ? "" : AVUser.getCurrentUser().getMobilePhoneNumber();
                // The ID number is stored on the Members row, so a main-card login always gets an
                // empty idCardNum here.
                yjkUserBean.idCardNum = member == null ? "" : member.getString("patientIDNumber");

                yjkUserBean.consultConversationId = userInformation.getString("consultConversationId");
            }
        }
        return yjkUserBean;
    }

    @Override
    public Observable<YjkUserBean> uploadAvatar(@android.support.annotation.NonNull String localFilePath) {
        // Uploads the local file as userAvatar.png through FileAPI, then stores the returned file
        // in headImage by way of updateUserInformationAvObject, which saves the row and emits the
        // reloaded bean. Like the other updates, this needs a loaded bean.
        return APIManager.getAPI(FileAPI.class).uploadFile("userAvatar.png", localFilePath).flatMap(new Function<AVFile, ObservableSource<YjkUserBean>>() {
            @Override
            public ObservableSource<YjkUserBean> apply(@NonNull AVFile avFile) throws Exception {
                Observable<YjkUserBean> observable;
                if (avFile == null) {
                    observable = new Observable<YjkUserBean>() {
                        @Override
                        protected void subscribeActual(Observer<? super YjkUserBean> observer) {
                            observer.onNext(null);
                        }
                    };
                } else {
                    HashMap<String, Object> p = new HashMap<>(1);
                    p.put("headImage", avFile);
                    observable = updateUserInformationAvObject(p);
                }
                return observable;
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Looks up any UserInformation row by objectId and fills only the userInformation reference
     * and the group. Unlike queryData2UserBean, it leaves the static cache alone and does not set
     * prefectureKey. When nothing matches, the empty bean (isNull) is passed to onNext.
     */
    @Override
    public Observable<YjkUserBean> findUserByUserInformationId(final String objectId) {
        return Observable.create(new ObservableOnSubscribe<YjkUserBean>() {
            @Override
            public void subscribe(ObservableEmitter<YjkUserBean> observableEmitter) throws Exception {
                AVQuery<AVObject> queryUserInformation = new AVQuery<>("UserInformation");
                // objectId is matched as an ordinary field, and since it is unique at most one row
                // comes back.
                queryUserInformation.whereEqualTo("objectId", objectId);
                queryUserInformation.include("inChatGroup");
                List<AVObject> lsUserInformation = queryUserInformation.find();
                if (lsUserInformation.size() == 0) {
                    observableEmitter.onNext(new YjkUserBean(true));
                    return;
                }
                AVObject userInformation = lsUserInformation.get(0);

                YjkUserBean yjkUserBean = new YjkUserBean();

                yjkUserBean._ref_userInformation = userInformation;
                GroupBean groupBean = new GroupBean();
                if (userInformation.getAVObject("inChatGroup") != null) {
                    groupBean.objectId = userInformation.getAVObject("inChatGroup").getObjectId();
                    groupBean.name = userInformation.getAVObject("inChatGroup").getString("name");
                    groupBean.doctorPhone = userInformation.getAVObject("inChatGroup").getList("doctorsArray");
                }
                yjkUserBean.group = groupBean;
                observableEmitter.onNext(yjkUserBean);
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }
}
