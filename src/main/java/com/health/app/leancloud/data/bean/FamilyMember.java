/*
 * Plain holder for a family member's account, name, sex, relation, age and phone, all strings.
 */
package com.health.app.leancloud.data.bean;

public class FamilyMember {

    public String loginAccount;

    /**
     * 家庭成员的name
     */
    public String name;
    public String sex;
    public String relation;
    public String age;
    public String phoneNum;
}
