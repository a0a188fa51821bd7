/*
 * Declares a stream of the newest news items, taking an int limit.
 */
package com.health.app.leancloud.data.api;

import com.health.app.leancloud.data.bean.NewsBean;

import io.reactivex.Observable;

import java.util.ArrayList;

public interface InformationAPI {

    Observable<ArrayList<NewsBean>> getNewInformation(int limit);

}
