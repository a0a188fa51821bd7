// Stand-in for the LeanCloud IM SDK (com.avos.avoscloud.im.v2): a conversation as one client sees it.
// Its data is the "_Conversation" object of the LeanCloud stand-in's store: name, "m" (member client
// ids), "c" (creator), "attr" (custom attributes), "tr" (transient), "lm" (time of the last message)
// and the last message itself ("msg" content, "msg_from", "msg_mid", "msg_timestamp"). Messages are
// "_Message" objects: "convId", "from", "data" (the content) and "timestamp" (ms).
package com.avos.avoscloud.im.v2;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.im.v2.callback.AVIMConversationCallback;
import com.avos.avoscloud.im.v2.callback.AVIMMessagesQueryCallback;
import com.avos.avoscloud.im.v2.callback.AVIMSingleMessageQueryCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps one client's view of a conversation and works it against the local object store: each read
 * or write runs as an AVIMClient job off the main thread, and its callback is posted to the main
 * thread. Writes go through Change, which reloads the conversation row by id, applies the change,
 * saves the row, refreshes this object's fields with fill, and then calls back and runs done. fill
 * copies the row into the fields and turns whole attribute numbers back into Integer. When the row
 * holds no last message, fill takes the newest stored message instead. Message lists are read as
 * at most 1000 rows of the conversation and sorted by timestamp, so queryMessages returns the last
 * limit of those, oldest first.
 */
public class AVIMConversation {
    private static long lastTimestamp;

    final AVIMClient client;
    final String conversationId;
    String name;
    String creator;
    boolean isTransient;
    List<String> members = new ArrayList<>();
    Map<String, Object> attributes = new HashMap<>();
    Date updatedAt;
    Date lastMessageAt;
    AVIMMessage lastMessage;

    AVIMConversation(AVIMClient client, String conversationId) {
        this.client = client;
        this.conversationId = conversationId;
    }

    public String getConversationId() {
        return conversationId;
    }

    public String getName() {
        return name;
    }

    public boolean isTransient() {
        return isTransient;
    }

    public synchronized List<String> getMembers() {
        return new ArrayList<>(members);
    }

    public synchronized Object getAttribute(String key) {
        return attributes.get(key);
    }

    public AVIMMessage getLastMessage() {
        return lastMessage;
    }

    public Date getLastMessageAt() {
        return lastMessageAt;
    }

    /** Reads the stored conversation again, then gives its last message. */
    public void getLastMessage(final AVIMSingleMessageQueryCallback callback) {
        AVIMClient.background(new AVIMClient.Job() {
            @Override
            void run() throws Exception {
                AVObject row = findRow(conversationId);
                if (row != null) fill(row);
                AVIMClient.onMain(new Runnable() {
                    @Override
                    public void run() {
                        callback.done(lastMessage, null);
                    }
                });
            }

            @Override
            void fail(AVIMException e) {
                callback.done(null, e);
            }
        });
    }

    /** Adds this client to the members. */
    public void join(final AVIMConversationCallback callback) {
        AVIMClient.background(new Change(callback) {
            @Override
            void change(AVObject row) {
                List<String> m = memberIds(row);
                if (!m.contains(client.getClientId())) m.add(client.getClientId());
                row.put("m", m);
            }
        });
    }

    /** Saves the name and attributes set on this object. */
    public void updateInfoInBackground(final AVIMConversationCallback callback) {
        AVIMClient.background(new Change(callback) {
            @Override
            void change(AVObject row) {
                synchronized (AVIMConversation.this) {
                    row.put("name", name);
                    row.put("attr", new HashMap<>(attributes));
                }
            }
        });
    }

    /**
     * Stores the message as sent by this client, makes it the last message, and hands a copy to the
     * message handlers of every other open client that is a member.
     */
    public void sendMessage(final AVIMMessage message, final AVIMConversationCallback callback) {
        // Delivery stays inside this process: done gives a parsed copy of the message to the
        // handlers of each other open client that is a member, on the main thread, whereas the
        // LeanCloud IM SDK sends messages through its server.
        AVIMClient.background(new Change(callback) {
            String data;

            @Override
            void change(AVObject row) throws Exception {
                if (!memberIds(row).contains(client.getClientId())) {
                    throw new AVIMException(4401, "client " + client.getClientId() + " is not a member of " + conversationId);
                }
                long now;
                synchronized (AVIMConversation.class) {
                    now = lastTimestamp = Math.max(System.currentTimeMillis(), lastTimestamp + 1);
                }
                message.conversationId = conversationId;
                message.from = client.getClientId();
                message.timestamp = now;
                data = message.getContent();
                AVObject stored = new AVObject("_Message");
                stored.put("convId", conversationId);
                stored.put("from", message.from);
                stored.put("data", data);
                stored.put("timestamp", now);
                stored.save();
                message.messageId = stored.getObjectId();
                row.put("lm", new Date(now));
                row.put("msg", data);
                row.put("msg_from", message.from);
                row.put("msg_mid", message.messageId);
                row.put("msg_timestamp", now);
            }

            @Override
            void done(AVObject row) {
                List<String> m = memberIds(row);
                for (AVIMClient receiver : AVIMClient.openClients()) {
                    if (receiver == client || !m.contains(receiver.getClientId())) continue;
                    AVIMMessage copy = toMessage(data, message.from, message.messageId, message.timestamp);
                    AVIMConversation conversation = receiver.cached(conversationId);
                    conversation.fill(row);
                    AVIMMessageManager.dispatch(copy, conversation, receiver);
                }
            }
        });
    }

