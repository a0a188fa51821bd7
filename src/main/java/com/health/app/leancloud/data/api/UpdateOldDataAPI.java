/*
 * Declares a doctor-side data migration that takes an IM client and streams string results.
 */
package com.health.app.leancloud.data.api;

import com.avos.avoscloud.im.v2.AVIMClient;

import io.reactivex.Observable;

public interface UpdateOldDataAPI {

    /**
     * 数据迁移，更新对应conversation
     * @param client
     * @return
     */
    Observable<String> doctorUpdateOldData(AVIMClient client);

}
