/*
 * Filters a list of consultations by name as the user types. The caller passes the full list
 * through start as a JSON string. onCreate parses it into showData, and each text change rebuilds
 * searchData from the entries whose name contains the text, then hands it to GroupAdapter. Tapping
 * a result clears its unread count in both the local unread store and the chat kit cache, then
 * opens ConsultationMsgActivity for that conversation. Cancel closes the screen.
 */
package com.fenvemex.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.leancloud.chatkit.cache.LCIMConversationItemCache;
import cn.leancloud.chatkit.utils.LCIMConstants;

import com.alibaba.fastjson.JSON;
import com.avos.avoscloud.AVUser;
import com.health.app.common.db.UnReadMsgUtil;
import com.health.app.leancloud.data.bean.ConsultationBean;
import com.jakewharton.rxbinding2.view.RxView;
import com.jakewharton.rxbinding2.widget.RxTextView;
import com.fenvemex.R;
import com.fenvemex.view.adapter.GroupAdapter;
import com.fenvemex.view.enter.BaseFragmentActivity;
import com.fenvemex.view.myCenter.ConsultationMsgActivity;

import io.reactivex.functions.Consumer;

import java.util.ArrayList;

public class SearchConsultationActivity extends BaseFragmentActivity {

    private static final String PARAM_DATA = "p_data";

    private EditText searchContent;
    private TextView tvCancel;

    private ArrayList<ConsultationBean> searchData;
    private ArrayList<ConsultationBean> showData;

    GroupAdapter mGroupAdapter;
    /**
     * The beans travel as a fastjson String extra, and onCreate parses them back under the same
     * PARAM_DATA key.
     */
    public static void start(Context context, ArrayList<ConsultationBean> showData) {
        Intent starter = new Intent(context, SearchConsultationActivity.class);
        starter.putExtra(PARAM_DATA, JSON.toJSONString(showData));
        context.startActivity(starter);
    }

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent() != null) {
            String showDataStr = getIntent().getStringExtra(PARAM_DATA);
            // Raw cast because parseArray is declared to return a List, not the ArrayList field
            // type.
            showData = (ArrayList)JSON.parseArray(showDataStr, ConsultationBean.class);
        }
        setContentView(R.layout.activity_search_consultation);

        recyclerView = $(R.id.fragment_conversation_srl_view);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);

        if (searchData == null) {
            searchData = new ArrayList<>();
        }

        mGroupAdapter = new GroupAdapter(this,searchData);
        mGroupAdapter.setOnItemClickListener(new GroupAdapter.OnRecyclerViewItemClickListener() {
            @Override
            public void onItemClick(View view, ConsultationBean data) {
                // Clears the stored unread count for this conversation under the current user's
                // name, keyed by tab id 1, the group id and type id 1.
                new UnReadMsgUtil.Builder(AVUser.getCurrentUser().getUsername()).tabId("1")
                        .groupId(data.groupId).typeId("1")
                        .conversationId(data.conversationId).build().clear();
                // The chat kit keeps its own unread cache, so that is cleared as well.
                LCIMConversationItemCache.getInstance().clearUnread(data.conversationId);
                Intent intent = new Intent(SearchConsultationActivity.this, ConsultationMsgActivity.class);
                intent.putExtra(LCIMConstants.CONVERSATION_ID, data.conversationId);
                startActivity(intent);
            }
        });
        recyclerView.setAdapter(mGroupAdapter);

        searchContent = $(R.id.searchContent);
        tvCancel = $(R.id.tvCancel);
        // textChanges emits the field's current text on subscribe, so search runs once right away;
        // with an empty field, that shows an empty list.
        RxTextView.textChanges(searchContent)
                .subscribe(new Consumer<CharSequence>() {
                    @Override
                    public void accept(CharSequence charSequence) throws Exception {
                        search(charSequence);
                    }
                });

        RxView.clicks(tvCancel)
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object o) throws Exception {
                        finish();
                    }
                });

    }

    /**
     * Refills the same searchData list in place on every call, then passes it to the adapter.
     * Matching is a case-sensitive substring test on name, so key "ab" keeps "cab" but not "CAB".
     * Empty text shows no results rather than the full list.
     */
    private void search(CharSequence key) {
        if (TextUtils.isEmpty(key)) {
            if (searchData == null) {
                searchData = new ArrayList<>();
            }
            searchData.clear();
            mGroupAdapter.setConsultationBeans(searchData);
        } else {
            if (searchData == null) {
                searchData = new ArrayList<>();
            }
            searchData.clear();
            for (ConsultationBean b : showData) {
                // contains takes the CharSequence directly, so the text is matched exactly as
                // typed, without trimming.
                if (b.name.contains(key)) {
                    searchData.add(b);
                }
            }
            mGroupAdapter.setConsultationBeans(searchData);
        }
    }
}
