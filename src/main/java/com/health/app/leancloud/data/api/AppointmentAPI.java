package com.health.app.leancloud.data.api;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.avos.avoscloud.AVObject;

import io.reactivex.Observable;

public interface AppointmentAPI {

    /**
     * 取消预约
     * @param mOrderObj
     * @return
     */
    Observable<AVObject> cancel(AVObject mOrderObj);

    /**
     * 保存预约纪录
     * @param hospitalId
     * @param department
     * @param subDepartment
     * @param doctorName
     * @param cardId
     * @param cardPhone
     * @param cardDesc
     * @param time
     * @return
     */
    Observable<AVObject> saveOrder(@NonNull AVObject hospitalId,
                                   @NonNull AVObject department,
                                   @NonNull String subDepartment,
                                   @Nullable String doctorName,
                                   @Nullable String cardId,
                                   @Nullable String cardPhone,
                                   @NonNull String cardDesc,
                                   @NonNull String time);

}
