/*
 * Shows the consultation conversations of one group, which arrives as a GroupBean extra. An RxJava
 * timer starts the load. It asks ConsultationAPI for the group's consultation records, maps each
 * record by its consultConversationId, splits the ids into batches of up to ten, and queries the
 * IM conversations one batch after another through MainActivity.mAvimClient. When the last batch
 * returns, showUserListUI builds one ConsultationBean per conversation and installs a
 * GroupAdapter. The isOnQuery flag keeps EventBus message events away from the adapter until the
 * list has been shown; after that, consultation messages from other users refresh the unread
 * counts.
 */
package com.fenvemex.view.myCenter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import cn.leancloud.chatkit.cache.LCIMConversationItemCache;
import cn.leancloud.chatkit.event.LCIMIMTypeMessageEvent;
import cn.leancloud.chatkit.utils.LCIMConstants;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.im.v2.AVIMConversation;
import com.avos.avoscloud.im.v2.AVIMConversationsQuery;
import com.avos.avoscloud.im.v2.AVIMException;
import com.avos.avoscloud.im.v2.AVIMMessage;
import com.avos.avoscloud.im.v2.AVIMTypedMessage;
import com.avos.avoscloud.im.v2.callback.AVIMConversationQueryCallback;
import com.health.app.common.db.UnReadMsgUtil;
import com.health.app.common.widget.CommonTitleBarLayout;
import com.health.app.leancloud.data.api.ConsultationAPI;
import com.health.app.leancloud.data.bean.ConsultationBean;
import com.health.app.leancloud.data.bean.GroupBean;
import com.health.app.leancloud.data.manager.APIManager;
import com.fenvemex.R;
import com.fenvemex.ui.activity.SearchConsultationActivity;
import com.fenvemex.view.adapter.GroupAdapter;
import com.fenvemex.view.enter.BaseFragmentActivity;
import com.fenvemex.view.enter.MainActivity;
import com.fenvemex.widget.CreateDialog;
import com.fenvemex.widget.MDialog;
import com.fenvemex.widget.MyToast;

