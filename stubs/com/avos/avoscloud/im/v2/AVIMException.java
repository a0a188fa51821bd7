// Stand-in for the LeanCloud IM SDK (com.avos.avoscloud.im.v2): an error of the in-process IM service.
package com.avos.avoscloud.im.v2;

import com.avos.avoscloud.AVException;

public class AVIMException extends AVException {
    public AVIMException(int code, String message) {
        super(code, message);
    }

    static AVIMException wrap(Exception e) {
        if (e instanceof AVIMException) return (AVIMException) e;
        if (e instanceof AVException) return new AVIMException(((AVException) e).getCode(), e.getMessage());
        return new AVIMException(-1, String.valueOf(e));
    }
}
