// Stand-in for the LeanCloud IM SDK (com.avos.avoscloud.im.v2): a message whose content is JSON with
// "_lctype" (the type number: -1 text, -2 image, -3 audio, own numbers for custom types) and the
// fields marked with @AVIMMessageField.
package com.avos.avoscloud.im.v2;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class AVIMTypedMessage extends AVIMMessage {
    private int messageType;
    // content fields of a type that has no class of its own
    private JSONObject extra = new JSONObject();

    public AVIMTypedMessage() {
        AVIMMessageType t = getClass().getAnnotation(AVIMMessageType.class);
        if (t != null) messageType = t.type();
    }

    public int getMessageType() {
        return messageType;
    }

    @Override
    public String getContent() {
        JSONObject json = new JSONObject();
        json.putAll(extra);
        try {
            for (Class<?> c = getClass(); c != AVIMMessage.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    AVIMMessageField mf = f.getAnnotation(AVIMMessageField.class);
                    if (mf == null || Modifier.isStatic(f.getModifiers())) continue;
                    f.setAccessible(true);
                    Object v = f.get(this);
                    if (v != null) json.put(mf.name(), v);
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        json.put("_lctype", messageType);
        return json.toJSONString();
    }

    @Override
    public void setContent(String content) {
        JSONObject json = content == null ? new JSONObject() : JSON.parseObject(content);
        extra = new JSONObject();
        try {
            for (String key : json.keySet()) {
                Field f = findField(key);
                if (f == null) {
                    if (!"_lctype".equals(key)) extra.put(key, json.get(key));
                } else {
                    f.set(this, json.getObject(key, f.getGenericType()));
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        if (json.get("_lctype") instanceof Number) messageType = json.getIntValue("_lctype");
    }

    private Field findField(String name) {
        for (Class<?> c = getClass(); c != AVIMMessage.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                AVIMMessageField mf = f.getAnnotation(AVIMMessageField.class);
                if (mf != null && mf.name().equals(name) && !Modifier.isStatic(f.getModifiers())) {
                    f.setAccessible(true);
                    return f;
                }
            }
        }
        return null;
    }
}
