/*
 * Declares a lookup that streams the user objects belonging to a consultation group, found by its
 * group id.
 */
package com.health.app.leancloud.data.api;

import com.avos.avoscloud.AVObject;

import io.reactivex.Observable;

import java.util.List;

public interface ConsultationAPI {

    /**
     * 获取会诊群组所有用户
     * @param groupId
     * @return
     */
    Observable<List<AVObject>> getAllConsultation(String groupId);

}
