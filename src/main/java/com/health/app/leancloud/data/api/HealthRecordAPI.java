/*
 * Declares streaming operations on health records. It can list all records, find or delete one by
 * id, and save a new record from a title, type, file paths, remark and department. It can also
 * list a patient's records by conversation id for the doctor side.
 */
package com.health.app.leancloud.data.api;

import com.health.app.leancloud.data.bean.HealthRecordBean;

import io.reactivex.Observable;

import java.util.ArrayList;

public interface HealthRecordAPI {

    Observable<ArrayList<HealthRecordBean>> getAllHealthRecord();

    Observable<Boolean> deleteHealthRecord(String healthRecordId);

    Observable<HealthRecordBean> save(String title, String type, ArrayList<String> filePath, String descriptionRemark, String department);

    Observable<HealthRecordBean> findHealthRecord(String healthRecordId);

    /**
     * 获取患者在医生端面板的病历
     * @param conversationId
     * @return
     */
    Observable<ArrayList<HealthRecordBean>> doctorGetAllHealthRecordByConversationId(String conversationId);

}
