/*
 * Serializable description of a chat group. Identity rests on objectId alone, so equals and
 * hashCode agree and hashed collections dedupe groups by id.
 */
package com.health.app.leancloud.data.bean;

import com.health.app.leancloud.data.util.TableConstant;

import java.io.Serializable;
import java.util.List;

/**
 * 组 信息
 */

public class GroupBean implements Serializable {
    public String objectId;
    public String name;
    public String prefectureKey;

    public List<String> doctorPhone;

    public String conversationObjectId;


    /**
     * Resolves prefectureKey to its label through TableConstant; an empty key gives an empty
     * string and an unknown key gives null.
     */
    public String getPrefecture(){
        return TableConstant.Group.getPrefectureValue(prefectureKey);
    }

    @Override
    public String toString() {
        return "GroupBean{" +
                "objectId='" + objectId + '\'' +
                ", name='" + name + '\'' +
                ", prefectureKey='" + prefectureKey + '\'' +
                ", doctorPhone=" + doctorPhone +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        GroupBean groupBean = (GroupBean) o;

        // Groups are equal when their objectIds match, including when both are null; name and
        // doctors are ignored.
        return objectId != null ? objectId.equals(groupBean.objectId) : groupBean.objectId == null;

    }

    @Override
    public int hashCode() {
        // Uses 0 for a null objectId, matching equals for null ids.
        return objectId != null ? objectId.hashCode() : 0;
    }
}
