// Stand-in for LeanCloud ChatKit (cn.leancloud.chatkit.utils): the name shown for a conversation.
package cn.leancloud.chatkit.utils;

import android.text.TextUtils;

import cn.leancloud.chatkit.LCChatKit;
import cn.leancloud.chatkit.LCChatKitUser;
import cn.leancloud.chatkit.cache.LCIMProfileCache;

import com.avos.avoscloud.AVCallback;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.im.v2.AVIMConversation;

import java.util.List;

public class LCIMConversationUtils {
    /**
     * A conversation of two members is named after the other member (from the profile provider);
     * any other after its own name, or its members' ids when it has none.
     */
    public static void getConversationName(AVIMConversation conversation, final AVCallback<String> callback) {
        if (conversation == null) {
            callback.internalDone(null, new AVException(AVException.OBJECT_NOT_FOUND, "no conversation"));
            return;
        }
        List<String> members = conversation.getMembers();
        final String name = TextUtils.isEmpty(conversation.getName()) ? TextUtils.join(",", members) : conversation.getName();
        String me = LCChatKit.getInstance().getCurrentUserId();
        if (members.size() != 2 || conversation.isTransient()) {
            callback.internalDone(name, null);
            return;
        }
        String other = members.get(0).equals(me) ? members.get(1) : members.get(0);
        LCIMProfileCache.getInstance().getCachedUser(other, new LCIMProfileCache.ProfileCallback() {
            @Override
            public void done(LCChatKitUser user) {
                callback.internalDone(user != null && !TextUtils.isEmpty(user.getName()) ? user.getName() : name, null);
            }
        });
    }
}
