/*
 * Lists the current user's IM conversations that belong to one chat group and have type 0, and
 * opens a chosen one in the chat screen. Each onResume closes and reopens the shared
 * MainActivity.mAvimClient, then queries conversations whose members include the current username,
 * whose chatGroupId equals the group passed to start(), and whose type is 0 stored as a number or
 * a string. Each successful query builds a new adapter. EventBus delivers incoming messages to
 * onEvent, which asks that adapter to refresh its unread counts; registration lasts from onCreate
 * to onDestroy.
 */
package com.fenvemex.view.myCenter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;

import cn.leancloud.chatkit.activity.LCIMConversationActivity;
import cn.leancloud.chatkit.cache.LCIMConversationItemCache;
import cn.leancloud.chatkit.event.LCIMIMTypeMessageEvent;
import cn.leancloud.chatkit.utils.LCIMConstants;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.im.v2.AVIMClient;
import com.avos.avoscloud.im.v2.AVIMConversation;
import com.avos.avoscloud.im.v2.AVIMConversationQuery;
import com.avos.avoscloud.im.v2.AVIMException;
import com.avos.avoscloud.im.v2.callback.AVIMClientCallback;
import com.avos.avoscloud.im.v2.callback.AVIMConversationQueryCallback;
import com.health.app.common.db.UnReadMsgUtil;
import com.health.app.leancloud.data.bean.GroupBean;
import com.fenvemex.R;
import com.fenvemex.view.adapter.NewHisAskAdapter;
import com.fenvemex.view.enter.BaseFragmentActivity;
import com.fenvemex.view.enter.MainActivity;
import com.fenvemex.widget.MDialog;
import com.fenvemex.widget.MyToast;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PrivateInquiryActivity extends BaseFragmentActivity implements View.OnClickListener {
    private static final String TAG = "PrivateInquiryActivity";

    private RecyclerView mHisAskList;
    private LinearLayoutManager mLayoutManager;
    private NewHisAskAdapter mHisAskAdapter;
    private List<AVObject> mAvObjects;
    private List<AVIMConversation> mlist;
    private List<AVIMConversation> mConversations;
    /**
     * Read from the "groupData" extra in onCreate. Its objectId filters the query, is given to the
     * adapter, and keys the unread-count clear on click.
     */
    private GroupBean mGroupBean;
    private MDialog waitDialog;

    /**
     * The GroupBean is passed as a Serializable extra under "groupData". queryConversations() reads
     * its objectId, so it must be present.
     */
    public static void start(Context context, GroupBean groupBean) {
        Intent starter = new Intent(context, PrivateInquiryActivity.class);
        starter.putExtra("groupData", groupBean);

        context.startActivity(starter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_his_ask);
        // The check avoids registering twice, because EventBus throws if the same subscriber
        // registers again.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        if (getIntent() != null) {
            mGroupBean = (GroupBean) getIntent().getSerializableExtra("groupData");
        }
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume shows conversations and unread counts that changed while
        // another screen, such as the chat screen, was in front.
        queryData();
    }

    private void initViews() {
        mHisAskList = (RecyclerView) findViewById(R.id.his_ask_list);
        mLayoutManager = new LinearLayoutManager(this);
        mHisAskList.setLayoutManager(mLayoutManager);
        mHisAskList.setHasFixedSize(true);
    }

    private void queryData() {
        // When the shared client is null, nothing loads and the list stays as it was.
        if (MainActivity.mAvimClient != null) {
            // Reconnect the IM client before querying conversations
            MainActivity.mAvimClient.close(new AVIMClientCallback() {
                @Override
                public void done(final AVIMClient avimClient, final AVIMException e) {

                    // The close result is not checked. open is called on the client handed to the
                    // callback whether or not close failed.
                    avimClient.open(new AVIMClientCallback() {

                        @Override
                        public void done(AVIMClient avimClient, AVIMException e) {
                            if (e != null) {
                                new MyToast(PrivateInquiryActivity.this).showinfo("聊天服务连接失败");
                                return;
                            }
                            // The reopened client is stored back in MainActivity's shared field,
                            // so other screens use the connected instance.
                            MainActivity.mAvimClient = avimClient;

                            queryConversations(avimClient);
                        }
                    });
                }
            });
        }
    }

    private void queryConversations(AVIMClient avimClient) {
        AVIMConversationQuery query = avimClient.getQuery();
        // A one-element list matches every conversation whose "m" array includes the current
        // username.
        query.whereContainsAll("m", Arrays.asList(AVUser.getCurrentUser().getUsername()));
        query.whereEqualTo("attr.chatGroupId", mGroupBean.objectId);
        // The type attribute may be stored as the number 0 or the string "0". Both are listed so
        // either form matches.
        ArrayList<Object> types = new ArrayList<>();
        types.add(0);
        types.add("0");
        query.whereContainsIn("attr.type", types);
        query.findInBackground(new AVIMConversationQueryCallback() {
            @Override
            public void done(List<AVIMConversation> list, AVIMException e) {
                // On an error or a null list, no new adapter is set, so the previously shown
                // conversations stay on screen.
                mlist = new ArrayList<AVIMConversation>();
                if (e == null && list != null) {
                    mlist = list;
                    mHisAskAdapter = new NewHisAskAdapter(PrivateInquiryActivity.this
                            , mlist, mGroupBean.objectId);
                    mHisAskList.setAdapter(mHisAskAdapter);
                    mHisAskAdapter.setOnItemClickListener(new NewHisAskAdapter.OnRecyclerViewItemClickListener() {
                        @Override
                        public void onItemClick(View view, AVIMConversation data) {
                            // Before the chat opens, the unread count is cleared in the chat kit
                            // cache. It is also cleared in the local UnReadMsgUtil store, keyed by
                            // username, tab "1", this group, type "3" and the conversation id.
                            LCIMConversationItemCache.getInstance().clearUnread(data.getConversationId());
                            new UnReadMsgUtil.Builder(AVUser.getCurrentUser().getUsername()).tabId("1")
                                    .groupId(mGroupBean.objectId).typeId("3").conversationId(data.getConversationId()).build().clear();
                            Intent intent = new Intent(PrivateInquiryActivity.this, LCIMConversationActivity.class);
                            // The chat screen is given only the conversation id.
                            intent.putExtra(LCIMConstants.CONVERSATION_ID, data.getConversationId());
                            startActivity(intent);
                        }
                    });
                }

            }
        });
    }


    @Override
    public void onClick(View v) {

    }

    @Override
    protected void onDestroy() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    /**
     * Called by EventBus for incoming IM messages. Events are ignored while logged out and for
     * messages sent by the current user. Only type 0 conversations, stored as a number or a
     * string, update the unread counts, once the list has been loaded; the load reads the counts.
     */
    public void onEvent(LCIMIMTypeMessageEvent messageEvent) {
        Log.e(TAG, "onEvent:" + messageEvent.conversation.getName() + "  " + messageEvent.message.getFrom());
        if (AVUser.getCurrentUser() == null) {
            return;
        }
        if (messageEvent.message.getFrom().equals(AVUser.getCurrentUser().getUsername())) {
            return;
        }
        // Integer.equals("0") is false, so the number and string forms are compared separately.
        if (messageEvent.conversation.getAttribute("type").equals(0) || messageEvent.conversation.getAttribute("type").equals("0")) {

            if (mHisAskAdapter != null) {
                mHisAskAdapter.updateUnread();
            }
        }
    }
}
