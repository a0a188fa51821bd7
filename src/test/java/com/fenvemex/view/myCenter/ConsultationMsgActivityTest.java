package com.fenvemex.view.myCenter;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.fenvemex.R;
import com.fenvemex.TestSupport;
import com.fenvemex.ui.activity.UserHealthRecordActivity;
import com.fenvemex.view.enter.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import cn.leancloud.chatkit.activity.LCIMConversationFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** One consultation: its chat, the member's records, and the diagnostic summaries written for him. */
@RunWith(RobolectricTestRunner.class)
public class ConsultationMsgActivityTest {

    /** Opens member 1's consultation from the group's list, as a tap there does. */
    static ActivityController<ConsultationMsgActivity> openConsultation() {
        MainActivity main = TestSupport.openMain();
        ConsultationListActivity list = ConsultationListActivityTest.openList(main).get();
        ConsultationListActivityTest.row(list, ConsultationListActivityTest.CONV1).performClick();
        return Robolectric.buildActivity(ConsultationMsgActivity.class, TestSupport.nextStarted(list)).setup();
    }

    static List<String> summaryTitles(ConsultationMsgActivity a) {
        ListView lv = TestSupport.layOut((ListView) a.findViewById(R.id.msg_list));
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < lv.getChildCount(); i++) {
            titles.add(((TextView) lv.getChildAt(i).findViewById(R.id.item_msg_title)).getText().toString());
        }
        return titles;
    }

    /** Sets a WriteActivity field through EditActivity, as tapping the field and saving does. */
    static void edit(WriteActivity write, int field, String text) throws Exception {
        write.findViewById(field).performClick();
        Intent editIntent = TestSupport.nextStarted(write);
        EditActivity edit = TestSupport.launch(editIntent);
        ((EditText) edit.findViewById(R.id.textarea)).setText(text);
        edit.findViewById(R.id.title_menu_tv).performClick();
        assertTrue(edit.isFinishing());
        Shadows.shadowOf(write).receiveResult(editIntent, Shadows.shadowOf(edit).getResultCode(), Shadows.shadowOf(edit).getResultIntent());
    }

    @Test
    public void chatRecordsAndANewSummaryShowInTheList() throws Exception {
        ActivityController<ConsultationMsgActivity> controller = openConsultation();
        final ConsultationMsgActivity msg = controller.get();
        LCIMConversationFragment chat = (LCIMConversationFragment) msg.getSupportFragmentManager().findFragmentById(R.id.fragment_chat);
        assertEquals(ConsultationListActivityTest.CONV1, chat.getConversation().getConversationId());

        // Chat tab: the title button opens the member's health records.
        msg.findViewById(R.id.write).performClick();
        Intent records = TestSupport.nextStarted(msg);
        assertEquals(UserHealthRecordActivity.class.getName(), records.getComponent().getClassName());
        assertEquals(ConsultationListActivityTest.CONV1, records.getStringExtra("p_cid"));

        // Summary tab: the member is found through the conversation's creator "c".
        msg.findViewById(R.id.msg).performClick();
        assertEquals(View.VISIBLE, msg.findViewById(R.id.msg_list).getVisibility());
        assertEquals(View.GONE, msg.findViewById(R.id.chat).getVisibility());
        TestSupport.await(() -> summaryTitles(msg).contains("上呼吸道感染"));

        msg.findViewById(R.id.write).performClick();
        WriteActivity write = TestSupport.launch(TestSupport.nextStarted(msg));
        write.findViewById(R.id.title_menu_tv).performClick();
        assertEquals("请填写标题", ShadowToast.getTextOfLatestToast());
        edit(write, R.id.enter_title, "复诊总结");
        edit(write, R.id.enter_sub, "咳嗽已好转");
        write.findViewById(R.id.title_menu_tv).performClick();
        TestSupport.await(write::isFinishing);

        controller.pause().resume();
        TestSupport.await(() -> summaryTitles(msg).size() == 2 && summaryTitles(msg).contains("复诊总结"));
    }

    @Test
    public void tappingASummaryEditsItInPlace() throws Exception {
        final ConsultationMsgActivity msg = openConsultation().get();
        msg.findViewById(R.id.msg).performClick();
        TestSupport.await(() -> summaryTitles(msg).contains("上呼吸道感染"));
        ListView lv = msg.findViewById(R.id.msg_list);
        lv.performItemClick(lv.getChildAt(0), 0, 0);
        WriteActivity write = TestSupport.launch(TestSupport.nextStarted(msg));
        assertEquals("咳嗽三天，咽部充血", ((TextView) write.findViewById(R.id.descsub)).getText().toString());
        edit(write, R.id.enter_title, "上呼吸道感染（已愈）");
        write.findViewById(R.id.title_menu_tv).performClick();
        TestSupport.await(write::isFinishing);

        List<AVObject> stored = new AVQuery<AVObject>("DiagnosticRecord").find();
        assertEquals(1, stored.size());
        assertEquals("上呼吸道感染（已愈）", stored.get(0).getString("title"));
    }

    /** A failed lookup of the member and a failed save of a summary are reported. */
    @Test
    public void failedLoadsAndSavesAreReported() throws Exception {
        ActivityController<ConsultationMsgActivity> controller = openConsultation();
        ConsultationMsgActivity msg = controller.get();
        msg.findViewById(R.id.msg).performClick();
        msg.findViewById(R.id.write).performClick();
        WriteActivity write = TestSupport.launch(TestSupport.nextStarted(msg));
        edit(write, R.id.enter_title, "复诊总结");
        TestSupport.cutOff("Members");
        controller.pause().resume();
        TestSupport.awaitToast("总结加载失败");
        write.findViewById(R.id.title_menu_tv).performClick();
        TestSupport.awaitToast("提交失败");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        ShadowToast.reset();
        TestSupport.cutOff("DiagnosticRecord");
        write.findViewById(R.id.title_menu_tv).performClick();
        TestSupport.awaitToast("提交失败");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(write.isFinishing());
    }
}
