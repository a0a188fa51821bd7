/*
 * Shows one health record, looked up by the object id passed in the launch intent, and lets the
 * viewer open a private chat with the record's owner. start builds the intent, and onCreate reads
 * it and calls initViews, which binds the views and then calls initData to fetch the record. A
 * successful fetch stores the owner's username in userUsername and hands the record to showData.
 * For a live record, showData fills the views and enables the title-bar action that calls
 * startChat. For a record flagged as deleted, it shows a notice and closes the screen.
 */
package com.fenvemex.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.leancloud.chatkit.LCChatKit;
import cn.leancloud.chatkit.activity.LCIMConversationActivity;
import cn.leancloud.chatkit.utils.LCIMConstants;

import com.alibaba.fastjson.JSONObject;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.im.v2.AVIMClient;
import com.avos.avoscloud.im.v2.AVIMConversation;
import com.avos.avoscloud.im.v2.AVIMException;
import com.avos.avoscloud.im.v2.callback.AVIMClientCallback;
import com.avos.avoscloud.im.v2.callback.AVIMConversationCreatedCallback;
import com.health.app.common.preference.DoctorPreference;
import com.health.app.common.preference.PreferencesManager;
import com.health.app.common.widget.CommonTitleBarLayout;
import com.health.app.leancloud.data.api.HealthRecordAPI;
import com.health.app.leancloud.data.bean.GroupBean;
import com.health.app.leancloud.data.bean.HealthRecordBean;
import com.health.app.leancloud.data.manager.APIManager;
import com.fenvemex.R;
import com.fenvemex.view.enter.BaseFragmentActivity;
import com.fenvemex.widget.CreateDialog;
import com.fenvemex.widget.MDialog;
import com.fenvemex.widget.MyToast;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import me.iwf.photopicker.widget.MultiPickResultView;

/**
 * 档案详情信息界面
 */
public class UserRecordInfoActivity extends BaseFragmentActivity {

    /**
     * Intent extra keys written by start and read back in onCreate; both sides must use these same
     * constants or the values are lost.
     */
    private static final String PARAM_CONVERSATION_ID = "paramConversationId";
    private static final String PARAM_DOCUMENT_OBJECT_ID = "documentObjectId";
    private CommonTitleBarLayout titleBar;
    private TextView tvDocTitle;
    private TextView tvDocType;
    private TextView tvOffice;
    private TextView tvDocDescribe;
    private TextView tvDate;
    MultiPickResultView recycler_view;
    private String conversationId, documentObjectId;


    /**
     * Launch helper used by the record list rows; documentObjectId selects which record onCreate
     * loads.
     */
    public static void start(Context context, String conversationId, String documentObjectId) {
        Intent starter = new Intent(context, UserRecordInfoActivity.class);
        starter.putExtra(PARAM_CONVERSATION_ID, conversationId);
        starter.putExtra(PARAM_DOCUMENT_OBJECT_ID, documentObjectId);
        context.startActivity(starter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_record_info);
        conversationId = getIntent().getStringExtra(PARAM_CONVERSATION_ID);
        documentObjectId = getIntent().getStringExtra(PARAM_DOCUMENT_OBJECT_ID);
        // A missing or empty id extra becomes an empty string, so findHealthRecord is always given
        // a non-null argument.
        if (TextUtils.isEmpty(documentObjectId)) {
            documentObjectId = "";
        }
        initViews();
    }


    private void initViews() {
        tvDocTitle = $(R.id.tvDocTitle);
        tvDocType = $(R.id.tvDocType);
        tvOffice = $(R.id.tvOffice);
        tvDocDescribe = $(R.id.tvDocDescribe);
        tvDate = $(R.id.tvDate);
        titleBar = $(R.id.titleBar);
        // The title-bar action starts blank with no listener. showData installs the chat action
        // only once a record has loaded and is not deleted, so the button path into startChat
        // can't run before userUsername is filled.
        titleBar.setActionAndListener("", null);
        recycler_view = $(R.id.recycler_view);
        recycler_view.init(mAct, 2, null);

        // Loading starts only after every view is bound, because the success path writes straight
        // into those fields.
        initData();
    }

