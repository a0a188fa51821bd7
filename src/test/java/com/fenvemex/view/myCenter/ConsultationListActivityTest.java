package com.fenvemex.view.myCenter;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.avos.avoscloud.im.v2.messages.AVIMTextMessage;
import com.fenvemex.R;
import com.fenvemex.TestSupport;
import com.fenvemex.ui.activity.SearchConsultationActivity;
import com.fenvemex.view.adapter.GroupAdapter;
import com.fenvemex.view.enter.MainActivity;
import com.health.app.common.db.UnReadMsgUtil;
import com.health.app.leancloud.data.bean.ConsultationBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.leancloud.chatkit.utils.LCIMConstants;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A group's consultations, their unread badges, search, and opening one. */
@RunWith(RobolectricTestRunner.class)
public class ConsultationListActivityTest {
    static final String CONV1 = "conv_consult_member1";

    static AVIMTextMessage text(String s) {
        AVIMTextMessage m = new AVIMTextMessage();
        m.setText(s);
        return m;
    }

    /** Opens the consultations of the doctor's first group from MainActivity, waiting for its rows. */
    static ActivityController<ConsultationListActivity> openList(MainActivity main) {
        main.findViewById(R.id.main_group_consult).performClick();
        ActivityController<ConsultationListActivity> c = Robolectric.buildActivity(ConsultationListActivity.class,
                TestSupport.nextStarted(main)).setup();
        final ConsultationListActivity list = c.get();
        TestSupport.await(() -> TestSupport.layOut(recycler(list)).getChildCount() == 2);
        return c;
    }

    static RecyclerView recycler(android.app.Activity a) {
        return a.findViewById(R.id.fragment_conversation_srl_view);
    }

