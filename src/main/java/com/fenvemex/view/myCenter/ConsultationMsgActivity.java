/*
 * Shows one consultation in two switchable panes: a chat fragment bound to the conversation whose
 * id arrives in the launching intent, and a list of diagnostic records. onCreate wires the views
 * and binds the conversation, which also sets conversationId. Each onResume uses that id to fetch
 * a user record through DoctorAPI, queries DiagnosticRecord rows for it and fills the list, and
 * onPause disposes that request. The two tab labels flip which pane is visible and set isLeft, and
 * the write button opens a different screen depending on that flag.
 */
package com.fenvemex.view.myCenter;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.leancloud.chatkit.LCChatKit;
import cn.leancloud.chatkit.activity.LCIMConversationFragment;
import cn.leancloud.chatkit.cache.LCIMConversationItemCache;
import cn.leancloud.chatkit.utils.LCIMConstants;
import cn.leancloud.chatkit.utils.LCIMConversationUtils;

import com.avos.avoscloud.AVCallback;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.im.v2.AVIMConversation;
import com.health.app.leancloud.data.api.DoctorAPI;
import com.health.app.leancloud.data.bean.YjkUserBean;
import com.health.app.leancloud.data.manager.APIManager;
import com.fenvemex.R;
import com.fenvemex.ui.activity.UserHealthRecordActivity;
import com.fenvemex.view.adapter.ConsultationMsgAdapter;
import com.fenvemex.view.enter.BaseFragmentActivity;
import com.fenvemex.widget.MyToast;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.List;

public class ConsultationMsgActivity extends BaseFragmentActivity implements View.OnClickListener {

    private ImageView mBack;
    private TextView mNotify;
    private TextView mMsg;
    private TextView mWrite;
    /**
     * Read from the launching intent's extras in initViews and stays null when there are no
     * extras. It is passed on to every request and screen this activity starts.
     */
    private String conversationId;
    /**
     * Replaced whole by each successful record query. The item click handler indexes into it, so
     * it must be the same list the adapter was built from.
     */
    private List<AVObject> datas;
    private ListView mMsgLV;
    private ConsultationMsgAdapter mMsgAdapter;
    /**
     * Holds only the latest DoctorAPI subscription: each onResume overwrites it and onPause
     * disposes it.
     */
    private Disposable disposable;

    private LCIMConversationFragment conversationFragment;
    private FrameLayout mChat;