    private void initData() {
        APIManager.getAPI(HealthRecordAPI.class)
                .findHealthRecord(documentObjectId)
                .subscribe(new Consumer<HealthRecordBean>() {
                    @Override
                    public void accept(HealthRecordBean healthRecordBean) throws Exception {
                        // The owner's username is saved before showData runs, so the chat action
                        // that showData enables targets this user.
                        userUsername = healthRecordBean.username;
                        showData(healthRecordBean);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // On failure only a toast is shown; the screen stays open with empty
                        // fields and without the chat action.
                        new MyToast(UserRecordInfoActivity.this).showinfo("档案加载失败");
                    }
                });
    }

    /**
     * Username of the record owner, taken from the loaded record; startChat uses it as the second
     * member and as the conversation name.
     */
    public String userUsername;

    /**
     * Logs the IM client in as the current user. It then creates a conversation between that user
     * and the record's owner, tagged with the last selected group, and opens it. The waiting
     * dialog stays up until the conversation screen has been started or a step has failed.
     */
    private void startChat() {
        final MDialog mDialog = CreateDialog.waitingDialog(this);
        mDialog.show();
        LCChatKit.getInstance().open(AVUser.getCurrentUser().getUsername(), new AVIMClientCallback() {
            @Override
            public void done(final AVIMClient avimClient, AVIMException e) {
                // Each failure path dismisses the waiting dialog itself before returning, since no
                // later step would close it.
                if (e != null) {
                    mDialog.dismiss();
                    new MyToast(UserRecordInfoActivity.this).showinfo("聊天服务连接失败");
                    return;
                }
                Map<String, Object> mMap = new HashMap<>();
                // The last selected group is kept as a JSON string in the doctor preferences and
                // parsed back into a GroupBean; its objectId tags the new conversation.
                GroupBean lastCheckGroup = JSONObject.parseObject(PreferencesManager.getPreference(DoctorPreference.class).getLastSelectGroupItem(), GroupBean.class);
                // Custom conversation attributes sent with the create call: type 0 plus the
                // chatGroupId of that group.
                mMap.put("type", 0);
                mMap.put("chatGroupId", lastCheckGroup.objectId);
                // Members are the current user and the record owner, and the owner's username is
                // the conversation name. In the LeanCloud SDK the two flags mean non-transient and
                // unique, so a second tap with the same members gets back the existing
                // conversation rather than a new one.
                avimClient.createConversation(Arrays.asList(AVUser.getCurrentUser().getUsername(), userUsername), userUsername, mMap, false, true, new AVIMConversationCreatedCallback() {
                    @Override
                    public void done(AVIMConversation avimConversation, AVIMException e) {
                        if (e != null) {
                            mDialog.dismiss();
                            new MyToast(UserRecordInfoActivity.this).showinfo("发起私密问诊失败");
                            return;
                        }
                        // The chat screen is opened with the id of the created or reused
                        // conversation, and the dialog is dismissed only after that launch.
                        Intent intent = new Intent(mAct, LCIMConversationActivity.class);
                        intent.putExtra(LCIMConstants.CONVERSATION_ID, avimConversation.getConversationId());
                        startActivity(intent);
                        if (mDialog != null)
                            mDialog.dismiss();
                    }
                });
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

    }


    private void showData(HealthRecordBean healthRecordBean) {
        // isNull marks a record that no longer exists; only a live record fills the views and gets
        // the chat action.
        if (!healthRecordBean.isNull) {
            tvDocTitle.setText(healthRecordBean.title);
            tvDocType.setText(healthRecordBean.type);
            tvOffice.setText(healthRecordBean.department);
            tvDocDescribe.setText(healthRecordBean.describe);
            // Formatting is guarded so that a missing or unformattable date only leaves the date
            // blank, while the pictures and chat action below are still set.
            try {
                tvDate.setText(new SimpleDateFormat("yyyy-MM-dd").format(healthRecordBean.date));
            } catch (Exception e) {
                e.printStackTrace();
            }
            recycler_view.showPics(healthRecordBean.picUrls);

            // Replaces the blank action set in initViews; from here on a tap starts the chat flow.
            titleBar.setActionAndListener("发起私密问诊", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startChat();
                }
            });
        } else {
            new MyToast(this).showinfo("此档案已被删除");
            // The screen closes after a three-second delay, which leaves time for the deleted
            // notice to be read.
            Observable.timer(3, TimeUnit.SECONDS).subscribe(new Consumer<Long>() {
                @Override
                public void accept(Long aLong) throws Exception {
                    finish();
                }
            });
        }
    }
}
