/*
 * Member profile combining account information, the linked main-card member and an assigned group.
 * Both validity checks compare calendar days only: now and endValidity are each cut to midnight in
 * the default time zone before comparing, so the time of day never matters. getAge derives an age
 * from the birth year inside the ID card number.
 */
package com.health.app.leancloud.data.bean;

import android.text.TextUtils;

import com.avos.avoscloud.AVObject;
import com.google.gson.Gson;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.joda.time.DateTime;

/**
 * 用户信息bean
 */

public class YjkUserBean {
    //UserInformation表信息
    public String name;
    public String idCardNum;
    public String sex;
    public String phoneNum;
    public String memberCardNum;
    public String avatarPic;
    public String level;
    public AVObject _ref_userInformation;
    public AVObject _ref__AVUser;

    public Date startValidity;//开始有效期
    public Date endValidity;//结束有效期

    //关联会员信息
    public String loginAccount;
    public String mainCardPhoneNum;
    public String relation;//关系
    public AVObject _ref_members;
    public AVObject _ref__mainUser_userInformation;

    public String married;//已婚 未婚
    public String consultConversationId;

    public GroupBean group;

    public YjkUserBean() {
    }

    /**
     * Marks a placeholder; only the boolean constructor can set it true.
     */
    private boolean isNull = false;

    public YjkUserBean(boolean isNull) {
        this.isNull = isNull;
    }

    public boolean isNull() {
        return this.isNull;
    }

    /**
     * True only while today is strictly before the end day, so the end day itself gives false.
     * With the end on the 10th, the 9th gives true and the 10th gives false. A null endValidity
     * gives false.
     */
    public boolean isInValidTime(){
        boolean result = false;
        if(endValidity != null) {
            DateTime _now = DateTime.now();
            DateTime now = new DateTime(_now.getYear(), _now.getMonthOfYear(), _now.getDayOfMonth(), 0, 0);

            DateTime _end = new DateTime(endValidity.getTime());
            DateTime end = new DateTime(_end.getYear(), _end.getMonthOfYear(), _end.getDayOfMonth(), 0, 0);
            result = now.isBefore(end);
        }
        return result;
    }

    /**
     * True when today plus seven days falls after the end day, which also covers accounts already
     * past their end. With the end on the 10th, the 3rd becomes the 10th, not after it, so false;
     * the 4th becomes the 11th, so true. A null endValidity gives false.
     */
    public boolean isInValidSevenDayTime(){
        //用户服务到期提醒
        boolean result = false;
        if(endValidity != null){
            DateTime _now = DateTime.now();
            DateTime now = new DateTime(_now.getYear(), _now.getMonthOfYear(), _now.getDayOfMonth(), 0, 0)
                    .plusDays(7);
            DateTime _end = new DateTime(endValidity.getTime());
            DateTime end = new DateTime(_end.getYear(), _end.getMonthOfYear(), _end.getDayOfMonth(), 0, 0);
            result = now.isAfter(end);
        }
        return result;
    }

    /**
     * Takes the birth year from characters 6 to 7 of a 15-digit number, prefixed with 19, or from
     * characters 6 to 9 of an 18-digit number. Other lengths and null or empty numbers give 0. The
     * age is the current year minus that year, ignoring month and day, and a non-numeric year
     * segment makes parseInt throw.
     */
    public int getAge() {
        int age = 0;
        if (!TextUtils.isEmpty(idCardNum)) {
            int year = 0;
            if (idCardNum.length() == 15) {
                year = Integer.parseInt("19" + idCardNum.substring(6, 8));
            } else if (idCardNum.length() == 18) {
                year = Integer.parseInt(idCardNum.substring(6, 10));
            }
            if (year == 0) {
                return age;
            }
            GregorianCalendar g = new GregorianCalendar();
            int nowYear = g.get(Calendar.YEAR);
            age = nowYear - year;
        }
        return age;
    }

    @Override
    public String toString() {
        // Serializes the bean's fields to JSON with Gson, so the nested AVObject references are
        // included as well.
        Gson gson = new Gson();
        return gson.toJson(this);
    }
}
