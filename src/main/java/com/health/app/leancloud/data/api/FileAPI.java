/*
 * Declares an upload that takes a file name and a local file path, both non-null, and streams the
 * resulting AVFile.
 */
package com.health.app.leancloud.data.api;

import android.support.annotation.NonNull;

import com.avos.avoscloud.AVFile;

import io.reactivex.Observable;

public interface FileAPI {

    /**
     * 上传文件
     * @param fileName
     * @param filePath
     * @return
     */
    Observable<AVFile> uploadFile(@NonNull String fileName, @NonNull String filePath);

}
