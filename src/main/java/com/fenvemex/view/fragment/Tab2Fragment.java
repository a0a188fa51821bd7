/*
 * Lists every GeneralDepartment record in a RecyclerView and, on a tap, opens the group chat whose
 * id is stored in the record's gid field. The query reruns on every resume and installs a fresh
 * adapter and click listener. A tap clears unread counts under this tab's keys, joins the
 * conversation through the current user's IM client, and opens the chat screen only if the join
 * succeeds. update() redraws the loaded rows without querying.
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

public class Tab2Fragment extends BaseFragment {

    private View mRootView;

    private TextView mTitle;

    /**
     * Holds the gid of the most recent tap; null or empty when the record has no gid.
     */
    private String mConversationId;

    /**
     * Null until a query succeeds; each success replaces it with a new adapter.
     */
    private TabGroupAdapter mMemberAdapter;

    private RecyclerView mGroupList;

    private LinearLayoutManager mLayoutManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mRootView = inflater.inflate(R.layout.fragment_tab2,container,false);

        initViews(mRootView);

        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rerunning the query on each resume keeps the list current when the user returns to this
        // tab.
        initData();
    }

    private void initViews(View mRootView) {
        mTitle = (TextView) mRootView.findViewById(R.id.title_text_l);

        mTitle.setText("频道");

        mGroupList = (RecyclerView) mRootView.findViewById(R.id.group_list);
        mLayoutManager=new LinearLayoutManager(getActivity());
        mGroupList.setLayoutManager(mLayoutManager);
        // Lets the RecyclerView skip relaying out its own size when rows change.
        mGroupList.setHasFixedSize(true);
    }

    private void initData() {
        // The same unfiltered query as the group tab; here the conversation id is read from a
        // plain string field instead of a pointer.
        AVQuery<AVObject> query = new AVQuery<>("GeneralDepartment");
        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> object, AVException e) {
                // Errors are ignored: the previous list, if any, stays on screen.
                if (e == null){
                    mMemberAdapter = new TabGroupAdapter(getActivity(),object,false);
                    mGroupList.setAdapter(mMemberAdapter);
                    mMemberAdapter.setOnItemClickListener(new TabGroupAdapter.OnRecyclerViewItemClickListener() {
                        @Override
                        public void onItemClick(View view, AVObject object) {
                            // getString gives null for a missing gid; TextUtils.isEmpty treats
                            // null and "" alike, so both show the toast.
                            mConversationId = object.getString("gid");
                            if (!TextUtils.isEmpty(mConversationId)){
                                // The chat kit cache and the local unread store are both cleared
                                // before the join, whatever its outcome.
                                LCIMConversationItemCache.getInstance().clearUnread(mConversationId);
                                // The keys "3" and "tab3" select this tab's stored count for the
                                // user and conversation.
                                new UnReadMsgUtil.Builder(
                                        AVUser.getCurrentUser().getUsername())
                                        .tabId("3")
                                        .groupId("tab3")
                                        .typeId("tab3")
                                        .conversationId(mConversationId)
                                        .build()
                                        .clear();
                                // The IM client is looked up by the current user's mobile number,
                                // so someone must be logged in.
                                final AVIMClient client = AVIMClient.getInstance(AVUser.getCurrentUser().getMobilePhoneNumber());
                                final AVIMConversation conversation = client.getConversation(mConversationId);
                                // The join completes asynchronously; only a successful join opens
                                // the chat screen.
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
                                            // On a failed join the user stays on the list and sees
                                            // a toast.
                                            Toast.makeText(getActivity(),"加入群聊失败",Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                            }else{
                                // A record without a gid opens nothing.
                                Toast.makeText(getActivity(),"该组还没有成立",Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }

        });
    }

    /**
     * Called from outside to refresh the rows shown; it does nothing while no adapter exists.
     */
    public void update(){
        if (mMemberAdapter != null){
            mMemberAdapter.notifyDataSetChanged();
        }
    }

}