    /** The row of a conversation, laid out afresh. */
    static View row(android.app.Activity a, String conversationId) {
        RecyclerView rv = TestSupport.layOut(recycler(a));
        for (int i = 0; i < rv.getChildCount(); i++) {
            if (conversationId.equals(((ConsultationBean) rv.getChildAt(i).getTag()).conversationId)) return rv.getChildAt(i);
        }
        throw new AssertionError("no row for " + conversationId);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsLastMessageWithSenderNameAndBadgeThatATapClears() throws Exception {
        MainActivity main = TestSupport.openMain();
        TestSupport.sendAs(TestSupport.MEMBER1, CONV1, text("孩子还在咳嗽"));
        TestSupport.sendAs(TestSupport.DOCTOR, "conv_consult_member2", text("请按时服药"));
        ActivityController<ConsultationListActivity> controller = openList(main);
        final ConsultationListActivity list = controller.get();
        // The sender's name comes from the class UserInformation.
        TestSupport.await(() -> text(row(list, CONV1), R.id.group_content).equals("李小明： 孩子还在咳嗽"));
        View row = row(list, CONV1);
        assertEquals("李小明的咨询", text(row, R.id.group_name));
        assertTrue(text(row, R.id.group_time).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
        assertEquals("1", text(row, R.id.tvUnReadNum));
        assertEquals(View.GONE, row(list, "conv_consult_member2").findViewById(R.id.tvUnReadNum).getVisibility());
        // The doctor has no UserInformation: his reply shows his DoctorInformation displayName.
        TestSupport.await(() -> text(row(list, "conv_consult_member2"), R.id.group_content).equals("张明： 请按时服药"));

        // Another client's message raises the badge on the open list.
        TestSupport.sendAs(TestSupport.MEMBER1, CONV1, text("还有点发烧"));
        TestSupport.await(() -> text(row(list, CONV1), R.id.tvUnReadNum).equals("2"));

        // A tap clears the count the badge reads (tab "1", group, type "1") and opens the consultation.
        row(list, CONV1).performClick();
        Intent opened = TestSupport.nextStarted(list);
        assertEquals(ConsultationMsgActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(CONV1, opened.getStringExtra(LCIMConstants.CONVERSATION_ID));
        assertEquals(0, new UnReadMsgUtil.Builder(TestSupport.DOCTOR).tabId("1").groupId("chatgroup1").typeId("1")
                .conversationId(CONV1).build().getNumber());
        controller.pause().resume();
        assertEquals(View.GONE, row(list, CONV1).findViewById(R.id.tvUnReadNum).getVisibility());
    }

    @Test
    public void searchFindsConsultationsByNameAndOpensOneClearingItsBadge() throws Exception {
        MainActivity main = TestSupport.openMain();
        TestSupport.sendAs("13900000002", "conv_consult_member2", text("头痛好些了"));
        ActivityController<ConsultationListActivity> controller = openList(main);
        ConsultationListActivity list = controller.get();
        assertEquals("1", text(row(list, "conv_consult_member2"), R.id.tvUnReadNum));
        list.findViewById(android.R.id.button1).performClick();
        final SearchConsultationActivity search = TestSupport.launch(TestSupport.nextStarted(list));
        assertEquals(0, TestSupport.layOut(recycler(search)).getChildCount());
        ((EditText) search.findViewById(R.id.searchContent)).setText("王芳");
        View row = row(search, "conv_consult_member2");
        assertEquals(1, recycler(search).getChildCount());
        assertEquals("王芳的咨询", text(row, R.id.group_name));
        row.performClick();
        Intent opened = TestSupport.nextStarted(search);
        assertEquals(ConsultationMsgActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("conv_consult_member2", opened.getStringExtra(LCIMConstants.CONVERSATION_ID));
        // The search screen clears the count as the list does.
        controller.pause().resume();
        assertEquals(View.GONE, row(list, "conv_consult_member2").findViewById(R.id.tvUnReadNum).getVisibility());
    }

    /** When the group's consultations cannot be fetched, the waiting dialog closes. */
    @Test
    public void failedFetchClosesTheWaitingDialog() {
        MainActivity main = TestSupport.openMain();
        TestSupport.cutOff("ChatGroup");
        main.findViewById(R.id.main_group_consult).performClick();
        Robolectric.buildActivity(ConsultationListActivity.class, TestSupport.nextStarted(main)).setup();
        TestSupport.await(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    /** A recycled row shows no other consultation's sender, text or unread count. */
    @Test
    public void recycledRowShowsOnlyItsOwnConsultation() {
        TestSupport.seedAndLogIn(TestSupport.DOCTOR);
        new UnReadMsgUtil.Builder(TestSupport.DOCTOR).tabId("1").groupId("chatgroup1").typeId("1").conversationId(CONV1).build().increase();
        ConsultationBean asked = new ConsultationBean(), empty = new ConsultationBean();
        asked.groupId = empty.groupId = "chatgroup1";
        asked.conversationId = CONV1;
        asked.from = TestSupport.MEMBER1;
        asked.text = "孩子还在咳嗽";
        empty.conversationId = "conv_consult_member2";
        android.app.Activity host = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        GroupAdapter adapter = new GroupAdapter(host, new ArrayList<>(Arrays.asList(asked, empty)));
        android.widget.FrameLayout parent = new android.widget.FrameLayout(host);
        List<GroupAdapter.ViewHolder> rows = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            // scrolled on before the sender's name comes back
            GroupAdapter.ViewHolder h = adapter.onCreateViewHolder(parent, 0);
            adapter.onBindViewHolder(h, 0);
            adapter.onBindViewHolder(h, 0);
            adapter.onBindViewHolder(h, 1);
            rows.add(h);
        }
        GroupAdapter.ViewHolder shown = adapter.onCreateViewHolder(parent, 0);
        adapter.onBindViewHolder(shown, 0);
        TestSupport.await(() -> text(shown.itemView, R.id.group_content).equals("李小明： 孩子还在咳嗽"));
        TestSupport.settle();
        adapter.onBindViewHolder(shown, 1);
        rows.add(shown);
        adapter.updateUnread();
        for (GroupAdapter.ViewHolder h : rows) {
            assertEquals("", text(h.itemView, R.id.group_content));
            assertEquals(View.GONE, h.badge.getVisibility());
        }
    }
}
