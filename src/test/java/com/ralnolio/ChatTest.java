/*
 * Drives LCIMConversationActivity after TestSupport.openMain, with other accounts sending messages
 * through TestSupport.sendAs. The helpers open a chat by conversation id with a mute option, read
 * the last text in the adapter, and build text messages or CustomMessages whose single attribute
 * names a record. The tests check listing, sending and live arrival of text, and that record rows
 * open the document or the member's health screen. They also check that the mute switch in
 * MuteSettingActivity writes the ConversationMute row that MuteAPI.isMute reads, and that cloud
 * failures show as toasts rather than crashes.
 */
package com.ralnolio;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.im.v2.AVIMMessage;
import com.avos.avoscloud.im.v2.messages.AVIMTextMessage;
import com.fenvemex.TestSupport;
import com.fenvemex.ui.activity.UserHealthInfoTableActivity;
import com.fenvemex.ui.activity.UserRecordInfoActivity;
import com.health.app.leancloud.data.api.MuteAPI;
import com.health.app.leancloud.data.manager.APIManager;
import com.ralnolio.activity.MuteSettingActivity;
import com.ralnolio.message_type.CustomMessage;
import com.sevenheaven.iosswitch.ShSwitchView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;

import cn.leancloud.chatkit.R;
import cn.leancloud.chatkit.activity.LCIMConversationActivity;
import cn.leancloud.chatkit.utils.LCIMConstants;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The chat screen: messages, sending, live messages, the record messages, and the mute setting. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    static LCIMConversationActivity openChat(String conversationId, boolean canMute) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LCIMConversationActivity.class);
        intent.putExtra(LCIMConstants.CONVERSATION_ID, conversationId);
        // The mute flag decides whether the chat shows its mute button, as checked at 667 and 713.
        intent.putExtra(LCIMConstants.YJK_CAN_SET_MUTE, canMute);
        return TestSupport.launch(intent);
    }

    static String lastText(LCIMConversationActivity chat) {
        List<AVIMMessage> m = chat.conversationFragment.adapter.getMessages();
        // Casts the last message to a text message, so it suits only chats whose last message is
        // text. It returns null when the list is empty.
        return m.isEmpty() ? null : ((AVIMTextMessage) m.get(m.size() - 1)).getText();
    }

    static AVIMTextMessage text(String s) {
        AVIMTextMessage m = new AVIMTextMessage();
        m.setText(s);
        return m;
    }

    static CustomMessage record(String key, String objectId) {
        CustomMessage m = new CustomMessage();
        // The attribute key decides what the row opens: documentObjectId opens a record,
        // memberObjectId the member's health information.
        m.setAttrs(Collections.<String, Object>singletonMap(key, objectId));
        return m;
    }

    @Test
    public void chatListsMessagesSendsTextAndShowsLiveMessages() throws Exception {
        TestSupport.openMain();
        // Sent before the chat opens, so this message must arrive through the history load, while
        // the later one arrives live.
        TestSupport.sendAs(TestSupport.MEMBER1, "conv_private_member1", text("医生您好"));
        final LCIMConversationActivity chat = openChat("conv_private_member1", false);
        assertEquals(View.GONE, chat.muteButton.getVisibility());
        // The title and history load asynchronously, so the test waits for both before going on.
        TestSupport.await(() -> "李小明".equals(chat.titleView.getText().toString()) && "医生您好".equals(lastText(chat)));

        chat.conversationFragment.inputEdit.setText("请描述一下症状");
        chat.conversationFragment.sendButton.performClick();
        TestSupport.await(() -> "请描述一下症状".equals(lastText(chat)));
        // Sending also empties the input box.
        assertEquals("", chat.conversationFragment.inputEdit.getText().toString());

        TestSupport.sendAs(TestSupport.MEMBER1, "conv_private_member1", text("发烧两天了"));
        TestSupport.await(() -> "发烧两天了".equals(lastText(chat)));
        // Three messages in total: one from history, the one sent, and the one received.
        assertEquals(3, chat.conversationFragment.adapter.getMessages().size());
    }

    @Test
    public void recordMessagesOpenTheRecordAndTheMembersHealthInformation() throws Exception {
        TestSupport.openMain();
        TestSupport.sendAs(TestSupport.MEMBER1, "conv_consult_member1", record("documentObjectId", "document1"));
        TestSupport.sendAs(TestSupport.MEMBER1, "conv_consult_member1", record("memberObjectId", "members_member1"));
        final LCIMConversationActivity chat = openChat("conv_consult_member1", false);
        // Laying out the RecyclerView creates its rows as child views. Two children means both
        // custom messages were rendered.
        TestSupport.await(() -> TestSupport.layOut(chat.conversationFragment.recyclerView).getChildCount() == 2);
        RecyclerView rows = chat.conversationFragment.recyclerView;

        TextView record = rows.getChildAt(0).findViewById(R.id.tvHealthRecord);
        assertEquals("该会员上传了一条医疗档案，点击查看>>", record.getText().toString());
        record.performClick();
        Intent opened = TestSupport.nextStarted(chat);
        assertEquals(UserRecordInfoActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("document1", opened.getStringExtra("documentObjectId"));

        // The member is the consultation's creator.
        rows.getChildAt(1).findViewById(R.id.tvHealthRecord).performClick();
        opened = TestSupport.nextStarted(chat);
        assertEquals(UserHealthInfoTableActivity.class.getName(), opened.getComponent().getClassName());
        // The extra carries the user id user_member1, not the Members id that was sent in the
        // message.
        assertEquals("user_member1", opened.getStringExtra("objectId"));
    }

    static boolean muteRowSays(String conversationId, boolean mute) throws Exception {
        List<AVObject> rows = new AVQuery<AVObject>("ConversationMute").whereEqualTo("conversationId", conversationId).find();
        // True only when exactly one row exists for the conversation, so toggling must update that
        // row rather than add new ones.
        return rows.size() == 1 && rows.get(0).getBoolean("mute") == mute;
    }

    @Test
    public void muteSettingWritesTheConversationMuteThatIsMuteReports() throws Exception {
        final String conv = "conv_doctors_pediatrics";
        TestSupport.openMain();
        LCIMConversationActivity chat = openChat(conv, true);
        assertEquals(View.VISIBLE, chat.muteButton.getVisibility());
        chat.muteButton.performClick();
        final MuteSettingActivity setting = TestSupport.launch(TestSupport.nextStarted(chat));
        final ShSwitchView switchView = (ShSwitchView) setting.findViewById(R.id.switchView);
        // The test reads the switch's private listener by reflection and waits until the screen
        // has set it before clicking.
        final java.lang.reflect.Field listener = ShSwitchView.class.getDeclaredField("listener");
        listener.setAccessible(true);
        TestSupport.await(() -> listener.get(switchView) != null);

        switchView.performClick();
        // The toast and the row are awaited together because the write completes asynchronously.
        TestSupport.await(() -> "开启静音".equals(ShadowToast.getTextOfLatestToast()) && muteRowSays(conv, true));
        assertTrue(TestSupport.awaitValue(APIManager.getAPI(MuteAPI.class).isMute(conv, true)));

        switchView.performClick();
        TestSupport.await(() -> "关闭静音".equals(ShadowToast.getTextOfLatestToast()) && muteRowSays(conv, false));
        assertFalse(TestSupport.awaitValue(APIManager.getAPI(MuteAPI.class).isMute(conv, true)));

        // With the cloud out of reach, setting and loading the mute say they failed, with no crash.
        TestSupport.cutOff("ConversationMute");
        final Throwable[] crash = new Throwable[1];
        // Records any uncaught exception on this thread in crash[0], so a crash in the failure
        // handling is asserted instead of ending the run. The handler is reset in finally.
        Thread.currentThread().setUncaughtExceptionHandler((t, e) -> crash[0] = e);
        try {
            switchView.performClick();
            TestSupport.awaitToast("开启静音失败");
            // Relaunching with the same intent makes the screen load the mute state again, which
            // now fails with the class cut off.
            TestSupport.launch(setting.getIntent());
            TestSupport.awaitToast("加载失败");
        } finally {
            Thread.currentThread().setUncaughtExceptionHandler(null);
        }
        assertNull(crash[0]);
    }
}
