/*
 * Models the type code, subType code and chat group id kept as a conversation's attributes. The
 * two static factories each pair a type with its matching subType, so a type and a subType are
 * never set apart. A bare constructor leaves both codes at 0 and the group id null, which reads
 * the same as the system private-chat pair.
 */
package com.health.app.leancloud.data.bean;

/**
 * _Conversation表中对应的attr
 * 字段
 */

public class ConversationAttrBean {
    /**
     * A subtype value is only meaningful next to its own type, so read subType together with type.
     */
    public static final int TYPE_SYSTEM = 0;
    public static final int TYPE_SOMEONE_AND_SOMEONE = 1;

    public static final int SYSTEM_SUB_TYPE_PRIVATE = 0;//医生与医生间的私聊
    public static final int SOMEONE_AND_SOMEONE_SUB_TYPE_1_AND_1 = 3;

    private int type;

    private int subType;

    /**
     * 对应的ChatGroup的ID
     */
    private String chatGroupId;

    public int getType(){
        return type;
    }

    public void setType(int type){
        this.type = type;
    }

    public int getSubType(){
        return subType;
    }

    public void setSubType(int subType){
        this.subType = subType;
    }

    public String getChatGroupId(){
        return chatGroupId;
    }

    public void setChatGroupId(String chatGroupId){
        this.chatGroupId = chatGroupId;
    }

    /**
     * Builds the attributes for a user-started ask: type 1 paired with subType 3.
     */
    public static ConversationAttrBean newUserCreateGroupAskInstance(String chatGroupId){
        ConversationAttrBean bean = new ConversationAttrBean();
        bean.chatGroupId = chatGroupId;
        bean.type = ConversationAttrBean.TYPE_SOMEONE_AND_SOMEONE;
        bean.subType = ConversationAttrBean.SOMEONE_AND_SOMEONE_SUB_TYPE_1_AND_1;
        return bean;
    }

    /**
     * Builds the attributes for a doctor's private chat: type 0 paired with subType 0.
     */
    public static ConversationAttrBean newDoctorCreatePrivateChatInstance(String chatGroupId){
        ConversationAttrBean bean = new ConversationAttrBean();
        bean.chatGroupId = chatGroupId;
        bean.type = ConversationAttrBean.TYPE_SYSTEM;
        bean.subType = ConversationAttrBean.SYSTEM_SUB_TYPE_PRIVATE;
        return bean;
    }
}
