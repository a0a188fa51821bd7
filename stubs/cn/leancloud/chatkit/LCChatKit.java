// Stand-in for LeanCloud ChatKit (cn.leancloud.chatkit), with this project's additions: the entry
// point that keeps the signed-in IM client, the profile provider, and (at init) the message
// handler and the app's CustomMessage type.
package cn.leancloud.chatkit;

import android.content.Context;

import cn.leancloud.chatkit.cache.LCIMConversationItemCache;
import cn.leancloud.chatkit.cache.LCIMProfileCache;
import cn.leancloud.chatkit.handler.LCIMMessageHandler;

import com.avos.avoscloud.im.v2.AVIMClient;
import com.avos.avoscloud.im.v2.AVIMException;
import com.avos.avoscloud.im.v2.AVIMMessageManager;
import com.avos.avoscloud.im.v2.callback.AVIMClientCallback;
import com.health.app.common.db.UnReadMsgUtil;
import com.ralnolio.message_type.CustomMessage;

public final class LCChatKit {
    private static final LCChatKit instance = new LCChatKit();

    private LCChatProfileProvider profileProvider;
    private volatile String currentUserId;

    private LCChatKit() {
    }

    public static LCChatKit getInstance() {
        return instance;
    }

    /** Starts afresh: no signed-in client, no cached unread counts or profiles. */
    public void init(Context context, String appId, String appKey) {
        currentUserId = null;
        AVIMClient.reset();
        AVIMMessageManager.reset();
        AVIMMessageManager.registerAVIMMessageType(CustomMessage.class);
        AVIMMessageManager.registerDefaultMessageHandler(new LCIMMessageHandler());
        LCIMConversationItemCache.getInstance().reset();
        LCIMProfileCache.getInstance().reset();
        UnReadMsgUtil.init(context.getApplicationContext());
    }

    public void setProfileProvider(LCChatProfileProvider profileProvider) {
        this.profileProvider = profileProvider;
    }

    public LCChatProfileProvider getProfileProvider() {
        return profileProvider;
    }

    /** Opens the IM client of this user id; it becomes the signed-in client. */
    public void open(final String userId, final AVIMClientCallback callback) {
        AVIMClient.getInstance(userId).open(new AVIMClientCallback() {
            @Override
            public void done(AVIMClient client, AVIMException e) {
                if (e == null) currentUserId = userId;
                if (callback != null) callback.done(client, e);
            }
        });
    }

    public String getCurrentUserId() {
        return currentUserId;
    }

    /** The signed-in client, or null. */
    public AVIMClient getClient() {
        String id = currentUserId;
        return id == null ? null : AVIMClient.getInstance(id);
    }

    public void close(final AVIMClientCallback callback) {
        AVIMClient client = getClient();
        if (client == null) {
            if (callback != null) callback.done(null, null);
            return;
        }
        client.close(new AVIMClientCallback() {
            @Override
            public void done(AVIMClient client, AVIMException e) {
                if (e == null) currentUserId = null;
                if (callback != null) callback.done(client, e);
            }
        });
    }
}
