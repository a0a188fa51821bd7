// Stand-in for the LeanCloud IM SDK (com.avos.avoscloud.im.v2) and its real-time service: one client
// per client id in this process. Conversations are "_Conversation" objects and messages "_Message"
// objects of the LeanCloud stand-in's store; a message sent reaches the other open clients of this
// process that are members. Work runs on one background thread, callbacks on the main Looper.
package com.avos.avoscloud.im.v2;

import android.os.Handler;
import android.os.Looper;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.im.v2.callback.AVIMClientCallback;
import com.avos.avoscloud.im.v2.callback.AVIMConversationCreatedCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Keeps one client per id in a static map and runs each operation as a Job on a single daemon
 * thread, posting results to the main Looper. An exception thrown by a Job is wrapped as
 * AVIMException and passed to its fail(), which does nothing unless overridden. Unlike the real
 * SDK, open() and close() contact no server. They only flip the flag that openClients() reads to
 * pick message receivers, and their callbacks always get a null error. getConversation() reads the
 * store on the caller's thread and ignores errors. createConversation() always adds this client's
 * id to the members. It stores a new "_Conversation" row unless the unique search finds one.
 */
public class AVIMClient {
    private static final Map<String, AVIMClient> clients = new HashMap<>();
    private static final ExecutorService worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "AVIM-worker");
            t.setDaemon(true);
            return t;
        }
    });

    private final String clientId;
    private volatile boolean open;
    private final Map<String, AVIMConversation> conversations = new HashMap<>();

    private AVIMClient(String clientId) {
        this.clientId = clientId;
    }

    public static synchronized AVIMClient getInstance(String clientId) {
        AVIMClient c = clients.get(clientId);
        if (c == null) {
            c = new AVIMClient(clientId);
            clients.put(clientId, c);
        }
        return c;
    }

    /** Forgets every client (called when the app initializes). */
    public static synchronized void reset() {
        clients.clear();
    }

    static synchronized List<AVIMClient> openClients() {
        List<AVIMClient> l = new ArrayList<>();
        for (AVIMClient c : clients.values()) if (c.open) l.add(c);
        return l;
    }

    public String getClientId() {
        return clientId;
    }

    public void open(final AVIMClientCallback callback) {
        background(new Job() {
            @Override
            void run() {
                open = true;
                onMain(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) callback.done(AVIMClient.this, null);
                    }
                });
            }
        });
    }

    public void close(final AVIMClientCallback callback) {
        background(new Job() {
            @Override
            void run() {
                open = false;
                onMain(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) callback.done(AVIMClient.this, null);
                    }
                });
            }
        });
    }

    /** The conversation with this id, filled from the store when it is there. */
    public AVIMConversation getConversation(String conversationId) {
        AVIMConversation c = cached(conversationId);
        try {
            AVObject row = AVIMConversation.findRow(conversationId);
            if (row != null) c.fill(row);
        } catch (Exception e) {
            // keeps what is known; the next background call reports the error
        }
        return c;
    }

    synchronized AVIMConversation cached(String conversationId) {
        AVIMConversation c = conversations.get(conversationId);
        if (c == null) {
            c = new AVIMConversation(this, conversationId);
            conversations.put(conversationId, c);
        }
        return c;
    }

    public AVIMConversationQuery getQuery() {
        return new AVIMConversationsQuery(this);
    }

    public AVIMConversationsQuery getConversationsQuery() {
        return new AVIMConversationsQuery(this);
    }

    /**
     * Creates a conversation of the given members and this client. A unique one is looked up first:
     * a stored conversation with the same members whose attributes hold the given ones is returned.
     */
    public void createConversation(final List<String> members, final String name, final Map<String, Object> attributes,
                                   final boolean isTransient, final boolean isUnique,
                                   final AVIMConversationCreatedCallback callback) {
        background(new Job() {
            @Override
            void run() throws Exception {
                LinkedHashSet<String> all = new LinkedHashSet<>();
                if (members != null) all.addAll(members);
                all.add(clientId);
                Map<String, Object> attrs = attributes == null ? new HashMap<String, Object>() : attributes;
                AVObject found = null;
                if (isUnique && !isTransient) {
                    for (AVObject row : AVIMConversation.allRows()) {
                        AVIMConversation c = new AVIMConversation(AVIMClient.this, row.getObjectId());
                        c.fill(row);
                        if (!c.isTransient() && new HashSet<>(c.getMembers()).equals(all) && holds(c.attributes, attrs)) {
                            found = row;
                            break;
                        }
                    }
                }
                if (found == null) {
                    found = new AVObject("_Conversation");
                    found.put("name", name);
                    found.put("m", new ArrayList<>(all));
                    found.put("c", clientId);
                    found.put("attr", new HashMap<>(attrs));
                    found.put("tr", isTransient);
                    found.put("unique", isUnique);
                    found.save();
                }
                final AVIMConversation conversation = cached(found.getObjectId());
                conversation.fill(found);
                onMain(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) callback.done(conversation, null);
                    }
                });
            }

            @Override
            void fail(AVIMException e) {
                if (callback != null) callback.done(null, e);
            }
        });
    }

    private static boolean holds(Map<String, Object> stored, Map<String, Object> wanted) {
        for (Map.Entry<String, Object> e : wanted.entrySet()) {
            if (!AVIMConversationQuery.same(stored.get(e.getKey()), e.getValue())) return false;
        }
        return true;
    }

    /** A piece of work for the IM thread; an exception goes to fail() on the main thread. */
    abstract static class Job {
        abstract void run() throws Exception;

        void fail(AVIMException e) {
        }
    }

    static void background(final Job job) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    job.run();
                } catch (final Exception e) {
                    onMain(new Runnable() {
                        @Override
                        public void run() {
                            job.fail(AVIMException.wrap(e));
                        }
                    });
                }
            }
        });
    }

    static void onMain(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
