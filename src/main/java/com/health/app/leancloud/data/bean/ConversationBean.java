/*
 * Plain holder for a conversation's objectId and a field named c, with a readable toString.
 */
package com.health.app.leancloud.data.bean;

public class ConversationBean {
    public String objectId;
    public String c;

    @Override
    public String toString() {
        return "ConversationBean{" +
                "objectId='" + objectId + '\'' +
                ", c='" + c + '\'' +
                '}';
    }
}
