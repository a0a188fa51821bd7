/*
 * Shows one medical record passed in as the parcelable "data" extra: its type, creation time, type
 * with department, description and attached pictures. The start-chat button hands off to
 * startChat, which ends on the ChatKit conversation screen for a chat with the record's owner.
 * Every step of that chain runs in async callbacks nested inside one another, under a single
 * waiting dialog.
 */
package com.fenvemex.view.myCenter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.leancloud.chatkit.LCChatKit;
import cn.leancloud.chatkit.activity.LCIMConversationActivity;
import cn.leancloud.chatkit.utils.LCIMConstants;

import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.im.v2.AVIMClient;
import com.avos.avoscloud.im.v2.AVIMConversation;
import com.avos.avoscloud.im.v2.AVIMException;
import com.avos.avoscloud.im.v2.callback.AVIMClientCallback;
import com.avos.avoscloud.im.v2.callback.AVIMConversationCallback;
import com.avos.avoscloud.im.v2.callback.AVIMConversationCreatedCallback;
import com.health.app.leancloud.data.api.UserAPI;
import com.health.app.leancloud.data.bean.YjkUserBean;
import com.health.app.leancloud.data.manager.APIManager;
import com.fenvemex.R;
import com.fenvemex.view.adapter.PicGridAdapter;
import com.fenvemex.view.enter.BaseFragmentActivity;
import com.fenvemex.widget.CreateDialog;
import com.fenvemex.widget.MDialog;
import com.fenvemex.widget.MListview;
import com.fenvemex.widget.MyToast;

import io.reactivex.functions.Consumer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DocumentDetailActivity extends BaseFragmentActivity implements View.OnClickListener {

    private Activity mActivity;

    private ImageView mBack;
    private TextView mTitle;
    private TextView mDel;

    /**
     * initData and startChat use this without a null check, so the launching intent must carry the
     * "data" extra.
     */
    private AVObject mData;
    private boolean isDoc;

    private TextView mType;
    private TextView mTime;
    private TextView type_department;
    private TextView type_desc;
    private MListview mPics;

    private TextView startchat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_document_detail);

        mActivity = this;

        // Both extras are read before initViews and initData because initData fills the views from
        // mData.
        mData = getIntent().getParcelableExtra("data");
        isDoc = getIntent().getBooleanExtra("isDoc", false);

        initViews();

        initData();
    }

    private void initViews() {
        mBack = (ImageView) findViewById(R.id.title_back_iv);
        mBack.setVisibility(View.VISIBLE);
        mBack.setOnClickListener(this);
        mTitle = (TextView) findViewById(R.id.title_text_l);
        mTitle.setText("医疗档案");

        mDel = (TextView) findViewById(R.id.title_menu_tv);
        mDel.setText("删除");

        mType = (TextView) findViewById(R.id.type);
        mTime = (TextView) findViewById(R.id.time);
        type_department = (TextView) findViewById(R.id.type_department);
        type_desc = (TextView) findViewById(R.id.type_desc);
        mPics = (MListview) findViewById(R.id.pic_list);

        startchat = (TextView) findViewById(R.id.startchat);
        startchat.setOnClickListener(this);
    }

    private void initData() {
        mType.setText(mData.getString("type"));
        // SimpleDateFormat with no locale or zone uses the device defaults, so the shown time
        // follows the device's time zone.
        mTime.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(mData.getDate("createdAt")));
        // A missing department becomes an empty string, so the text then ends with the dash; type
        // "X" with no department shows "X-".
        type_department.setText(mData.getString("type") + "-" + (mData.getString("department") == null ? "" : mData.getString("department")));
        type_desc.setText(mData.getString("descriptionRemark"));

        // "files" holds AVFile objects; the grid gets their URLs.
        List<String> urls = new ArrayList<>();
        // Records with no "files" key get an empty picture grid. Each element is cast, so every
        // entry in the list must be an AVFile.
        if (mData.has("files")) for (Object f : mData.getList("files")) urls.add(((AVFile) f).getUrl());
        mPics.setAdapter(new PicGridAdapter(this, urls));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.startchat:

                startChat();

                break;
            case R.id.title_back_iv:
                finish();
                break;
        }
    }

    /**
     * Chained steps: open the IM client as the current user, create the conversation, look up the
     * owner, update conversation info, then open the chat. The waiting dialog is dismissed in the
     * last step, or where a step fails.
     */
    private void startChat() {

        final MDialog mDialog = CreateDialog.waitingDialog(DocumentDetailActivity.this);
        mDialog.show();
        // Opens the IM client under the current user's username, so a user must be logged in when
        // the button is pressed.
        LCChatKit.getInstance().open(AVUser.getCurrentUser().getUsername(), new AVIMClientCallback() {
            @Override
            public void done(final AVIMClient avimClient, AVIMException e) {
                if (e != null) {
                    mDialog.dismiss();
                    new MyToast(DocumentDetailActivity.this).showinfo("聊天服务连接失败");
                    return;
                }
                // Sent as the conversation's attributes, with "type" set to 0.
                Map<String, Object> mMap = new HashMap<String, Object>();
                mMap.put("type", 0);
                // The members are the current user's username and the username on the owner's
                // userObject pointer, and the conversation is named after the owner's "name". The
                // two flags ask for a non-transient, unique conversation, so starting a chat again
                // with the same members returns the existing one.
                avimClient.createConversation(Arrays.asList(AVUser.getCurrentUser().getUsername(), mData.getAVObject("owner").getAVObject("userObject").getString("username")), mData.getAVObject("owner").getString("name"), mMap, false, true, new AVIMConversationCreatedCallback() {

                    @Override
                    public void done(final AVIMConversation avimConversation, AVIMException e) {
                        if (e != null) {
                            mDialog.dismiss();
                            new MyToast(DocumentDetailActivity.this).showinfo("发起私密问诊失败");
                            return;
                        }

                        // The owner lookup must succeed before the conversation is updated. The
                        // bean it returns is not read; only success or failure picks the next
                        // step.
                        APIManager.getAPI(UserAPI.class)
                                .findUserByUserInformationId(mData.getAVObject("owner").getObjectId())
                                .subscribe(new Consumer<YjkUserBean>() {
                                    @Override
                                    public void accept(YjkUserBean yjkUserBean) throws Exception {
                                        avimConversation.updateInfoInBackground(new AVIMConversationCallback() {
                                            @Override
                                            public void done(AVIMException e) {
                                                // Dismissed before the error check, so the dialog
                                                // closes whether or not the update worked. On
                                                // failure only a log line is written and the user
                                                // stays on this screen.
                                                mDialog.dismiss();

                                                if (null == e) {
                                                    Intent intent = new Intent(DocumentDetailActivity.this,
                                                            LCIMConversationActivity.class);
                                                    intent.putExtra(LCIMConstants.CONVERSATION_ID, avimConversation.getConversationId());
                                                    startActivity(intent);
                                                } else {
                                                    Log.e("AVIMException", "" + e.getMessage());
                                                }
                                            }
                                        });
                                    }
                                }, new Consumer<Throwable>() {
                                    @Override
                                    public void accept(Throwable throwable) throws Exception {
                                        // Like the two earlier failure branches, this one
                                        // dismisses the dialog itself, so no failed step leaves it
                                        // showing.
                                        mDialog.dismiss();
                                        new MyToast(DocumentDetailActivity.this).showinfo("发起私密问诊失败");
                                    }
                                });
                    }
                });
            }
        });
    }
}
