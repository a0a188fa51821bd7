/*
 * Lists every GeneralDepartment record in a RecyclerView and, on a tap, opens the group chat that
 * the record points to through its doctorConversation field. onCreateView builds the list once,
 * while onResume reruns the query every time the fragment resumes and replaces the adapter and its
 * click listener. A tap clears the stored unread counts, joins the conversation through the IM
 * client of the current user, and starts the chat screen once the join succeeds. update() lets
 * outside callers redraw the rows already loaded without querying again.
 */
package com.fenvemex.view.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.leancloud.chatkit.activity.LCIMConversationActivity;
import cn.leancloud.chatkit.cache.LCIMConversationItemCache;
import cn.leancloud.chatkit.utils.LCIMConstants;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.im.v2.AVIMClient;
import com.avos.avoscloud.im.v2.AVIMConversation;
import com.avos.avoscloud.im.v2.AVIMException;
import com.avos.avoscloud.im.v2.callback.AVIMConversationCallback;
import com.health.app.common.db.UnReadMsgUtil;
import com.fenvemex.R;
import com.fenvemex.view.adapter.TabGroupAdapter;
import com.fenvemex.view.enter.BaseFragment;

import java.util.List;

public class Tab1Fragment extends BaseFragment{

    private View mRootView;

    private TextView mTitle;

    /**
     * Overwritten on every tap; empty when the tapped record has no doctorConversation pointer.
     */
    private String mConversationId;

    /**
     * Null until the first query succeeds, and replaced on each later success; update() relies on
     * this null check.
     */
    private TabGroupAdapter mMemberAdapter;

    private RecyclerView mGroupList;

    private LinearLayoutManager mLayoutManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mRootView = inflater.inflate(R.layout.fragment_tab1,container,false);

        initViews(mRootView);

        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Querying here rather than in onCreateView refetches the records each time the user comes
        // back to this tab.
        initData();
    }

    private void initViews(View mRootView) {
        mTitle = (TextView) mRootView.findViewById(R.id.title_text_l);
        mTitle.setText("医生集团");

        mGroupList = (RecyclerView) mRootView.findViewById(R.id.group_list);
        mLayoutManager=new LinearLayoutManager(getActivity());
        mGroupList.setLayoutManager(mLayoutManager);
        // Row changes do not resize the RecyclerView itself, so it can skip relaying out its own
        // bounds.
        mGroupList.setHasFixedSize(true);
    }
    private void initData() {
        // No constraints are set, so every record the query returns is shown.
        AVQuery<AVObject> query = new AVQuery<>("GeneralDepartment");
        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> object, AVException e) {
                // On an error nothing changes: any earlier adapter stays, and no message is shown.
                if (e == null){
                    mMemberAdapter = new TabGroupAdapter(getActivity(),object,true);
                    mGroupList.setAdapter(mMemberAdapter);
                    mMemberAdapter.setOnItemClickListener(new TabGroupAdapter.OnRecyclerViewItemClickListener() {
                        @Override
                        public void onItemClick(View view, AVObject object) {
                            // The null check avoids calling getObjectId on a missing pointer; a
                            // record without doctorConversation yields "", which takes the else
                            // branch and shows the toast.
                            mConversationId = object.getAVObject("doctorConversation") == null ? "" : object.getAVObject("doctorConversation").getObjectId();
                            if (!TextUtils.isEmpty(mConversationId)){
                                // Unread counts are cleared in both the chat kit cache and the
                                // local store before the join runs, so they stay cleared even if
                                // the join fails.
                                LCIMConversationItemCache.getInstance().clearUnread(mConversationId);
                                // The tab "2", group "tab2" and type "tab2" keys, together with
                                // the user name and conversation id, select which stored count is
                                // cleared.
                                new UnReadMsgUtil.Builder(
                                        AVUser.getCurrentUser().getUsername())
                                        .tabId("2")
                                        .groupId("tab2")
                                        .typeId("tab2")
                                        .conversationId(mConversationId)
                                        .build()
                                        .clear();
                                // The client is keyed by the current user's mobile number, so a
                                // logged-in user is required here.
                                final AVIMClient client = AVIMClient.getInstance(AVUser.getCurrentUser().getMobilePhoneNumber());
                                final AVIMConversation conversation = client.getConversation(mConversationId);
                                // Joining first makes the current user a member before the chat
                                // screen opens; the result arrives asynchronously.
                                conversation.join(new AVIMConversationCallback() {
                                    @Override
                                    public void done(AVIMException e) {
                                        // The tab may have left its screen while the join ran.
                                        if (getActivity() == null){
                                            return;
                                        }
                                        if (e == null){
                                            Intent intent = new Intent(getActivity(), LCIMConversationActivity.class);
                                            // The id of the conversation joined here, not of a
                                            // later tap.
                                            intent.putExtra(LCIMConstants.CONVERSATION_ID,
                                                    conversation.getConversationId());
                                            intent.putExtra(LCIMConstants.YJK_CAN_SET_MUTE,
                                                    true);
                                            startActivity(intent);
                                        }else{
                                            // A failed join leaves the user on the list with a
                                            // short toast.
                                            Toast.makeText(getActivity(),"加入群聊失败",Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                            }else{
                                // With no conversation id, nothing is cleared or joined.
                                Toast.makeText(getActivity(),"该组还没有成立",Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }

        });
    }

    /**
     * Redraws the existing rows from the adapter's current list; before the first successful load
     * it does nothing.
     */
    public void update(){
        if (mMemberAdapter != null){
            mMemberAdapter.notifyDataSetChanged();
        }
    }
}
