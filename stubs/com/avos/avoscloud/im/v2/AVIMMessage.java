// Stand-in for the LeanCloud IM SDK (com.avos.avoscloud.im.v2): a message with a plain string content.
package com.avos.avoscloud.im.v2;

public class AVIMMessage {
    protected String content;
    String conversationId;
    String from;
    String messageId;
    long timestamp;

    public AVIMMessage() {
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getConversationId() {
        return conversationId;
    }

    public String getFrom() {
        return from;
    }

    public String getMessageId() {
        return messageId;
    }

}
