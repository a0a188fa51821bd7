/*
 * Central list of LeanCloud table names and their column keys, with one nested class per table so
 * queries and saves spell each column the same way. Only Group holds logic: a fixed map from
 * prefecture keys to labels, filled once in a static block and read through getPrefectureValue.
 * Several tables reuse the same column string, such as userObject, name or newDocument, so the
 * nested class, not the string, tells which table a key belongs to.
 */
package com.health.app.leancloud.data.util;

import android.text.TextUtils;

import java.util.HashMap;

/**
 * 数据库表操作
 */

public final class TableConstant {


    /**
     * Column keys for the ChatGroup table, plus the prefecture label lookup that GroupBean uses.
     */
    public final static class Group {
        public static final String TABLE_NAME = "ChatGroup";
        public static final String _C_NAME = "name";
        public static final String _C_OBJECT_ID = "objectId";
        public static final String _C_DOCTORS_ARRAY = "doctorsArray";

        public static final String _C_CONVERSATION = "conversation";

        public static final String _C_PREFECTURE = "prefecture";
        public static final String _C_HAS_USERS = "hasUsers";

        /**
         * Keys are stored lower-case and filled once by the static block below, so every lookup
         * must normalise case first.
         */
        private static final HashMap<String, String> prefecture;

        static {
            prefecture = new HashMap<>();
            prefecture.put("prefecture_1", "儿童会员专区");
            prefecture.put("prefecture_2", "中医专区");
            prefecture.put("prefecture_3", "成年会员专区");
        }

        public static String getPrefectureValue(String key) {
            // A null or empty key gives an empty string; any other key is trimmed and lower-cased
            // before lookup, so " Prefecture_2 " finds prefecture_2. A key missing from the map
            // gives null rather than an empty string, so callers meet both results.
            return TextUtils.isEmpty(key) ? "" : prefecture.get(key.trim().toLowerCase());
        }
    }

    /**
     * @see Group#_C_CONVERSATION 对应的指针数据内容
     *
     */
    public final static class Conversation {
        /**
         * The table name starts with an underscore, unlike the other tables here; attr is the
         * column read for conversation attributes.
         */
        public static final String TABLE_NAME = "_Conversation";
        public static final String _C_ATTR = "attr";
    }

    /**
     * 医生信息表
     */
    public final static class DoctorInformation {
        /**
         * Column keys for DoctorInformation; name shares its string with the name keys of
         * ChatGroup and UserInformation.
         */
        public static final String TABLE_NAME = "DoctorInformation";
        public static final String _C_USER_OBJECT = "userObject";
        public static final String _C_NAME = "name";
        public static final String _C_IN_CHAT_GROUPS = "inChatGroups";
    }

    /**
     * 与  conversation 相关联 的表
     */
    public final static class ConversationMute {
        /**
         * Column keys for the per-user mute setting of a conversation, looked up by conversationId
         * and userId.
         */
        public static final String TABLE_NAME = "ConversationMute";
        //_Conversation的 对象（指针）
        public static final String _C_CONVERSATION_ID = "conversationId";

        //对用户
        public static final String _C_USER_ID = "userId";

        //是否静音
        public static final String _C_MUTE = "mute";
    }

    /**
     * 用户信息表
     */
    public final static class UserInformation {
        /**
         * Column keys for UserInformation; objectId, name, userObject and newDocument repeat
         * strings used by other tables, so take the key from this class when querying this table.
         */
        public static final String TABLE_NAME = "UserInformation";
        public static final String _C_NAME = "name";
        public static final String _C_PATIENT_PHONE_NUMBER = "patientPhoneNumber";
        public static final String _C_SEX = "sex";
        public static final String _C_HEAD_IMAGE = "headImage";

        public static final String _C_IN_CHAT_GROUP = "inChatGroup";

        public static final String _C_USER_OBJECT = "userObject";
        public static final String _C_TYPE = "type";
        public static final String _C_OBJECT_ID = "objectId";

        public static final String _C_MEMBER_CARD_NUMBER = "memberCardNumber";
        public static final String _C_ISSUE_DATE = "issueDate";
        public static final String _C_DUE_DATE = "dueDate";
        public static final String _C_CONSULT_CONVERSATION_ID = "consultConversationId";
        public static final String _C_IS_MARRIED = "isMarried";
        public static final String _C_NEW_DOCUMENT = "newDocument";
    }

