// Stand-in for the LeanCloud IM SDK (com.avos.avoscloud.im.v2): the message handlers and the typed
// message classes by type number, used to rebuild a received message from its stored content.
package com.avos.avoscloud.im.v2;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.avos.avoscloud.im.v2.messages.AVIMTextMessage;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class AVIMMessageManager {
    private static final Map<Integer, Class<? extends AVIMTypedMessage>> types = new HashMap<>();
    private static final CopyOnWriteArrayList<AVIMMessageHandler> handlers = new CopyOnWriteArrayList<>();

    static {
        reset();
    }

    /** Forgets handlers and custom types (the app registers them again when it initializes). */
    public static synchronized void reset() {
        handlers.clear();
        types.clear();
        registerAVIMMessageType(AVIMTextMessage.class);
    }

    public static synchronized void registerAVIMMessageType(Class<? extends AVIMTypedMessage> messageClass) {
        AVIMMessageType t = messageClass.getAnnotation(AVIMMessageType.class);
        if (t == null) throw new IllegalArgumentException("no @AVIMMessageType on " + messageClass);
        types.put(t.type(), messageClass);
    }

    public static void registerDefaultMessageHandler(AVIMMessageHandler handler) {
        handlers.clear();
        handlers.add(handler);
    }

    static void dispatch(AVIMMessage message, AVIMConversation conversation, AVIMClient client) {
        for (AVIMMessageHandler h : handlers) h.onMessage(message, conversation, client);
    }

    /** Rebuilds a message from its stored content: a typed message of its registered class, else a plain one. */
    static AVIMMessage parse(String content) {
        JSONObject json = null;
        try {
            Object o = content == null ? null : JSON.parse(content);
            if (o instanceof JSONObject && ((JSONObject) o).get("_lctype") instanceof Number) json = (JSONObject) o;
        } catch (RuntimeException notJson) {
            // plain text content
        }
        if (json == null) {
            AVIMMessage m = new AVIMMessage();
            m.setContent(content);
            return m;
        }
        Class<? extends AVIMTypedMessage> c;
        synchronized (AVIMMessageManager.class) {
            c = types.get(json.getIntValue("_lctype"));
        }
        AVIMTypedMessage m;
        try {
            m = c == null ? new AVIMTypedMessage() : c.newInstance();
        } catch (Exception e) {
            m = new AVIMTypedMessage();
        }
        m.setContent(content);
        return m;
    }
}
