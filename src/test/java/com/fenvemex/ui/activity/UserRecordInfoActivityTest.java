/*
 * Drives the single-record screen, started through its static start helper with the consult
 * conversation and a Document id while logged in as the doctor. open builds the launch intent from
 * a plain host and launches it, so tests wait for the asynchronous load before reading views. One
 * test stores the doctor's last selected chat group as JSON in preferences, then checks that the
 * inquiry button creates a _Conversation tied to that group with the doctor and member, and reuses
 * it on a second tap. The other tests cover a deleted record and failed requests.
 */
package com.fenvemex.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.fenvemex.R;
import com.fenvemex.TestSupport;
import com.health.app.common.preference.DoctorPreference;
import com.health.app.common.preference.PreferencesManager;
import com.health.app.leancloud.data.bean.GroupBean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import cn.leancloud.chatkit.activity.LCIMConversationActivity;
import cn.leancloud.chatkit.utils.LCIMConstants;
import me.iwf.photopicker.widget.MultiPickResultView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** A record's details, its pictures, and a private inquiry with its member. */
@RunWith(RobolectricTestRunner.class)
public class UserRecordInfoActivityTest {

    @Before
    public void logIn() {
        TestSupport.seedAndLogIn(TestSupport.DOCTOR);
    }

    private UserRecordInfoActivity open(String documentId) throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        UserRecordInfoActivity.start(host, "conv_consult_member1", documentId);
        return TestSupport.launch(TestSupport.nextStarted(host));
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void showsRecordAndStartsOneUniquePrivateInquiryInTheLastGroup() throws Exception {
        GroupBean group = new GroupBean();
        group.objectId = "chatgroup2";
        group.name = "成年会员一组";
        // The group is saved as fastjson text; its objectId, chatgroup2, must come back as the
        // conversation's chatGroupId.
        PreferencesManager.getPreference(DoctorPreference.class).setLastSelectGroupItem(JSON.toJSONString(group));
        final UserRecordInfoActivity info = open("document1");
        // The title stays empty until the record arrives, so non-empty text marks the load as
        // done.
        TestSupport.await(() -> text(info, R.id.tvDocTitle).length() > 0);
        assertEquals("血常规检查", text(info, R.id.tvDocTitle));
        assertEquals("检查报告", text(info, R.id.tvDocType));
        assertEquals("儿科", text(info, R.id.tvOffice));
        assertEquals("白细胞略高，建议复查", text(info, R.id.tvDocDescribe));
        // document1 carries two pictures, which the picker view shows.
        assertEquals(2, ((MultiPickResultView) info.findViewById(R.id.recycler_view)).getPhotos().size());

        // button1 starts the private inquiry; a later test waits for its label, which appears only
        // once a record has loaded.
        info.findViewById(android.R.id.button1).performClick();
        Intent chat = TestSupport.nextStarted(info);
        assertEquals(LCIMConversationActivity.class.getName(), chat.getComponent().getClassName());
        String id = chat.getStringExtra(LCIMConstants.CONVERSATION_ID);
        AVObject conversation = new AVQuery<>("_Conversation").get(id);
        Map<String, Object> attr = conversation.getMap("attr");
        // attr.type must be 0, and m must hold exactly the two accounts, compared as sets so their
        // order does not matter.
        assertEquals(0, ((Number) attr.get("type")).intValue());
        assertEquals("chatgroup2", attr.get("chatGroupId"));
        assertEquals(new HashSet<>(Arrays.asList(TestSupport.DOCTOR, TestSupport.MEMBER1)), new HashSet<Object>(conversation.getList("m")));

        // A second tap opens the same conversation.
        info.findViewById(android.R.id.button1).performClick();
        // The same id on the second tap means the screen finds the existing conversation instead
        // of creating another.
        assertEquals(id, TestSupport.nextStarted(info).getStringExtra(LCIMConstants.CONVERSATION_ID));
    }

    @Test
    public void missingRecordIsReportedAndTheScreenCloses() throws Exception {
        UserRecordInfoActivity info = open("no_such_document");
        TestSupport.await(() -> "此档案已被删除".equals(ShadowToast.getTextOfLatestToast()));
        TestSupport.await(info::isFinishing);
        // The button label stays empty when the record cannot be found.
        assertEquals("", text(info, android.R.id.button1));
    }

    /** A failed conversation creation and a failed record load are reported. */
    @Test
    public void failuresAreReported() throws Exception {
        // JSON with only an objectId is enough for the group preference.
        PreferencesManager.getPreference(DoctorPreference.class).setLastSelectGroupItem("{\"objectId\":\"chatgroup1\"}");
        final UserRecordInfoActivity info = open("document1");
        TestSupport.await(() -> text(info, android.R.id.button1).length() > 0);
        // Both classes are cut off only after the load, so the conversation creation fails now and
        // the second open then fails to read Document.
        TestSupport.cutOff("_Conversation", "Document");
        info.findViewById(android.R.id.button1).performClick();
        TestSupport.awaitToast("发起私密问诊失败");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        open("document1");
        TestSupport.awaitToast("档案加载失败");
    }
}