    /**
     * 关联账户的会员信息表
     */
    public final static class Members {
        /**
         * Column keys for Members; patientPhoneNumber, userObject and newDocument share their
         * strings with UserInformation.
         */
        public static final String TABLE_NAME = "Members";
        public static final String _C_LOGIN_ACCOUNT = "loginAccount";//关联账户
        public static final String _C_PATIENT_NAME = "patientName";
        public static final String _C_PATIENT_PHONE_NUMBER = "patientPhoneNumber";
        public static final String _C_PATIENT_RELATIONSHIP = "patientRelationship";
        public static final String _C_PATIENT_ID_NUMBER = "patientIDNumber";
        public static final String _C_NEW_DOCUMENT = "newDocument";

        public static final String _C_USER_OBJECT = "userObject";//多对多关系
        public static final String _C_USER_INFO_OBJECT = "userInfoObject";//多对多关系(表)
    }

    /**
     * Column keys for Document; objectId and createdAt are fields the platform sets on every
     * object.
     */
    public final static class Document {
        public static final String TABLE_NAME = "Document";
        public static final String _C_TYPE = "type";
        public static final String _C_TITLE = "title";
        public static final String _C_PATIENT = "patient";//信息来源方 关联对象
        public static final String _C_DESCRIPTION_REMARK = "descriptionRemark";
        public static final String _C_OBJECT_ID = "objectId";
        public static final String _C_CREATED_AT = "createdAt";
        public static final String _C_FILES = "files";//关联对象
        public static final String _C_DEPARTMENT = "department";
        public static final String _C_OWNER = "owner";//数组 关联UserInformation对象
    }

    /**
     * Column keys for News; newsId and id are two distinct columns, as are coverImage and
     * slideImage.
     */
    public final static class News {
        public static final String TABLE_NAME = "News";
        public static final String _C_NEWS_ID = "newsId";
        public static final String _C_TITLE = "title";
        public static final String _C_DESC = "desc";
        public static final String _C_CONTENT = "content";
        public static final String _C_COVER_IMAGE = "coverImage";
        public static final String _C_DOCTOR_ID = "doctorId";
        public static final String _C_URL = "url";
        public static final String _C_SLIDE = "slideImage";
        public static final String _C_RECOMMEND_NEWS = "recommendNews";
        public static final String _C_STICKY_ORDER = "stickyOrder";
        public static final String _C_CREATED_AT = "createdAt";
        public static final String _C_ID = "id";
    }

    /**
     * Column keys for Order; the count constants at the end name columns of other tables, as their
     * comments state.
     */
    public static final class Order {
        public static final String TABLE_NAME = "Order";
        public static final String _C_OWNER = "owner";//关联用户表
        public static final String _C_ISSUE_DATE = "issueDate";//下单时间 date 类型
        public static final String _C_PATIENT = "patient";//关联会员表
        public static final String _C_ORDER_ID = "orderId";//订单编号
        public static final String _C_HOSPITAL = "hospital";//预约的三甲医院
        public static final String _C_DEPARTMENT = "department";//预约的科室
        public static final String _C_SUB_DEPARTMENT = "subDepartment";//预约的亚科室
        public static final String _C_EXPECTED_TIME = "expectedTime";//预约的时间
        public static final String _C_SEE_DOCTOR_PHONE = "seeDoctorPhone";//就诊人的电话号码
        public static final String _C_ILLNESS_INFO = "illnessInfo";//病情信息
        public static final String _C_EXPECTED_DOCTOR = "expectedDoctor";//主任名称
        public static final String _C_STATUS = "status";//订单状态
        public static final String _C_PHONE_NUMBER = "phoneNumber";
        public static final String _C_CONFIRMED_TIME = "confirmedTime";//确认预约专家与时间，时间与字符串
        public static final String _C_CONFIRMED_DOCTOR = "confirmedDoctor";
        public static final String _C_RELATIONSHIP = "relationship";
        public static final String _C_PATIENT_NAME = "patientName";
        public static final String _C_PATIENT_CARD_NUMBER = "patientCardNumber";
        public static final String _C_PATIENT_CARD_PHONE = "patientCardPhone";
        public static final String _C_ID_NUMBER = "idNumber";//就诊人身份证号
        public static final String _C_ORDER_SUCCESS_TIME = "orderSuccessTime";//预约成功时间，date类型

        /**
         * The monthly count is spelled differently in the two tables, hasOrderCount against
         * hasOrderedCount, so one table's key used on the other reads a different column.
         */
        public static final String HAS_ORDER_COUNT_USER_INFORMATION = "hasOrderCount";//上个月已完成预约次数(UserInformation表) int类型
        public static final String HAS_ORDER_COUNT_MEMBERS = "hasOrderedCount";//上个月已完成预约次数(Members表) int类型
        public static final String HISTORY_ORDER_COUNT = "historyOrderCount";//累计预约次数 int类型
        public static final String LEFT_ORDER_COUNT = "leftOrderCount";//剩余预约次数
    }
}
