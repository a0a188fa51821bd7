/*
 * Serializable record of one consultation message; every field starts as an empty string, so unset
 * values are never null.
 */
package com.health.app.leancloud.data.bean;

import java.io.Serializable;

public class ConsultationBean implements Serializable{
    public String groupId = "";
    public String name = "";
    public String time = "";
    public String conversationId = "";
    public String text = "";
    public String from = "";
    public String userPicUrl = "";
}
