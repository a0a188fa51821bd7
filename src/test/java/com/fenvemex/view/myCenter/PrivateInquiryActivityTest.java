package com.fenvemex.view.myCenter;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.avos.avoscloud.im.v2.AVIMClient;
import com.fenvemex.R;
import com.fenvemex.TestSupport;
import com.fenvemex.view.adapter.NewHisAskAdapter;
import com.fenvemex.view.enter.MainActivity;
import com.health.app.common.db.UnReadMsgUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.leancloud.chatkit.activity.LCIMConversationActivity;
import cn.leancloud.chatkit.utils.LCIMConstants;

import static com.fenvemex.view.myCenter.ConsultationListActivityTest.text;
import static org.junit.Assert.assertEquals;

/** A group's private inquiries with their last message and unread badge; a tap opens the chat. */
@RunWith(RobolectricTestRunner.class)
public class PrivateInquiryActivityTest {
    static final String CONV = "conv_private_member1";

    static View firstRow(PrivateInquiryActivity a) {
        return TestSupport.layOut((RecyclerView) a.findViewById(R.id.his_ask_list)).getChildAt(0);
    }

    @Test
    public void listShowsInquiryWithBadgeAndATapClearsItAndOpensTheChat() throws Exception {
        MainActivity main = TestSupport.openMain();
        TestSupport.sendAs(TestSupport.MEMBER1, CONV, text("医生您好"));
        main.findViewById(R.id.main_group_private).performClick();
        final PrivateInquiryActivity inquiries = TestSupport.launch(TestSupport.nextStarted(main));
        TestSupport.await(() -> firstRow(inquiries) != null && text(firstRow(inquiries), R.id.item_hisask_room).equals("李小明")
                && text(firstRow(inquiries), R.id.item_hisask_name).equals("医生您好"));
        RecyclerView list = inquiries.findViewById(R.id.his_ask_list);
        assertEquals(1, list.getChildCount());
        assertEquals("1", text(firstRow(inquiries), R.id.tvUnReadNum));

        TestSupport.sendAs(TestSupport.MEMBER1, CONV, text("孩子退烧了"));
        TestSupport.await(() -> text(firstRow(inquiries), R.id.tvUnReadNum).equals("2"));

        firstRow(inquiries).performClick();
        Intent chat = TestSupport.nextStarted(inquiries);
        assertEquals(LCIMConversationActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(CONV, chat.getStringExtra(LCIMConstants.CONVERSATION_ID));
        assertEquals(0, new UnReadMsgUtil.Builder(TestSupport.DOCTOR).tabId("1").groupId("chatgroup1").typeId("3")
                .conversationId(CONV).build().getNumber());
    }

    /** A recycled row shows the partner, last message, time and unread count of its new conversation only. */
    @Test
    public void recycledRowShowsOnlyItsNewConversation() throws Exception {
        TestSupport.seedAndLogIn(TestSupport.DOCTOR);
        TestSupport.sendAs(TestSupport.MEMBER1, CONV, text("医生您好"));
        new UnReadMsgUtil.Builder(TestSupport.DOCTOR).tabId("1").groupId("chatgroup1").typeId("3").conversationId(CONV).build().increase();
        AVIMClient client = AVIMClient.getInstance(TestSupport.DOCTOR);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        NewHisAskAdapter adapter = new NewHisAskAdapter(host, Arrays.asList(client.getConversation(CONV),
                client.getConversation("conv_consult_member2")), "chatgroup1");
        android.widget.FrameLayout parent = new android.widget.FrameLayout(host);
        NewHisAskAdapter.ViewHolder shown = adapter.onCreateViewHolder(parent, 0);
        adapter.onBindViewHolder(shown, 0);
        TestSupport.await(() -> text(shown.itemView, R.id.item_hisask_name).equals("医生您好") && shown.head.hasController());
        List<NewHisAskAdapter.ViewHolder> rows = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            // scrolled on before the partner and the last message come back
            NewHisAskAdapter.ViewHolder h = adapter.onCreateViewHolder(parent, 0);
            adapter.onBindViewHolder(h, 0);
            adapter.onBindViewHolder(h, 0);
            adapter.onBindViewHolder(h, 1);
            rows.add(h);
        }
        adapter.onBindViewHolder(shown, 1);
        rows.add(shown);
        TestSupport.await(() -> text(shown.itemView, R.id.item_hisask_room).equals("王芳"));
        TestSupport.settle();
        adapter.updateUnread();
        for (NewHisAskAdapter.ViewHolder h : rows) {
            assertEquals("王芳", text(h.itemView, R.id.item_hisask_room));
            assertEquals("", text(h.itemView, R.id.item_hisask_name));
            assertEquals("", text(h.itemView, R.id.item_hisask_time));
            assertEquals(View.GONE, h.badge.getVisibility());
        }
    }
}
