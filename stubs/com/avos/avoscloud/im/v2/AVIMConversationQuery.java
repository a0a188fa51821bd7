// Stand-in for the LeanCloud IM SDK (com.avos.avoscloud.im.v2): a query over the stored conversations.
// Keys are the "_Conversation" fields ("objectId", "name", "m", "c", "lm", ...) or "attr.<key>"
// (other keys are taken as attributes, as the SDK does). On a list field such as "m" an equality
// matches when the list holds the value. Newest last message first; 10 results unless setLimit.
package com.avos.avoscloud.im.v2;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.im.v2.callback.AVIMConversationQueryCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Runs on the IM thread over the stored conversations read in one query of at most 1000 rows, not
 * on a server. It offers only three kinds of condition, and all of them must hold: equality, any
 * value of a list, and every value of a list. The last kind fails on a field that is not a list.
 * Numbers compare by value as doubles. Matches are filled into this client's cached conversations,
 * so objects returned earlier change too.
 */
public class AVIMConversationQuery {
    private static final List<String> FIELDS = Arrays.asList("objectId", "name", "m", "c", "lm", "tr", "unique", "mu", "createdAt", "updatedAt");

    private final AVIMClient client;
    private final List<Object[]> conditions = new ArrayList<>();
    private int limit = 10;

    AVIMConversationQuery(AVIMClient client) {
        this.client = client;
    }

    public AVIMConversationQuery whereEqualTo(String key, Object value) {
        conditions.add(new Object[]{"eq", key, value});
        return this;
    }

    public AVIMConversationQuery whereContainsIn(String key, Collection<?> values) {
        conditions.add(new Object[]{"in", key, new ArrayList<Object>(values)});
        return this;
    }

    public AVIMConversationQuery whereContainsAll(String key, Collection<?> values) {
        conditions.add(new Object[]{"all", key, new ArrayList<Object>(values)});
        return this;
    }

    public AVIMConversationQuery setLimit(int limit) {
        this.limit = limit;
        return this;
    }

    public void findInBackground(final AVIMConversationQueryCallback callback) {
        AVIMClient.background(new AVIMClient.Job() {
            @Override
            void run() throws Exception {
                List<AVObject> found = new ArrayList<>();
                for (AVObject row : AVIMConversation.allRows()) if (matches(row)) found.add(row);
                final List<AVIMConversation> result = new ArrayList<>();
                for (AVObject row : found) {
                    AVIMConversation c = client.cached(row.getObjectId());
                    c.fill(row);
                    result.add(c);
                }
                Collections.sort(result, new Comparator<AVIMConversation>() {
                    @Override
                    public int compare(AVIMConversation a, AVIMConversation b) {
                        return Long.compare(time(b), time(a));
                    }
                });
                final List<AVIMConversation> page = new ArrayList<>(result.subList(0, Math.min(limit, result.size())));
                AVIMClient.onMain(new Runnable() {
                    @Override
                    public void run() {
                        callback.done(page, null);
                    }
                });
            }

            @Override
            void fail(AVIMException e) {
                callback.done(null, e);
            }
        });
    }

    private static long time(AVIMConversation c) {
        Date d = c.lastMessageAt != null ? c.lastMessageAt : c.updatedAt;
        return d == null ? 0 : d.getTime();
    }

    private boolean matches(AVObject row) {
        for (Object[] c : conditions) {
            Object v = value(row, (String) c[1]);
            Object want = c[2];
            if ("eq".equals(c[0])) {
                if (!(v instanceof List ? containsSame((List<?>) v, want) : same(v, want))) return false;
            } else if ("in".equals(c[0])) {
                boolean any = false;
                for (Object w : (List<?>) want) {
                    if (v instanceof List ? containsSame((List<?>) v, w) : same(v, w)) any = true;
                }
                if (!any) return false;
            } else {
                if (!(v instanceof List)) return false;
                for (Object w : (List<?>) want) if (!containsSame((List<?>) v, w)) return false;
            }
        }
        return true;
    }

    private static Object value(AVObject row, String key) {
        if ("objectId".equals(key)) return row.getObjectId();
        if (!key.startsWith("attr.") && !FIELDS.contains(key)) key = "attr." + key;
        Object v = row;
        for (String part : key.split("\\.")) {
            if (v instanceof AVObject) v = ((AVObject) v).get(part);
            else if (v instanceof Map) v = ((Map<?, ?>) v).get(part);
            else return null;
        }
        return v;
    }

    private static boolean containsSame(List<?> list, Object want) {
        for (Object o : list) if (same(o, want)) return true;
        return false;
    }

    /** Equal values; numbers by value. */
    static boolean same(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) return ((Number) a).doubleValue() == ((Number) b).doubleValue();
        return a == null ? b == null : a.equals(b);
    }
}
