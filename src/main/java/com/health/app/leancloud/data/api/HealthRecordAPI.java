package com.health.app.leancloud.data.api;

import com.health.app.leancloud.data.bean.HealthRecordBean;

import io.reactivex.Observable;

import java.util.ArrayList;

public interface HealthRecordAPI {

    Observable<ArrayList<HealthRecordBean>> getAllHealthRecord();

    Observable<Boolean> deleteHealthRecord(String healthRecordId);

    Observable<HealthRecordBean> save(String patientADC, String hospital, ArrayList<String> imageUrls, String type, String remark);

    Observable<HealthRecordBean> findHealthRecord(String healthRecordId);

    /**
     * 获取患者在医生端面板的病历
     * @param patientId
     * @return
     */
    Observable<ArrayList<HealthRecordBean>> doctorGetAllHealthRecordByConversationId(String patientId);

}
