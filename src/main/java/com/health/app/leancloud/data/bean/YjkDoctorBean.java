/*
 * Doctor profile with its linked information object and chat groups.
 */
package com.health.app.leancloud.data.bean;

import com.avos.avoscloud.AVObject;

import java.util.ArrayList;

/**
 * 医生信息bean
 */

public class YjkDoctorBean {
    public String name;
    public AVObject _ref_doctorInformation;

    public ArrayList<GroupBean> groups;//关联组的信息

    public YjkDoctorBean() {
    }

    /**
     * Marks a placeholder; only the boolean constructor can set it true.
     */
    private boolean isNull = false;

    public YjkDoctorBean(boolean isNull) {
        this.isNull = isNull;
    }

    public boolean isNull() {
        return this.isNull;
    }
}
