/*
 * Uploads a local file to LeanCloud storage as an AVFile and returns an Observable that runs the
 * blocking save on the io scheduler and delivers the saved file on the main thread.
 */
package com.health.app.leancloud.data.api.impl;

import android.support.annotation.NonNull;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.health.app.leancloud.data.api.FileAPI;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class FileAPIImpl implements FileAPI {

    /**
     * Each subscription creates and saves a new AVFile; on success it emits the file and then
     * completes, while an AVException from save() goes to onError. Any other exception thrown
     * inside subscribe is also turned into onError by Observable.create.
     */
    @Override
    public Observable<AVFile> uploadFile(@NonNull final String fileName, @NonNull final String localFilePath) {
        return Observable.create(new ObservableOnSubscribe<AVFile>() {
            @Override
            public void subscribe(@NonNull ObservableEmitter<AVFile> observableEmitter) throws Exception {
                AVFile mAVFile = AVFile.withAbsoluteLocalPath(fileName, localFilePath);
                try {
                    mAVFile.save();
                    observableEmitter.onNext(mAVFile);
                    observableEmitter.onComplete();
                } catch (AVException e) {
                    e.printStackTrace();
                    observableEmitter.onError(e);
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

}
