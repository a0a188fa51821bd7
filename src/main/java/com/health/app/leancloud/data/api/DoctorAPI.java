/*
 * Declares lookups that stream the current doctor's bean, taking a boolean flag, and the user bean
 * of the patient tied to a conversation id.
 */
package com.health.app.leancloud.data.api;

import com.health.app.leancloud.data.bean.YjkDoctorBean;
import com.health.app.leancloud.data.bean.YjkUserBean;

import io.reactivex.Observable;

public interface DoctorAPI {

    /**
     * 获取当前医生自己对应的YjkDoctorBean对象
     * @param isNeedRefresh
     * @return
     */
    Observable<YjkDoctorBean> getYjkDoctor(boolean isNeedRefresh);

    /**
     * 获取病人对应的YjkUser
     * @param conversationId
     * @return
     */
    Observable<YjkUserBean> getYjkUser(String conversationId);

}
