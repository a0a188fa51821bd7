// Stand-in for the LeanCloud IM SDK (com.avos.avoscloud.im.v2): receives the messages delivered to an open client.
package com.avos.avoscloud.im.v2;

public abstract class AVIMMessageHandler {
    public abstract void onMessage(AVIMMessage message, AVIMConversation conversation, AVIMClient client);
}
