// Stand-in for LeanCloud ChatKit (cn.leancloud.chatkit.handler), with this project's addition: for a
// typed message that reaches the signed-in client it counts the unread message (ChatKit's cache and
// the app's UnReadMsgUtil) when another user sent it, then posts LCIMIMTypeMessageEvent on EventBus.
package cn.leancloud.chatkit.handler;

import cn.leancloud.chatkit.LCChatKit;
import cn.leancloud.chatkit.cache.LCIMConversationItemCache;
import cn.leancloud.chatkit.event.LCIMIMTypeMessageEvent;

import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.im.v2.AVIMClient;
import com.avos.avoscloud.im.v2.AVIMConversation;
import com.avos.avoscloud.im.v2.AVIMMessage;
import com.avos.avoscloud.im.v2.AVIMMessageHandler;
import com.avos.avoscloud.im.v2.AVIMTypedMessage;
import com.health.app.common.db.UnReadMsgUtil;

import de.greenrobot.event.EventBus;

public class LCIMMessageHandler extends AVIMMessageHandler {
    @Override
    public void onMessage(AVIMMessage message, AVIMConversation conversation, AVIMClient client) {
        if (!(message instanceof AVIMTypedMessage)) return;
        String me = LCChatKit.getInstance().getCurrentUserId();
        if (me == null && AVUser.getCurrentUser() != null) me = AVUser.getCurrentUser().getUsername();
        if (me == null || !me.equals(client.getClientId())) return;
        if (!me.equals(message.getFrom())) {
            LCIMConversationItemCache.getInstance().increaseUnreadCount(conversation.getConversationId());
            UnReadMsgUtil.onMessageReceived(conversation, message);
        }
        LCIMIMTypeMessageEvent event = new LCIMIMTypeMessageEvent();
        event.message = (AVIMTypedMessage) message;
        event.conversation = conversation;
        EventBus.getDefault().post(event);
    }
}