    /**
     * True while the chat pane is selected and false while the record list is; only the write
     * button reads it.
     */
    private boolean isLeft = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_msg);

        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, so records changed by another screen show up when the user comes
        // back here.
        disposable = APIManager.getAPI(DoctorAPI.class)
                .getYjkUser(conversationId)
                .subscribe(new Consumer<YjkUserBean>() {
                    @Override
                    public void accept(YjkUserBean yjkUserBean) throws Exception {
                        // When the bean reports isNull, nothing is queried and the list keeps
                        // whatever it showed before.
                        if (!yjkUserBean.isNull()) {

                            AVQuery<AVObject> diagnosticRecordQuery = new AVQuery<>("DiagnosticRecord");
                            // Matches records whose patient field equals the bean's _ref_members
                            // value. The two include calls fetch the pointed patient and user
                            // objects in the same query, and descending updatedAt puts the most
                            // recently changed record at position 0.
                            diagnosticRecordQuery.whereEqualTo("patient", yjkUserBean._ref_members);
                            diagnosticRecordQuery.include("patient");
                            diagnosticRecordQuery.include("user");
                            diagnosticRecordQuery.orderByDescending("updatedAt");
                            diagnosticRecordQuery.findInBackground(new FindCallback<AVObject>() {
                                @Override
                                public void done(List<AVObject> list, AVException e) {
                                    if (e == null) {
                                        // On error this callback does nothing, so the previous
                                        // adapter stays in place; on success a fresh adapter
                                        // replaces it.
                                        datas = list;
                                        mMsgAdapter = new ConsultationMsgAdapter(ConsultationMsgActivity.this, datas);
                                        mMsgLV.setAdapter(mMsgAdapter);
                                        mMsgLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                            @Override
                                            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                                                Intent intent = new Intent(ConsultationMsgActivity.this, WriteActivity.class);
                                                // Position i indexes datas, so tapping the third row
                                                // sends datas.get(2) as "data" along with the
                                                // conversation id as "cid".
                                                intent.putExtra("data", datas.get(i));
                                                intent.putExtra("cid", conversationId);
                                                startActivity(intent);
                                            }
                                        });
                                    }
                                }
                            });
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        new MyToast(ConsultationMsgActivity.this).showinfo("总结加载失败");
                    }
                });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // onResume requests again.
        disposable.dispose();
    }

    /**
     * Must run before onResume because it sets conversationId, which the request there depends on.
     */
    private void initViews() {

        mBack = (ImageView) findViewById(R.id.title_back_iv);
        mBack.setOnClickListener(this);

        mNotify = (TextView) findViewById(R.id.notify);
        mNotify.setOnClickListener(this);

        mMsg = (TextView) findViewById(R.id.msg);
        mMsg.setOnClickListener(this);

        mWrite = (TextView) findViewById(R.id.write);
        mWrite.setOnClickListener(this);

        mChat = (FrameLayout) findViewById(R.id.chat);
        mMsgLV = (ListView) findViewById(R.id.msg_list);


        Bundle extras = getIntent().getExtras();
        // Looked up from the layout rather than created here, so the layout must declare
        // fragment_chat as an LCIMConversationFragment.
        conversationFragment = (LCIMConversationFragment) getSupportFragmentManager()
                .findFragmentById(R.id.fragment_chat);

        if (null != extras) {
            conversationId = extras.getString(LCIMConstants.CONVERSATION_ID);
            // Without a ChatKit client the fragment gets no conversation and no unread count is
            // cleared, though conversationId is still set.
            if (null != LCChatKit.getInstance().getClient()) {
                final AVIMConversation conversation = LCChatKit.getInstance().getClient()
                        .getConversation(conversationId);
                conversationFragment.setConversation(conversation);
                // Clears the cached unread count for this conversation now that it is on screen.
                LCIMConversationItemCache.getInstance().clearUnread(conversation.getConversationId());
                // The resolved name is only logged; both outcomes are written at error level,
                // under different tags.
                LCIMConversationUtils.getConversationName(conversation, new AVCallback<String>() {
                    @Override
                    protected void internalDone0(String s, AVException e) {
                        if (null != e) {
                            Log.e("logException", "err" + s);
                        } else {
                            Log.e("internalDone0", "ok" + s);
                        }
                    }
                });
            }
        }
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.title_back_iv:
                finish();
                break;

            // The two tab cases mirror each other. Each swaps the filled and empty rounded
            // backgrounds and text colours between the labels, relabels the write button, sets
            // isLeft, and shows one pane while hiding the other.
            case R.id.notify:
                mNotify.setBackgroundResource(R.drawable.corners_bg_blue_left);
                mNotify.setTextColor(getResources().getColor(R.color.main_bg));
                mMsg.setBackgroundResource(R.drawable.corners_bg_blue_right_empty);
                mMsg.setTextColor(getResources().getColor(R.color.white));
                mWrite.setText("会员档案");
                isLeft = true;
                mChat.setVisibility(View.VISIBLE);
                mMsgLV.setVisibility(View.GONE);
                break;

            case R.id.msg:
                mNotify.setBackgroundResource(R.drawable.corners_bg_blue_left_empty);
                mNotify.setTextColor(getResources().getColor(R.color.white));
                mMsg.setBackgroundResource(R.drawable.corners_bg_blue_right);
                mMsg.setTextColor(getResources().getColor(R.color.main_bg));
                mWrite.setText("写总结");
                isLeft = false;
                mChat.setVisibility(View.GONE);
                mMsgLV.setVisibility(View.VISIBLE);
                break;

            case R.id.write:
                // In chat mode this opens the health record screen for the conversation. In list
                // mode it opens WriteActivity with only "cid", unlike a list item click, which
                // also sends "data".
                if (isLeft) {
                    UserHealthRecordActivity.start(ConsultationMsgActivity.this, conversationId);
                } else {
                    Intent mIntent = new Intent(this, WriteActivity.class);
                    mIntent.putExtra("cid", conversationId);
                    startActivity(mIntent);
                }
                // Sits after both branches, so either screen opens with the same animation pair.
                overridePendingTransition(R.anim.open_in, R.anim.open_out);
                break;
        }
    }
}
