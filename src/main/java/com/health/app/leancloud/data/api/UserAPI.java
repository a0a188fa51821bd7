package com.health.app.leancloud.data.api;

import android.support.annotation.NonNull;

import com.health.app.leancloud.data.bean.FamilyMember;
import com.health.app.leancloud.data.bean.YjkUserBean;

import io.reactivex.Observable;

import java.util.ArrayList;

public interface UserAPI {

    /**
     * 获取YjkUser对象
     * @param isNeedRefresh
     * @return
     */
    Observable<YjkUserBean> getYjkUser(boolean isNeedRefresh);


    /**
     * 获取当前用户身份
     * @return
     */
    boolean isHoldCardPerson();

    /**
     * 当前用户是否VIP服务期内
     * @return
     */
    boolean isInValidTime();

    /**
     * 当前用户是否VIP
     * @return
     */
    boolean isVip();

    /**
     * 安全退出
     */
    void clearUser();

    /**
     * 上传头像
     * @param filePath
     */
    Observable<YjkUserBean> uploadAvatar(@NonNull String filePath);

    /**
     * 更新名字
     * @param name
     * @return
     */
    Observable<YjkUserBean> updateBaseName(String name);

    /**
     * 更新性别
     * @param gender
     * @return
     */
    Observable<YjkUserBean> updateBaseGender(String gender);

    /**
     * 更新婚否
     * @param marital
     * @return
     */
    Observable<YjkUserBean> updateBaseMarital(String marital);

    /**
     * 更新身份证号
     * @param idCard
     * @return
     */
    Observable<YjkUserBean> updateBaseIdCard(String idCard);

    /**
     * 更新手机号码
     * @param phoneNum
     * @return
     */
    Observable<YjkUserBean> updateBasePhoneNum(String phoneNum);

    /**
     * 获取家庭成员
     * @return
     */
    Observable<ArrayList<FamilyMember>> getFamilyMember();

    /**
     * 根据UserId获取YjkUser对象
     * @param userId
     * @return
     */
    Observable<YjkUserBean> findUserByUserInformationId(String userId);

}