    /** The latest messages (at most limit), oldest first. */
    public void queryMessages(final int limit, final AVIMMessagesQueryCallback callback) {
        AVIMClient.background(new AVIMClient.Job() {
            @Override
            void run() throws Exception {
                List<AVObject> rows = messageRows(conversationId);
                final List<AVIMMessage> result = new ArrayList<>();
                for (AVObject r : rows.subList(Math.max(0, rows.size() - limit), rows.size())) {
                    result.add(toMessage(r.getString("data"), r.getString("from"), r.getObjectId(), number(r.get("timestamp"))));
                }
                AVIMClient.onMain(new Runnable() {
                    @Override
                    public void run() {
                        callback.done(result, null);
                    }
                });
            }

            @Override
            void fail(AVIMException e) {
                callback.done(null, e);
            }
        });
    }

    /** Reads a change of the stored conversation on the IM thread, saves it, then calls back. */
    private abstract class Change extends AVIMClient.Job {
        private final AVIMConversationCallback callback;

        Change(AVIMConversationCallback callback) {
            this.callback = callback;
        }

        abstract void change(AVObject row) throws Exception;

        void done(AVObject row) {
        }

        @Override
        void run() throws Exception {
            final AVObject row = findRow(conversationId);
            if (row == null) throw new AVIMException(4401, "conversation not found: " + conversationId);
            change(row);
            row.save();
            fill(row);
            AVIMClient.onMain(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) callback.done(null);
                    done(row);
                }
            });
        }

        @Override
        void fail(AVIMException e) {
            if (callback != null) callback.done(e);
        }
    }

    synchronized void fill(AVObject row) {
        name = row.getString("name");
        creator = row.getString("c");
        isTransient = Boolean.TRUE.equals(row.get("tr"));
        members = memberIds(row);
        attributes = new HashMap<>();
        Object attr = row.get("attr");
        if (attr instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) attr).entrySet()) {
                attributes.put(String.valueOf(e.getKey()), whole(e.getValue()));
            }
        }
        updatedAt = row.getUpdatedAt();
        Object lm = row.get("lm");
        lastMessageAt = lm instanceof Date ? (Date) lm : lm instanceof Number ? new Date(((Number) lm).longValue()) : null;
        lastMessage = null;
        if (row.get("msg") != null) {
            lastMessage = toMessage(row.getString("msg"), row.getString("msg_from"), row.getString("msg_mid"), number(row.get("msg_timestamp")));
        } else {
            try {
                List<AVObject> rows = messageRows(conversationId);
                if (!rows.isEmpty()) {
                    AVObject r = rows.get(rows.size() - 1);
                    lastMessage = toMessage(r.getString("data"), r.getString("from"), r.getObjectId(), number(r.get("timestamp")));
                }
            } catch (AVException e) {
                // no stored messages to read
            }
        }
        if (lastMessageAt == null && lastMessage != null) lastMessageAt = new Date(lastMessage.timestamp);
    }

    AVIMMessage toMessage(String data, String from, String messageId, long timestamp) {
        AVIMMessage m = AVIMMessageManager.parse(data);
        m.conversationId = conversationId;
        m.from = from;
        m.messageId = messageId;
        m.timestamp = timestamp;
        return m;
    }

    static AVObject findRow(String id) throws AVException {
        AVQuery<AVObject> q = new AVQuery<>("_Conversation");
        q.whereEqualTo("objectId", id);
        List<AVObject> l = q.find();
        return l == null || l.isEmpty() ? null : l.get(0);
    }

    static List<AVObject> allRows() throws AVException {
        AVQuery<AVObject> q = new AVQuery<>("_Conversation");
        q.limit(1000);
        List<AVObject> l = q.find();
        return l == null ? new ArrayList<AVObject>() : l;
    }

    private static List<AVObject> messageRows(String id) throws AVException {
        AVQuery<AVObject> q = new AVQuery<>("_Message");
        q.whereEqualTo("convId", id);
        q.limit(1000);
        List<AVObject> l = q.find();
        List<AVObject> rows = l == null ? new ArrayList<AVObject>() : new ArrayList<>(l);
        Collections.sort(rows, new Comparator<AVObject>() {
            @Override
            public int compare(AVObject a, AVObject b) {
                return Long.compare(number(a.get("timestamp")), number(b.get("timestamp")));
            }
        });
        return rows;
    }

    static List<String> memberIds(AVObject row) {
        List<String> m = new ArrayList<>();
        Object v = row.get("m");
        if (v instanceof List) for (Object o : (List<?>) v) m.add(String.valueOf(o));
        return m;
    }

    private static long number(Object o) {
        return o instanceof Number ? ((Number) o).longValue() : 0;
    }

    /** A whole number read back from the store (as long or double) is an Integer again, as it was put. */
    private static Object whole(Object v) {
        if (v instanceof Number && !(v instanceof Integer)) {
            double d = ((Number) v).doubleValue();
            if (d == Math.rint(d) && Math.abs(d) <= Integer.MAX_VALUE) return (int) d;
        }
        return v;
    }
}
