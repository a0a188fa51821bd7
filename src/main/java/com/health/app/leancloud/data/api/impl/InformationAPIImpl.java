/*
 * Fetches News rows from LeanCloud on an IO thread and delivers them on the Android main thread as
 * a list of NewsBean. The server orders and optionally limits the rows. The client then keeps only
 * rows whose stickyOrder reads 0, and the list is emitted once through onNext.
 */
package com.health.app.leancloud.data.api.impl;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.health.app.leancloud.data.api.InformationAPI;
import com.health.app.leancloud.data.bean.NewsBean;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class InformationAPIImpl implements InformationAPI {
    @Override
    public Observable<ArrayList<NewsBean>> getNewInformation(final int count) {
        return Observable.create(new ObservableOnSubscribe<ArrayList<NewsBean>>() {
            @Override
            public void subscribe(ObservableEmitter<ArrayList<NewsBean>> observableEmitter) throws Exception {
                ArrayList<NewsBean> _temp = new ArrayList<>();
                AVQuery<AVObject> query = new AVQuery<>("News");
                query.addAscendingOrder("stickyOrder");
                query.orderByDescending("createdAt");
                // A count of -1 means no limit. Any other limit is applied before the stickyOrder
                // filter below, so with count 10 and three sticky rows among the first ten, only
                // seven beans are emitted.
                if(-1!=count){
                    query.limit(count);
                }
                // find() runs the query synchronously, which is why this block is subscribed on
                // Schedulers.io().
                List<AVObject> lsNews = query.find();
                for (AVObject avObject :
                        lsNews) {
                    NewsBean bean = new NewsBean();
                    if(avObject.getInt("stickyOrder")==0) {
                        bean.title = avObject.getString("title");
                        bean.desc = avObject.getString("desc");
                        bean.createdAt = avObject.getCreatedAt();
                        bean.url = avObject.getString("url");
                        // A row without a coverImage file gets "".
                        bean.coverImage = avObject.getAVFile("coverImage") == null ? "" : avObject.getAVFile("coverImage").getUrl();
                        _temp.add(bean);
                    }
                }
                observableEmitter.onNext(_temp);
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }
}