import de.greenrobot.event.EventBus;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class ConsultationListActivity extends BaseFragmentActivity implements View.OnClickListener {

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private TextView mWaiting, mEnterCenter;
    private GroupAdapter mGroupAdapter;
    /**
     * Static and reassigned on each create. It is the context used for the adapter and for
     * starting the message screen.
     */
    public static Activity mActivity;
    private GroupBean mGroupBean;
    private MDialog md;
    /**
     * Holds the beans currently on screen. It is created once, then cleared and refilled on each
     * build, and the search button hands it to SearchConsultationActivity.
     */
    private ArrayList<ConsultationBean> showData;

    private HashMap<String, AVObject> consultationMap = new HashMap<String, AVObject>(); // 查询到的会诊记录，按会话id索引

    /**
     * Conversation ids split into lists of at most ten. queryConversations queries them one list at
     * a time.
     */
    private ArrayList<List<String>> chaifenConversationIds = new ArrayList<List<String>>();

    /**
     * Gathers the conversations from every batch as their callbacks arrive. showUserListUI reads
     * it once the last batch has returned.
     */
    private List<AVIMConversation> showUIData = new ArrayList<AVIMConversation>();

    private CommonTitleBarLayout titleBar;
    private static final String TAG = "ConsultationListAct";

    /**
     * Starter for other screens. The GroupBean travels as a Serializable extra under groupData,
     * and onCreate reads it back.
     */
    public static void start(Context context, GroupBean mGroupBean) {
        Intent starter = new Intent(context, ConsultationListActivity.class);
        starter.putExtra("groupData", mGroupBean);
        context.startActivity(starter);
    }

    @Override
    @SuppressLint("CheckResult")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The guard keeps the activity from being registered twice. onDestroy removes the
        // registration.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        if (getIntent() != null) {
            mGroupBean = (GroupBean) getIntent().getSerializableExtra("groupData");
        }
        setContentView(R.layout.activity_consultation);
        mActivity = this;
        initViews();

        // The waiting dialog opens before the load starts. It is closed by the empty-result path,
        // the error path or showUserListUI.
        md = CreateDialog.waitingDialog(ConsultationListActivity.this);

        // Set before the load begins so that onEvent ignores messages until showUserListUI clears
        // the flag.
        isOnQuery = true;
        // The first load runs from an RxJava timer of 100 microseconds instead of directly inside
        // onCreate.
        Observable.timer(100, TimeUnit.MICROSECONDS).subscribe(new Consumer<Long>() {
            @Override
            public void accept(Long aLong) throws Exception {
                updateConversationList();
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();

        // mGroupAdapter stays null until the first list is shown, so an earlier resume skips the
        // refresh.
        if (mGroupAdapter != null) {
            mGroupAdapter.updateUnread();
        }
    }

    private boolean isOnQuery = false;

    /**
     * 更新会话列表
     */
    @SuppressLint("CheckResult")
    private void updateConversationList() {
        // Needs mGroupBean from the intent, because its objectId selects the group whose
        // consultations are fetched.
        APIManager.getAPI(ConsultationAPI.class)
                .getAllConsultation(mGroupBean.objectId)
                .subscribe(
                        new Consumer<List<AVObject>>() {
                            @Override
                            public void accept(List<AVObject> userInformation) throws Exception {
                                // With no consultations, no conversation query runs and
                                // showUserListUI is never reached, so the waiting dialog closes here.
                                if (userInformation == null || userInformation.size() == 0) {
                                    md.dismiss();
                                    return;
                                } else {
                                    consultationMap.clear();

                                    List<String> conversationIds = new ArrayList<>();
                                    // Null records are skipped. Each id is also the map key, so
                                    // two records with the same conversation id leave only the
                                    // later one in the map, while both ids stay in the list.
                                    for (AVObject u : userInformation) {
                                        if (u != null) {
                                            String id = u.getString("consultConversationId");
                                            conversationIds.add(id);

                                            consultationMap.put(id, u);
                                        }
                                    }
                                    // splitNum is the ceiling of size divided by ten: 23 ids give
                                    // 2 + 1 = 3 batches, and 20 ids give 2 + 0 = 2.
                                    int splitNum = conversationIds.size() / 10
                                            + (conversationIds.size() % 10 == 0 ? 0 : 1);
                                    for (int i = 0; i < splitNum; i++) {
                                        List<String> onePartIds = new ArrayList<>(10);
                                        for (int j = 0; j < 10; j++) {
                                            // Stops at the end of the id list, so with 23 ids the
                                            // third batch takes indexes 20 to 22 only.
                                            if ((i * 10 + j) == conversationIds.size()) {
                                                break;
                                            }
                                            onePartIds.add(conversationIds.get(i * 10 + j));
                                        }
                                        // Batches are appended to the field, and
                                        // queryConversations then reads them by index starting
                                        // from 0.
                                        chaifenConversationIds.add(onePartIds);
                                    }
                                    queryConversations(0);
                                }
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                md.dismiss();
                                new MyToast(ConsultationListActivity.this).showinfo("咨询加载失败");
                            }
                        });
    }

    /**
     * Queries batch currentQueryIndex. In the callback it either starts the next batch or, after
     * the last batch, hands the gathered conversations to showUserListUI. Because the calls are
     * chained, only one batch query runs at a time.
     */
    private void queryConversations(final int currentQueryIndex) {
        AVIMConversationsQuery query = MainActivity.mAvimClient.getConversationsQuery();
        query.whereContainsIn("objectId", chaifenConversationIds.get(currentQueryIndex));
        query.findInBackground(new AVIMConversationQueryCallback() {

            @Override
            public void done(List<AVIMConversation> conversationList, AVIMException e) {
                // A failed batch adds nothing but does not stop the chain. Its exception is
                // printed only after the next step has been started.
                if (conversationList != null) {
                    showUIData.addAll(conversationList);
                }
                // Compared with the last index of the batch list, so with three batches the list
                // is built when index 2 returns.
                if (currentQueryIndex == chaifenConversationIds.size() - 1) {
                    showUserListUI(showUIData);
                } else {
                    queryConversations(currentQueryIndex + 1);
                }
                if (e != null) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Turns each conversation into a ConsultationBean for the adapter. The bean holds the group
     * id, the conversation name, the last-message time, the conversation id, the record's
     * headImage url (empty when there is none) and a text preview of the last message.
     */
    private void showUserListUI(List<AVIMConversation> conversations) {
        if (md != null) {
            md.dismiss();
        }
        ArrayList<ConsultationBean> list = new ArrayList<>();
        // 构造consultationBean
        for (AVIMConversation conversation : conversations) {
            ConsultationBean b = new ConsultationBean();
            b.groupId = mGroupBean.objectId;
            b.name = conversation.getName();
            if (conversation.getLastMessage() != null) {
                b.time = new SimpleDateFormat("yyyy-MM-dd HH:mm")
                        .format(conversation.getLastMessageAt());
            }
            b.conversationId = conversation.getConversationId();
            // Finds the consultation record through the map filled in updateConversationList,
            // keyed by the same conversation id.
            AVObject userInformation = consultationMap.get(conversation.getConversationId());

            b.userPicUrl = userInformation.getAVFile("headImage") != null ? userInformation.getAVFile("headImage").getUrl()
                    : "";
            AVIMMessage message = conversation.getLastMessage();
            if (message != null) {
                if (message instanceof AVIMTypedMessage) {
                    AVIMTypedMessage typedMessage = (AVIMTypedMessage) message;
                    // For type -1 the preview is the _lctext field of the JSON content. Types -2
                    // and -3 get fixed bracketed placeholders, and any other type leaves the text
                    // unset.
                    if (typedMessage.getMessageType() == -1) {
                        try {
                            b.text = new JSONObject(typedMessage.getContent())
                                    .getString("_lctext");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else if (typedMessage.getMessageType() == -2) {
                        b.text = "[图片]";
                    } else if (typedMessage.getMessageType() == -3) {
                        b.text = "[音频]";
                    }
                }
                b.from = message.getFrom();
            }

            list.add(b);
        }
        if (showData == null) {
            showData = new ArrayList<>();
        }
        showData.clear();
        showData.addAll(list);
        // A new adapter is built on every call and replaces the earlier one together with its
        // click listener.
        mGroupAdapter = new GroupAdapter(mActivity, showData);
        recyclerView.setAdapter(mGroupAdapter);

        mGroupAdapter
                .setOnItemClickListener(new GroupAdapter.OnRecyclerViewItemClickListener() {
                    @Override
                    public void onItemClick(View view, final ConsultationBean data) {
                       // Before the chat opens, the unread count is cleared in two places: the
                       // local UnReadMsgUtil store for this user, group and conversation, and the
                       // chat kit's conversation cache.
                       new UnReadMsgUtil.Builder(AVUser.getCurrentUser().getUsername()).tabId("1")
                                .groupId(mGroupBean.objectId).typeId("1")
                                .conversationId(data.conversationId).build().clear();

                       LCIMConversationItemCache.getInstance().clearUnread(data.conversationId);

                                  Intent intent = new Intent(mActivity, ConsultationMsgActivity.class);
                                  intent.putExtra(LCIMConstants.CONVERSATION_ID, data.conversationId);
                                  startActivity(intent);
                                  mActivity.overridePendingTransition(R.anim.open_in,
                                          R.anim.open_out);
                                 }
                         });
        if (md != null) {
         md.dismiss();
         }
        // Clearing the flag lets onEvent update unread counts from now on.
        isOnQuery = false;
    }

    @Override
    protected void onDestroy() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);

        }
        super.onDestroy();
    }

    /**
     * EventBus handler for incoming typed messages. It acts only when no load is running, a user
     * is signed in, the sender is someone else, and the conversation's type and subType attributes
     * equal 1 and 3, as either numbers or strings.
     */
    public void onEvent(LCIMIMTypeMessageEvent messageEvent) {
        if (!isOnQuery) {

            Log.e(TAG, "onEvent:" + messageEvent.conversation.getName() + "  " + messageEvent.message.getFrom());

            if (AVUser.getCurrentUser() != null) {
                if (!(messageEvent.message.getFrom().equals(AVUser.getCurrentUser().getUsername()))) {
                    if (messageEvent.conversation.getAttribute("type").equals(1) || messageEvent.conversation.getAttribute("type").equals("1")) {
                        if (messageEvent.conversation.getAttribute("subType").equals(3) || messageEvent.conversation.getAttribute("subType").equals("3")) {
                            //是会诊
                            mGroupAdapter.updateUnread();
                        }
                    }
                }
            }
        }

    }

    private void initViews() {

        // Views are looked up through the $ helper, and the list uses a vertical
        // LinearLayoutManager with fixed size.
        recyclerView = $(R.id.fragment_conversation_srl_view);
        layoutManager = new LinearLayoutManager(mActivity);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);

        mWaiting = $(R.id.waiting);
        mEnterCenter = $(R.id.enter_center);
        mEnterCenter.setOnClickListener(this);

        titleBar = $(R.id.titleBar);

        // 右上角按钮进入搜索
        titleBar.setActionListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the current showData, which stays null until the first list has been
                // shown.
                SearchConsultationActivity.start(mAct, showData);
            }
        });



    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_back_iv:
                finish();
                // Finishes with the close animation pair, the counterpart of the open pair used
                // when the message screen is launched.
                overridePendingTransition(R.anim.close_in, R.anim.close_out);
                break;
            default:
                break;
        }
    }

}
