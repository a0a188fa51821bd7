// Stand-in for LeanCloud ChatKit (cn.leancloud.chatkit.event): posted on EventBus for each typed
// message that reaches the signed-in client.
package cn.leancloud.chatkit.event;

import com.avos.avoscloud.im.v2.AVIMConversation;
import com.avos.avoscloud.im.v2.AVIMTypedMessage;

public class LCIMIMTypeMessageEvent {
    public AVIMTypedMessage message;
    public AVIMConversation conversation;
}
