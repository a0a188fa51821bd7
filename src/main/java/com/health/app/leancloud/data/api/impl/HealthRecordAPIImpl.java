/*
 * Creates, lists, finds and deletes patient health records stored as LeanCloud Document objects,
 * each operation returned as an Observable. Most operations first obtain a YjkUserBean, either the
 * signed-in user's through UserAPI or a conversation partner's through DoctorAPI. They then
 * flatMap it into an Observable.create block that runs blocking queries and saves on the io
 * scheduler. Documents are linked to a patient through its Members object, so the listing queries
 * filter by the bean's _ref_members. Each record is mapped into a HealthRecordBean whose thumbnail
 * and full picture URL lists follow the order of the attached AVFiles, and results arrive on the
 * main thread.
 */
package com.health.app.leancloud.data.api.impl;

import android.text.TextUtils;
import android.util.Log;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVInstallation;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVPush;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.SendCallback;
import com.health.app.leancloud.data.api.DoctorAPI;
import com.health.app.leancloud.data.api.HealthRecordAPI;
import com.health.app.leancloud.data.api.UserAPI;
import com.health.app.leancloud.data.bean.HealthRecordBean;
import com.health.app.leancloud.data.bean.YjkUserBean;
import com.health.app.leancloud.data.manager.APIManager;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class HealthRecordAPIImpl implements HealthRecordAPI {
    private static final String TAG = "HealthRecordAPIImpl";

    /**
     * Stores a new record for the signed-in user in this order: set newDocument on the user's
     * UserInformation and Members, upload each picture, save the Document pointing to them, then
     * notify the group's doctors by push. Every save blocks, and an exception from any of them
     * ends the stream with onError while earlier saves remain stored.
     */
    @Override
    public Observable<HealthRecordBean> save(final String title, final String type, final ArrayList<String> filePath, final String descriptionRemark, final String department) {

        return APIManager.getAPI(UserAPI.class).getYjkUser(false)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(new Function<YjkUserBean, ObservableSource<HealthRecordBean>>() {
                    @Override
                    public ObservableSource<HealthRecordBean> apply(final YjkUserBean yjkUserBean) throws Exception {

                        return Observable.create(new ObservableOnSubscribe<HealthRecordBean>() {
                            @Override
                            public void subscribe(ObservableEmitter<HealthRecordBean> observableEmitter) throws Exception {
                                // Both referenced objects are flagged and saved before any upload,
                                // so newDocument stays set even if a later upload fails.
                                yjkUserBean._ref_userInformation.put("newDocument", true);
                                yjkUserBean._ref_userInformation.save();
                                yjkUserBean._ref_members.put("newDocument", true);
                                yjkUserBean._ref_members.save();
                                List<AVFile> mFiles = new ArrayList<>();

                                // Files are uploaded one by one in list order. Each name joins
                                // pic_document_, the current user's objectId and the current time
                                // in milliseconds, for example pic_document_abc_<millis>.
                                for (String p : filePath) {
                                    AVFile mAVFile = AVFile.withAbsoluteLocalPath("pic_document_" + AVUser.getCurrentUser().getObjectId() + "_" + String.valueOf(System.currentTimeMillis()), p);
                                    mAVFile.save();
                                    mFiles.add(mAVFile);
                                }
                                AVObject document = new AVObject("Document");
                                document.put("title", title);
                                document.put("owner", yjkUserBean._ref_userInformation);
                                document.put("type", type);
                                // The list of saved AVFiles is stored in upload order, and the
                                // listing methods rebuild picture URLs from it in that same order.
                                document.put("files", mFiles);
                                document.put("patient", yjkUserBean._ref_members);
                                // department is written only when non-empty, so readers may find
                                // the field absent on some records.
                                if (!TextUtils.isEmpty(department)) {
                                    document.put("department", department);
                                }
                                document.put("descriptionRemark", descriptionRemark);
                                // After this blocking save the Document has the objectId and
                                // createdAt that go into the returned bean.
                                document.save();//存入
                                // A push is sent only when the user belongs to a named group. It
                                // targets installations whose channels contain any entry of the
                                // group's doctorsArray, and its alert text names the patient.
                                if (!TextUtils.isEmpty(yjkUserBean.group.name)) {
                                    HashMap<String, Object> mdata = new HashMap<>(4);
                                    mdata.put("action", "com.avos.UPDATE_STATUS");
                                    mdata.put("user", yjkUserBean.name);
                                    mdata.put("patient", yjkUserBean.name);
                                    mdata.put("alert", yjkUserBean.name + "的患者档案有更新");
                                    AVQuery<AVInstallation> pushQuery = AVInstallation.getQuery();
                                    pushQuery.whereContainedIn("channels", yjkUserBean.group.doctorPhone);
                                    AVPush push = new AVPush();
                                    push.setQuery(pushQuery);
                                    push.setPushToIOS(true);
                                    push.setPushToAndroid(true);
                                    push.setData(mdata);
                                    // The push runs asynchronously and its outcome is only logged;
                                    // the record is emitted whether or not the push succeeds.
                                    push.sendInBackground(new SendCallback() {
                                        @Override
                                        public void done(AVException e) {
                                            Log.d(TAG, "done() called with: e = [" + e + "]");
                                        }
                                    });
                                }
                                // The returned bean carries no picture URLs; only the listing and
                                // find methods fill those.
                                HealthRecordBean bean = new HealthRecordBean();
                                bean.date = document.getCreatedAt();
                                bean.title = title;
                                bean.type = type;
                                bean.department = department;
                                bean.describe = descriptionRemark;
                                bean.objectId = document.getObjectId();
                                observableEmitter.onNext(bean);//把数据集参数放入到观察者


                            }
                        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
                    }
                }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Lists the signed-in user's records, newest first by createdAt. No matching documents gives
     * an empty list rather than an error.
     */
    @Override
    public Observable<ArrayList<HealthRecordBean>> getAllHealthRecord() {
        return APIManager.getAPI(UserAPI.class).getYjkUser(false).flatMap(new Function<YjkUserBean, ObservableSource<ArrayList<HealthRecordBean>>>() {
            @Override
            public ObservableSource<ArrayList<HealthRecordBean>> apply(final YjkUserBean yjkUserBean) throws Exception {
                return Observable.create(new ObservableOnSubscribe<ArrayList<HealthRecordBean>>() {
                    @Override
                    public void subscribe(ObservableEmitter<ArrayList<HealthRecordBean>> observableEmitter) throws Exception {
                        AVQuery<AVObject> queryDocument = new AVQuery<>("Document");
                        // Records are matched by the user's Members object, the same pointer that
                        // save writes into patient.
                        queryDocument.whereEqualTo("patient", yjkUserBean._ref_members);
                        // include("files") returns the file entries as full AVFile objects, which
                        // the casts below rely on to read their URLs.
                        queryDocument.include("files");
                        queryDocument.addDescendingOrder("createdAt");
                        List<AVObject> lsDocument = queryDocument.find();
                        ArrayList<HealthRecordBean> _temp = new ArrayList<>(lsDocument.size());
                        for (AVObject doc : lsDocument) {
                            HealthRecordBean bean = new HealthRecordBean();
                            bean.objectId = doc.getObjectId();
                            bean.date = doc.getCreatedAt();
                            bean.title = doc.getString("title");
                            bean.type = doc.getString("type");
                            bean.department = doc.getString("department");
                            bean.describe = doc.getString("descriptionRemark");
                            ArrayList<String> smallPicUrl = new ArrayList<>();
                            ArrayList<String> picUrl = new ArrayList<>();
                            // A record without a files field, or with a null list, gets two empty
                            // URL lists.
                            if (doc.has("files")) {
                                List fs = doc.getList("files");
                                if (fs != null) {

                                    for (Object f : fs) {

                                        // Both lists are filled in step, so index i in each refers
                                        // to the same file; thumbnails are 300 by 300.
                                        smallPicUrl.add(((AVFile) f).getThumbnailUrl(true, 300, 300));
                                        picUrl.add(((AVFile) f).getUrl());

                                    }

                                }
                            }
                            bean.smallPicUrls = smallPicUrl;
                            bean.picUrls = picUrl;
                            _temp.add(bean);
                        }
                        observableEmitter.onNext(_temp);
                    }
                }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
            }
        });
    }

    /**
     * Same listing as getAllHealthRecord, but the patient comes from DoctorAPI.getYjkUser for the
     * given conversation, so a doctor sees the records of the patient in that chat.
     */
    @Override
    public Observable<ArrayList<HealthRecordBean>> doctorGetAllHealthRecordByConversationId(String conversationId) {
        return APIManager.getAPI(DoctorAPI.class).getYjkUser(conversationId)
                .flatMap(new Function<YjkUserBean, ObservableSource<ArrayList<HealthRecordBean>>>() {
                    @Override
                    public ObservableSource<ArrayList<HealthRecordBean>> apply(final YjkUserBean yjkUserBean) throws Exception {
                        return Observable.create(new ObservableOnSubscribe<ArrayList<HealthRecordBean>>() {
                            @Override
                            public void subscribe(ObservableEmitter<ArrayList<HealthRecordBean>> observableEmitter) throws Exception {
                                AVQuery<AVObject> queryDocument = new AVQuery<>("Document");
                                queryDocument.whereEqualTo("patient", yjkUserBean._ref_members);
                                queryDocument.include("files");
                                queryDocument.addDescendingOrder("createdAt");
                                List<AVObject> lsDocument = queryDocument.find();
                                ArrayList<HealthRecordBean> _temp = new ArrayList<>(lsDocument.size());
                                for (AVObject doc : lsDocument) {
                                    HealthRecordBean bean = new HealthRecordBean();
                                    bean.objectId = doc.getObjectId();
                                    bean.date = doc.getCreatedAt();
                                    bean.title = doc.getString("title");
                                    bean.type = doc.getString("type");
                                    bean.department = doc.getString("department");
                                    bean.describe = doc.getString("descriptionRemark");
                                    ArrayList<String> smallPicUrl = new ArrayList<>();
                                    ArrayList<String> picUrl = new ArrayList<>();
                                    // There is no has() check here; a null list from getList still
                                    // leaves both URL lists empty.
                                    List fs = doc.getList("files");
                                    if (fs != null) {
                                        for (Object f : fs) {
                                            smallPicUrl.add(((AVFile) f).getThumbnailUrl(true, 300, 300));
                                            picUrl.add(((AVFile) f).getUrl());
                                        }
                                    }
                                    bean.smallPicUrls = smallPicUrl;
                                    bean.picUrls = picUrl;
                                    _temp.add(bean);
                                }
                                observableEmitter.onNext(_temp);
                            }
                        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
                    }
                });
    }

    /**
     * Deletes the Document with the given objectId; the delete query runs only after getYjkUser
     * has emitted a user bean.
     */
    @Override
    public Observable<Boolean> deleteHealthRecord(final String objectId) {
        return APIManager.getAPI(UserAPI.class).getYjkUser(false).flatMap(new Function<YjkUserBean, ObservableSource<Boolean>>() {
            @Override
            public ObservableSource<Boolean> apply(YjkUserBean yjkUserBean) throws Exception {
                return Observable.create(new ObservableOnSubscribe<Boolean>() {
                    @Override
                    public void subscribe(ObservableEmitter<Boolean> observableEmitter) throws Exception {
                        AVQuery<AVObject> queryDocument = new AVQuery<>("Document");
                        queryDocument.whereEqualTo("objectId", objectId);
                        List<AVObject> lsDocument = queryDocument.find();
                        // Deletes only when exactly one document matches. true is emitted either
                        // way, so an unknown id also reports true.
                        if (lsDocument.size() == 1) {
                            AVObject o = lsDocument.get(0);
                            o.delete();
                        }
                        observableEmitter.onNext(true);
                    }
                }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
            }
        });
    }

    /**
     * Loads one record by objectId without any user lookup. An empty id, or any result count other
     * than one, emits a bean with isNull set instead of an error.
     */
    @Override
    public Observable<HealthRecordBean> findHealthRecord(final String objectId) {
        return Observable.create(new ObservableOnSubscribe<HealthRecordBean>() {
            @Override
            public void subscribe(ObservableEmitter<HealthRecordBean> observableEmitter) throws Exception {
                if (TextUtils.isEmpty(objectId)) {
                    HealthRecordBean bean = new HealthRecordBean();
                    bean.isNull = true;
                    observableEmitter.onNext(bean);
                } else {
                    AVQuery<AVObject> queryDocument = new AVQuery<>("Document");
                    queryDocument.whereEqualTo("objectId", objectId);
                    queryDocument.include("files");
                    // Including patient and patient.loginAccount brings back the Members object
                    // and its _User in the same query, so the username can be read without further
                    // fetches.
                    queryDocument.include("patient");
                    queryDocument.include("patient.loginAccount");
                    List<AVObject> lsDocument = queryDocument.find();
                    if (lsDocument.size() == 1) {
                        AVObject doc = lsDocument.get(0);
                        HealthRecordBean bean = new HealthRecordBean();
                        bean.objectId = doc.getObjectId();
                        bean.date = doc.getCreatedAt();
                        bean.title = doc.getString("title");
                        bean.type = doc.getString("type");
                        bean.department = doc.getString("department");
                        bean.describe = doc.getString("descriptionRemark");
                        // username falls back to an empty string when the record has no patient or
                        // the patient has no login account.
                        AVObject member = doc.getAVObject("patient");
                        if (member != null) {
                            AVObject _User = member.getAVObject("loginAccount");
                            if (_User == null) {
                                bean.username = "";
                            } else {
                                bean.username = _User.getString("username");
                            }
                        } else {
                            bean.username = "";
                        }

                        ArrayList<String> smallPicUrl = new ArrayList<>();
                        ArrayList<String> picUrl = new ArrayList<>();
                        // Picture URLs are built as in the listing methods: thumbnail and full URL
                        // lists in file order, both empty when there are no files.
                        List fs = doc.getList("files");
                        if (fs != null) {
                            for (Object f : fs) {
                                smallPicUrl.add(((AVFile) f).getThumbnailUrl(true, 300, 300));
                                picUrl.add(((AVFile) f).getUrl());
                            }
                        }
                        bean.smallPicUrls = smallPicUrl;
                        bean.picUrls = picUrl;
                        observableEmitter.onNext(bean);
                    } else {
                        HealthRecordBean bean = new HealthRecordBean();
                        bean.isNull = true;
                        observableEmitter.onNext(bean);
                    }
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }
}
