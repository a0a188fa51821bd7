/*
 * Pins two rules. Constant.VIP.getVipName maps level codes to display names and returns unknown
 * codes as they are, and UnReadMsgUtil counts the doctor's unread messages under tab, group, type
 * and conversation keys. The second test opens chat clients for the doctor, a member and a
 * colleague, sends one message into each of four conversations, then reads each count through a
 * util built with those keys.
 */
package com.health.app.common;

import com.avos.avoscloud.im.v2.AVIMClient;
import com.avos.avoscloud.im.v2.messages.AVIMTextMessage;
import com.fenvemex.TestSupport;
import com.health.app.common.db.UnReadMsgUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.leancloud.chatkit.LCChatKit;

import static org.junit.Assert.assertEquals;

/** Rules the jobs rest on: member level names, and the keys of the unread counts. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void vipNames() {
        assertEquals("一级会员", Constant.VIP.getVipName("VIP1"));
        assertEquals("五级会员", Constant.VIP.getVipName("VIP5"));
        // A code with no mapped name comes back unchanged.
        assertEquals("VIP9", Constant.VIP.getVipName("VIP9"));
    }

    /**
     * Builds a counter for the doctor's account. The four keys together select which count it
     * reads and clears.
     */
    private static UnReadMsgUtil count(String tab, String group, String type, String conversation) {
        return new UnReadMsgUtil.Builder(TestSupport.DOCTOR).tabId(tab).groupId(group).typeId(type).conversationId(conversation).build();
    }

    private static void send(AVIMClient from, String conversationId) {
        AVIMTextMessage m = new AVIMTextMessage();
        m.setText("你好");
        // With a null callback the send is not awaited, so the test later waits on the counts
        // instead.
        from.getConversation(conversationId).sendMessage(m, null);
    }

    /** The keys that GroupAdapter, the private inquiry list, Tab2Fragment and Tab3Fragment read and clear. */
    @Test
    public void unreadCountsRiseUnderTheScreensKeysAndClear() {
        TestSupport.seedAndLogIn(TestSupport.DOCTOR);
        LCChatKit.getInstance().open(TestSupport.DOCTOR, null);
        AVIMClient member = AVIMClient.getInstance(TestSupport.MEMBER1);
        AVIMClient colleague = AVIMClient.getInstance("13800000009");
        member.open(null);
        colleague.open(null);
        // These joins make each sender a member of the conversation it writes to, and make the
        // doctor a member of the channel.
        AVIMClient.getInstance(TestSupport.DOCTOR).getConversation("conv_channel_pediatrics").join(null);
        colleague.getConversation("conv_doctors_pediatrics").join(null);
        colleague.getConversation("conv_channel_pediatrics").join(null);
        send(member, "conv_consult_member1");
        send(member, "conv_private_member1");
        send(colleague, "conv_doctors_pediatrics");
        send(colleague, "conv_channel_pediatrics");

        final UnReadMsgUtil consult = count("1", "chatgroup1", "1", "conv_consult_member1");
        final UnReadMsgUtil inquiry = count("1", "chatgroup1", "3", "conv_private_member1");
        final UnReadMsgUtil doctors = count("2", "tab2", "tab2", "conv_doctors_pediatrics");
        final UnReadMsgUtil channel = count("3", "tab3", "tab3", "conv_channel_pediatrics");
        // The channel message is sent last, so the test waits on its count before reading all
        // four.
        TestSupport.await(() -> channel.getNumber() == 1);
        assertEquals("1 1 1 1", consult.getNumber() + " " + inquiry.getNumber() + " " + doctors.getNumber() + " " + channel.getNumber());

        // Clearing one key leaves the others. The inquiry count shares tab and group with consult
        // and differs only in type and conversation, yet it stays at 1.
        consult.clear();
        assertEquals(0, consult.getNumber());
        assertEquals(1, inquiry.getNumber());
    }
}
