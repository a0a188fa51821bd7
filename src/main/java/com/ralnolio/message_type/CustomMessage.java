package com.ralnolio.message_type;

import com.avos.avoscloud.im.v2.AVIMMessageField;
import com.avos.avoscloud.im.v2.AVIMMessageType;
import com.avos.avoscloud.im.v2.AVIMTypedMessage;

import java.util.Map;

/**
 * The members' app tells the doctor of a new health record (attrs "documentObjectId") or an updated
 * health information table (attrs "memberObjectId") with this message type. ChatKit registers it, so
 * such messages arrive as CustomMessage and are shown with com.ralnolio.viewholder's holders.
 */
@AVIMMessageType(type = CustomMessage.TYPE)
public class CustomMessage extends AVIMTypedMessage {
    public static final int TYPE = 1;

    @AVIMMessageField(name = "_lctext")
    String text;
    @AVIMMessageField(name = "_lcattrs")
    Map<String, Object> attrs;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Map<String, Object> getAttrs() {
        return attrs;
    }

    public void setAttrs(Map<String, Object> attrs) {
        this.attrs = attrs;
    }
}
