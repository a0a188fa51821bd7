/*
 * Serializable health record with text fields plus thumbnail and full-size picture URL lists.
 * getAllText flattens the text fields into one string.
 */
package com.health.app.leancloud.data.bean;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

public class HealthRecordBean implements Serializable {
    public String username;
    public Date date;
    public String objectId;
    public String title;
    public String type;
    public String department;
    public String describe;
    public ArrayList<String> smallPicUrls;
    public ArrayList<String> picUrls;
    /**
     * Placeholder flag; it stays false unless set directly.
     */
    public boolean isNull = false;

    /**
     * Appends title, type, department and describe in that order with no separator, skipping null
     * or empty parts. For example, title "X-ray", type null and department "Chest" give
     * "X-rayChest"; all empty gives "".
     */
    public String getAllText() {
        StringBuilder stringBuilder = new StringBuilder();
        if (!TextUtils.isEmpty(title)) {
            stringBuilder.append(title);
        }
        if (!TextUtils.isEmpty(type)) {
            stringBuilder.append(type);
        }
        if (!TextUtils.isEmpty(department)) {
            stringBuilder.append(department);
        }
        if (!TextUtils.isEmpty(describe)) {
            stringBuilder.append(describe);
        }
        return stringBuilder.toString();
    }

    /**
     * Leaves out username and isNull.
     */
    @Override
    public String toString() {
        return "HealthRecordBean{" +
                "objectId='" + objectId + '\'' +
                ", date=" + date +
                ", title='" + title + '\'' +
                ", type='" + type + '\'' +
                ", department='" + department + '\'' +
                ", describe='" + describe + '\'' +
                ", smallPicUrls=" + smallPicUrls +
                ", picUrls=" + picUrls +
                '}';
    }
}
