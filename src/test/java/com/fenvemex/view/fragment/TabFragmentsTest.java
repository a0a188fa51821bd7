package com.fenvemex.view.fragment;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import cn.leancloud.chatkit.activity.LCIMConversationActivity;
import cn.leancloud.chatkit.utils.LCIMConstants;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.im.v2.AVIMClient;
import com.avos.avoscloud.im.v2.messages.AVIMTextMessage;
import com.fenvemex.R;
import com.fenvemex.TestSupport;
import com.fenvemex.view.adapter.TabGroupAdapter;
import com.fenvemex.view.enter.MainActivity;
import com.fenvemex.widget.WVActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;

/** A tapped group or channel is joined and its chat opens; a tapped article opens its URL. */
@RunWith(RobolectricTestRunner.class)
public class TabFragmentsTest {

    private MainActivity main(int tab) {
        TestSupport.seedAndLogIn(TestSupport.DOCTOR);
        TestSupport.loadProfile();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(new int[]{R.id.main_tab1, R.id.main_tab2, R.id.main_tab3}[tab]).performClick();
        TestSupport.await(() -> MainActivity.mAvimClient != null);
        return main;
    }

    private RecyclerView list(MainActivity main, String tag) {
        final RecyclerView list = main.getSupportFragmentManager().findFragmentByTag(tag).getView().findViewById(R.id.group_list);
        TestSupport.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 5);
        return list;
    }

    private static List<?> members(String conversationId) throws Exception {
        return new AVQuery<AVObject>("_Conversation").get(conversationId).getList("m");
    }

    /** Taps a row, follows the chat screen it opens and checks that it shows the conversation. */
    private void tapJoinsAndOpens(MainActivity main, View row, String conversationId, String name) throws Exception {
        assertFalse(members(conversationId).contains(TestSupport.DOCTOR));
        row.performClick();
        Intent chat = TestSupport.nextStarted(main);
        assertEquals(LCIMConversationActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(conversationId, chat.getStringExtra(LCIMConstants.CONVERSATION_ID));
        assertTrue(members(conversationId).contains(TestSupport.DOCTOR));
        final LCIMConversationActivity screen = TestSupport.launch(chat);
        TestSupport.await(() -> name.equals(screen.titleView.getText().toString()));
        assertEquals(View.VISIBLE, screen.muteButton.getVisibility());
    }

    /** The unread badge of the first row, null when hidden. */
    private static String badge(RecyclerView list) {
        TextView badge = TestSupport.row(list, 0).itemView.findViewById(R.id.tvUnReadNum);
        return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : null;
    }

    @Test
    public void doctorGroupIsJoinedAndOpensItsChatAndClearsItsBadge() throws Exception {
        MainActivity main = main(0);
        RecyclerView list = list(main, "tab1");
        // a member writes in the paediatrics doctors' group: its row shows one unread message
        AVIMClient member = AVIMClient.getInstance(TestSupport.MEMBER1);
        member.open(null);
        member.getConversation("conv_doctors_pediatrics").join(null);
        AVIMTextMessage message = new AVIMTextMessage();
        message.setText("你好");
        member.getConversation("conv_doctors_pediatrics").sendMessage(message, null);
        TestSupport.await(() -> "1".equals(badge(list)));
        TestSupport.row(list, 0).itemView.performClick();
        assertEquals("conv_doctors_pediatrics", TestSupport.nextStarted(main).getStringExtra(LCIMConstants.CONVERSATION_ID));
        list.getAdapter().notifyDataSetChanged();
        assertNull(badge(list));

        tapJoinsAndOpens(main, TestSupport.row(list, 1).itemView, "conv_doctors_internal", "内科医生群");

        // A row recycled for a department with no picture and no doctors' group yet.
        List<AVObject> departments = Arrays.asList(((TabGroupAdapter) list.getAdapter()).datas.get(0), new AVObject("GeneralDepartment"));
        TabGroupAdapter adapter = new TabGroupAdapter(main, departments, true);
        TabGroupAdapter.ViewHolder row = adapter.onCreateViewHolder(list, 0);
        adapter.onBindViewHolder(row, 0);
        adapter.onBindViewHolder(row, 1);
        assertFalse(row.mImg.hasController());
    }

    @Test
    public void channelIsJoinedAndOpensItsChatUnlessNotYetFounded() throws Exception {
        MainActivity main = main(1);
        RecyclerView list = list(main, "tab2");
        TestSupport.row(list, 2).itemView.performClick(); // 外科 has no gid
        TestSupport.settle();
        assertEquals("该组还没有成立", ShadowToast.getTextOfLatestToast());
        assertNull(Shadows.shadowOf(main).getNextStartedActivity());
        tapJoinsAndOpens(main, TestSupport.row(list, 1).itemView, "conv_channel_internal", "内科频道");

        // the tab leaves its screen before the join ends: nothing opens
        TestSupport.row(list, 0).itemView.performClick();
        main.getSupportFragmentManager().beginTransaction().remove(main.getSupportFragmentManager().findFragmentByTag("tab2")).commitNow();
        TestSupport.settle();
        assertNull(Shadows.shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void articleOpensItsUrl() throws Exception {
        MainActivity main = main(2);
        final ListView news = main.getSupportFragmentManager().findFragmentByTag("tab3").getView().findViewById(R.id.info_list);
        TestSupport.await(() -> news.getAdapter() != null);
        assertEquals(2, news.getAdapter().getCount());
        news.performItemClick(null, 1, 1);
        Intent web = TestSupport.nextStarted(main);
        assertEquals("https://www.example.com/articles/2", web.getStringExtra("url"));
        WVActivity screen = TestSupport.launch(web);
        WebView view = screen.findViewById(R.id.raw_wv);
        assertEquals("https://www.example.com/articles/2", Shadows.shadowOf(view).getLastLoadedUrl());
    }
}
