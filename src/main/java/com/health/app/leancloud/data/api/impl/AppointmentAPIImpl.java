/*
 * Books and cancels appointments in LeanCloud storage. Both methods first fetch the current user
 * bean through the UserAPI that APIManager returns. They then flatMap into a blocking body that
 * runs on the io scheduler and delivers its result on the Android main thread. saveOrder writes an
 * Order row and re-reads it with its hospital included. It then changes the order counters on the
 * main user's information record and on the family member record according to the VIP level, and
 * requests an SMS. cancel undoes those counter changes and marks the order's status, so the two
 * counter blocks must stay exact inverses of each other.
 */
package com.health.app.leancloud.data.api.impl;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVOSCloud;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVSaveOption;
import com.health.app.leancloud.data.api.AppointmentAPI;
import com.health.app.leancloud.data.api.UserAPI;
import com.health.app.leancloud.data.bean.YjkUserBean;
import com.health.app.leancloud.data.manager.APIManager;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * Holds no state; each call builds a fresh chain, so one instance can serve many callers.
 */
public class AppointmentAPIImpl implements AppointmentAPI {

    @Override
    public Observable<AVObject> cancel(AVObject mOrderObj) {
        // The counters below are read from this bean and written back as absolute values, so the
        // bean's values decide the result; true is the refresh flag of getYjkUser.
        return APIManager.getAPI(UserAPI.class).getYjkUser(true)
                .flatMap(new Function<YjkUserBean, ObservableSource<AVObject>>() {
                    @Override
                    public ObservableSource<AVObject> apply(final YjkUserBean yjkUserBean) throws Exception {
                        // Observable.create wraps the blocking SDK calls (save, get), which is why
                        // subscribeOn(io) follows; an exception thrown inside subscribe reaches
                        // the subscriber as onError and skips the remaining steps.
                        return Observable.create(new ObservableOnSubscribe<AVObject>() {
                            @Override
                            public void subscribe(ObservableEmitter<AVObject> observableEmitter) throws Exception {
                                // 修改会员预约数量
                                String level = yjkUserBean.level;
                                // Two records are adjusted: the main user's information record and
                                // the family member record the order was booked for.
                                AVObject userInformation = yjkUserBean._ref__mainUser_userInformation;
                                AVObject member = yjkUserBean._ref_members;
                                // All six counters are read before any put, so each new value is
                                // computed from the stored value rather than from a value already
                                // changed here.
                                int userInformationLeftOrderCount = userInformation.getInt("leftOrderCount");
                                int userInformationHasOrderCount = userInformation.getInt("hasOrderCount");
                                int userInformationHistoryOrderCount = userInformation.getInt("historyOrderCount");
                                int memberLeftOrderCount = member.getInt("leftOrderCount");
                                // The member record uses the field hasOrderedCount while the
                                // information record uses hasOrderCount; keep both spellings when
                                // touching these counters.
                                int memberHasOrderCount = member.getInt("hasOrderedCount");
                                int memberHistoryOrderCount = member.getInt("historyOrderCount");
                                // VIP1, VIP2, VIP3 and VIP5 get their booking credit back: for
                                // example left 2, has 3, history 10 become left 3, has 2, history
                                // 9, on both records.
                                if ("VIP1".equals(level) || "VIP2".equals(level) || "VIP3".equals(level) || "VIP5".equals(level)) {
                                    userInformation.put("leftOrderCount", userInformationLeftOrderCount + 1);
                                    userInformation.put("hasOrderCount", userInformationHasOrderCount - 1);
                                    userInformation.put("historyOrderCount", userInformationHistoryOrderCount - 1);
                                    member.put("leftOrderCount", memberLeftOrderCount + 1);
                                    member.put("hasOrderedCount", memberHasOrderCount - 1);
                                    member.put("historyOrderCount", memberHistoryOrderCount - 1);
                                }
                                // VIP4 leaves leftOrderCount alone and only lowers has and history
                                // by one; any other level, or a null level, leaves every counter
                                // as read, but both records are still saved below.
                                if ("VIP4".equals(level)) {
                                    userInformation.put("hasOrderCount", userInformationHasOrderCount - 1);
                                    userInformation.put("historyOrderCount", userInformationHistoryOrderCount - 1);
                                    member.put("hasOrderedCount", memberHasOrderCount - 1);
                                    member.put("historyOrderCount", memberHistoryOrderCount - 1);
                                }
                                // The counter saves come before the status change, so an exception
                                // from a later save leaves the counters already changed on the
                                // server.
                                userInformation.save();
                                member.save();
                                // 标记预约状态为已取消
                                mOrderObj.put("status", "预约已取消");
                                mOrderObj.save();

                                // The order is fetched again by objectId, so the emitted object is
                                // the server's copy after the status update, not the local
                                // mOrderObj.
                                AVQuery<AVObject> avQuery = new AVQuery<AVObject>("Order");
                                AVObject newOrder = avQuery.get(mOrderObj.getObjectId());
                                observableEmitter.onNext(newOrder);
                            }
                        }).subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread());
                    }
                });

    }

    /**
     * Every parameter is final because the anonymous subscribe body below captures it.
     */
    @Override
    public Observable<AVObject> saveOrder(@NonNull final AVObject hospitalId,
                                          @NonNull final AVObject department,
                                          @NonNull final String subDepartment,
                                          @Nullable final String doctorName,
                                          @Nullable final String cardId,
                                          @Nullable final String cardPhone,
                                          @NonNull final String cardDesc,
                                          @NonNull final String time) {

        return APIManager.getAPI(UserAPI.class).getYjkUser(true)
                .flatMap(new Function<YjkUserBean, ObservableSource<AVObject>>() {
                    @Override
                    public ObservableSource<AVObject> apply(final YjkUserBean yjkUserBean) throws Exception {
                        return Observable.create(new ObservableOnSubscribe<AVObject>() {
                            @Override
                            public void subscribe(ObservableEmitter<AVObject> observableEmitter) throws Exception {
                                // A missing or null-marked user bean emits a new, classless
                                // AVObject instead of an error, so callers must check what they
                                // get before using it as an order.
                                if (yjkUserBean == null || yjkUserBean.isNull()) {
                                    observableEmitter.onNext(new AVObject());
                                } else {
                                    // 存储预约
                                    AVObject order = new AVObject("Order");// 创建AVObject对象
                                    order.put("hospital", hospitalId);
                                    order.put("department", department);
                                    order.put("subDepartment", subDepartment);
                                    order.put("expectedDoctor", doctorName);
                                    // The patient's name, phone, ID number and relationship are
                                    // copied as plain strings from the member record at booking
                                    // time, next to the pointer to that record.
                                    order.put("patient", yjkUserBean._ref_members);
                                    order.put("patientName", yjkUserBean._ref_members.getString("patientName"));
                                    order.put("phoneNumber", yjkUserBean._ref_members.getString("patientPhoneNumber"));
                                    order.put("idNumber", yjkUserBean._ref_members.getString("patientIDNumber"));
                                    order.put("relationship", yjkUserBean._ref_members.getString("patientRelationship"));
                                    // owner points at _ref_userInformation, while the counters
                                    // below are changed on _ref__mainUser_userInformation.
                                    order.put("owner", yjkUserBean._ref_userInformation);
                                    order.put("patientCardNumber", cardId);
                                    order.put("patientCardPhone", cardPhone);
                                    order.put("illnessInfo", cardDesc);
                                    try {
                                        // time is parsed as year-month-day with the default locale
                                        // and time zone, giving midnight of that day; a string
                                        // that does not parse ends the stream with the
                                        // ParseException before anything is saved.
                                        order.put("expectedTime", new SimpleDateFormat("yyyy-MM-dd").parse(time));
                                    } catch (ParseException e) {
                                        observableEmitter.onError(e);
                                        return;
                                    }
                                    AVSaveOption option = new AVSaveOption();
                                    option.setFetchWhenSave(true);// 保存并上传成功时返回objectId，createdAt，updatedAt信息。
                                    order.save(option);

                                    // The saved order is read again with include("hospital"), so
                                    // the emitted object carries the full hospital object rather
                                    // than a bare pointer.
                                    AVQuery<AVObject> avQuery = new AVQuery<AVObject>("Order");
                                    avQuery.include("hospital");
                                    order = avQuery.get(order.getObjectId());

                                    // 修改会员预约数量
                                    String level = yjkUserBean.level;
                                    AVObject userInformation = yjkUserBean._ref__mainUser_userInformation;
                                    // Booking is the inverse of cancel: VIP1, VIP2, VIP3 and VIP5
                                    // spend a credit, for example left 3, has 2, history 9 become
                                    // left 2, has 3, history 10.
                                    int userInformationLeftOrderCount = userInformation.getInt("leftOrderCount");
                                    int userInformationHasOrderCount = userInformation.getInt("hasOrderCount");
                                    int userInformationHistoryOrderCount = userInformation.getInt("historyOrderCount");
                                    if ("VIP1".equals(level) || "VIP2".equals(level) || "VIP3".equals(level) || "VIP5".equals(level)) {
                                        userInformation.put("leftOrderCount", userInformationLeftOrderCount - 1);
                                        userInformation.put("hasOrderCount", userInformationHasOrderCount + 1);
                                        userInformation.put("historyOrderCount", userInformationHistoryOrderCount + 1);
                                    }
                                    // VIP4 only raises has and history by one and leaves
                                    // leftOrderCount untouched; any other level changes nothing,
                                    // though the record is still saved.
                                    if ("VIP4".equals(level)) {
                                        userInformation.put("hasOrderCount", userInformationHasOrderCount + 1);
                                        userInformation.put("historyOrderCount", userInformationHistoryOrderCount + 1);
                                    }
                                    // The order row already exists at this point, so an exception
                                    // from this save or the member save reaches the subscriber as
                                    // onError while the order stays stored.
                                    userInformation.save();

                                    // 修改家庭成员预约数量
                                    AVObject member = yjkUserBean._ref_members;
                                    int memberLeftOrderCount = member.getInt("leftOrderCount");
                                    // As in cancel, the member record counts bookings in
                                    // hasOrderedCount, not hasOrderCount.
                                    int memberHasOrderCount = member.getInt("hasOrderedCount");
                                    int memberHistoryOrderCount = member.getInt("historyOrderCount");
                                    if ("VIP1".equals(level) || "VIP2".equals(level) || "VIP3".equals(level) || "VIP5".equals(level)) {
                                        member.put("leftOrderCount", memberLeftOrderCount - 1);
                                        member.put("hasOrderedCount", memberHasOrderCount + 1);
                                        member.put("historyOrderCount", memberHistoryOrderCount + 1);
                                    }
                                    if ("VIP4".equals(level)) {
                                        member.put("hasOrderedCount", memberHasOrderCount + 1);
                                        member.put("historyOrderCount", memberHistoryOrderCount + 1);
                                    }
                                    member.save();

                                    // 发短信
                                    if (!TextUtils.isEmpty(yjkUserBean.phoneNum)) {
                                        try {
                                            AVOSCloud.requestSMSCode(yjkUserBean.phoneNum, "order_status_submit", null);
                                        } catch (AVException e) {
                                            e.printStackTrace();
                                        }
                                    } else if (!TextUtils.isEmpty(yjkUserBean.mainCardPhoneNum)){
                                        try {
                                            AVOSCloud.requestSMSCode(yjkUserBean.mainCardPhoneNum, "order_status_submit", null);
                                        } catch (AVException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    observableEmitter.onNext(order);
                                }
                            }
                        }).subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread());
                    }
                });

    }
}
