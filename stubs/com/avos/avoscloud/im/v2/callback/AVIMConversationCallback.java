// Stand-in for the LeanCloud IM SDK (com.avos.avoscloud.im.v2): callback, called on the main thread.
package com.avos.avoscloud.im.v2.callback;

import com.avos.avoscloud.im.v2.AVIMException;

public abstract class AVIMConversationCallback {
    public abstract void done(AVIMException e);
}
