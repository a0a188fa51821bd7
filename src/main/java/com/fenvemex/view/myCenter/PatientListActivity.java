/*
 * Lists the members of one group, gathering them with blocking queries on an io thread and binding
 * them on the main thread. The GroupBean arrives as a serializable extra. loadMembers fetches the
 * group with its hasUsers pointers, runs one Members query per user and concatenates the results.
 * bind is called after the load, on every onResume and on each local broadcast with action
 * Constant.MSG, and it always works from the current mMembers.
 */
package com.fenvemex.view.myCenter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.fenvemex.R;
import com.fenvemex.ui.activity.UserHealthRecordActivity;
import com.fenvemex.utils.Constant;
import com.fenvemex.utils.PreferenceHelper;
import com.fenvemex.view.adapter.PatientSubListAdapter;
import com.fenvemex.view.enter.BaseFragmentActivity;
import com.fenvemex.widget.CreateDialog;
import com.fenvemex.widget.MDialog;
import com.fenvemex.widget.MyToast;
import com.health.app.leancloud.data.bean.GroupBean;
import com.health.app.leancloud.data.util.TableConstant;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The members of one member group (Members rows whose userInfoObject is among the group's
 * hasUsers). Members with new records carry a badge; the list rebinds when NEW_PATIENT_MSG
 * arrives. A tap opens the member's health records and clears the member's new-record mark.
 */
public class PatientListActivity extends BaseFragmentActivity {

    private RecyclerView mList;
    private TextView mHint;
    private GroupBean mGroupBean;
    /**
     * Starts empty, so any bind before the load finishes shows an empty list. It is replaced, not
     * appended to, when members arrive.
     */
    private List<AVObject> mMembers = new ArrayList<>();
    private MDialog md;
    /**
     * Separates "not loaded yet" from "loaded but empty", so the hint shows only in the second
     * case.
     */
    private boolean mLoaded;

    /**
     * Registered in onCreate and unregistered in onDestroy, so it rebinds only while the activity
     * exists.
     */
    private final BroadcastReceiver mNewMsgReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            bind();
        }
    };

    public static void start(Context context, GroupBean groupBean) {
        Intent starter = new Intent(context, PatientListActivity.class);
        starter.putExtra("groupData", groupBean);
        context.startActivity(starter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patient_list);
        // May be null if the activity was started without the extra; the title then falls back and
        // loadMembers does nothing.
        mGroupBean = (GroupBean) getIntent().getSerializableExtra("groupData");
        TextView title = $(R.id.patient_list_title);
        title.setText(mGroupBean == null || mGroupBean.name == null ? "成员" : mGroupBean.name);
        $(R.id.patient_list_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mHint = $(R.id.patient_list_hint);
        mList = $(R.id.patient_list);
        mList.setLayoutManager(new LinearLayoutManager(this));
        // As a local broadcast, only intents sent within this app with action Constant.MSG reach
        // the receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(mNewMsgReceiver, new IntentFilter(Constant.MSG));
        loadMembers();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Marks cleared while another screen was open disappear on return.
        bind();
    }

    @Override
    protected void onDestroy() {
        // The receiver is removed before super.onDestroy, so no broadcast rebinds the activity
        // while it is being torn down.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mNewMsgReceiver);
        super.onDestroy();
    }

    private void loadMembers() {
        if (mGroupBean == null) {
            return;
        }
        // Created only when a group is present, and dismissed in both outcomes below.
        md = CreateDialog.waitingDialog(this);
        Observable.create(new ObservableOnSubscribe<List<AVObject>>() {
            @Override
            public void subscribe(ObservableEmitter<List<AVObject>> emitter) throws Exception {
                AVQuery<AVObject> queryGroup = new AVQuery<>(TableConstant.Group.TABLE_NAME);
                queryGroup.whereEqualTo(TableConstant.Group._C_OBJECT_ID, mGroupBean.objectId);
                queryGroup.include(TableConstant.Group._C_HAS_USERS);
                // A blocking find is acceptable here because subscribeOn(Schedulers.io()) runs
                // this body off the main thread.
                List<AVObject> groups = queryGroup.find();
                List<AVObject> members = new ArrayList<>();
                // No group row, or a group with no hasUsers list, yields an empty member list
                // rather than an error.
                List<AVObject> users = groups == null || groups.isEmpty() ? null
                        : groups.get(0).getList(TableConstant.Group._C_HAS_USERS, AVObject.class);
                if (users != null) {
                    for (AVObject userInformation : users) {
                        // Runs one query per user, so a group of n users costs n + 1 round trips;
                        // for example, 10 users make 11 queries.
                        AVQuery<AVObject> queryMembers = new AVQuery<>(TableConstant.Members.TABLE_NAME);
                        queryMembers.whereEqualTo(TableConstant.Members._C_USER_INFO_OBJECT, userInformation);
                        // Including the pointer lets bind's click handler read the UserInformation
                        // name and conversation id without further queries.
                        queryMembers.include(TableConstant.Members._C_USER_INFO_OBJECT);
                        // A user with several Members rows adds all of them; a user with none adds
                        // nothing.
                        members.addAll(queryMembers.find());
                    }
                }
                // Only onNext is emitted; an exception thrown by any query reaches the error
                // consumer instead.
                emitter.onNext(members);
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<List<AVObject>>() {
                    @Override
                    public void accept(List<AVObject> members) throws Exception {
                        CreateDialog.dismiss(PatientListActivity.this, md);
                        mMembers = members;
                        // Set before bind so the empty hint can now appear.
                        mLoaded = true;
                        bind();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // On failure mMembers keeps its previous contents and mLoaded stays false,
                        // so no empty hint appears.
                        CreateDialog.dismiss(PatientListActivity.this, md);
                        new MyToast(PatientListActivity.this).showinfo("成员加载失败");
                    }
                });
    }

    /** A new adapter each time, so every badge is drawn afresh from the new-record map. */
    private void bind() {
        PatientSubListAdapter adapter = new PatientSubListAdapter(this, mMembers);
        adapter.setOnItemClickListener(new PatientSubListAdapter.OnRecyclerViewItemClickListener() {
            @Override
            public void onItemClick(View view, AVObject data) {
                // The whole map is read, edited and written back; its keys are member names.
                HashMap<String, String> newMsg = PreferenceHelper.getNewMsg();
                AVObject userInformation = data.getAVObject(TableConstant.Members._C_USER_INFO_OBJECT);
                // Both the Members patient name and, when present, the UserInformation name are
                // removed as keys.
                newMsg.remove(data.getString(TableConstant.Members._C_PATIENT_NAME));
                if (userInformation != null) {
                    // The push names the member by the UserInformation name.
                    newMsg.remove(userInformation.getString(TableConstant.UserInformation._C_NAME));
                }
                // The map is saved before the conversation check, so the mark is cleared even when
                // no screen opens.
                PreferenceHelper.setNewMsg(newMsg);
                String cid = userInformation == null ? null
                        : userInformation.getString(TableConstant.UserInformation._C_CONSULT_CONVERSATION_ID);
                // A member with no UserInformation, or with an empty or missing conversation id,
                // gets a toast instead of a screen.
                if (cid == null || cid.length() == 0) {
                    new MyToast(PatientListActivity.this).showinfo("该成员还没有咨询会话");
                    return;
                }
                UserHealthRecordActivity.start(PatientListActivity.this, cid);
            }
        });
        mList.setAdapter(adapter);
        // The hint is visible only once loading has finished with no members; it is GONE while
        // loading and whenever there are rows.
        mHint.setVisibility(mLoaded && mMembers.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
