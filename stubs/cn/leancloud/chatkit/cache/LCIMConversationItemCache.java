// Stand-in for LeanCloud ChatKit (cn.leancloud.chatkit.cache): unread message counts per conversation
// of the signed-in client, kept in memory.
package cn.leancloud.chatkit.cache;

import java.util.HashMap;
import java.util.Map;

public class LCIMConversationItemCache {
    private static final LCIMConversationItemCache instance = new LCIMConversationItemCache();
    private final Map<String, Integer> unread = new HashMap<>();

    public static LCIMConversationItemCache getInstance() {
        return instance;
    }

    public synchronized void reset() {
        unread.clear();
    }

    public synchronized void increaseUnreadCount(String conversationId) {
        unread.put(conversationId, getUnreadCount(conversationId) + 1);
    }

    public synchronized int getUnreadCount(String conversationId) {
        Integer n = unread.get(conversationId);
        return n == null ? 0 : n;
    }

    public synchronized void clearUnread(String conversationId) {
        unread.remove(conversationId);
    }
}
