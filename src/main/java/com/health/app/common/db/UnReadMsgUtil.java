package com.health.app.common.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.im.v2.AVIMConversation;
import com.avos.avoscloud.im.v2.AVIMMessage;

/**
 * Unread message counts kept in SQLite, one per user, tab, group, type and conversation:
 * consultations (conversation attr type 1, subType 3) under tab "1", group = attr chatGroupId,
 * type "1"; private inquiries (attr type 0) under tab "1", chatGroupId, type "3"; a
 * GeneralDepartment's doctorConversation under "2"/"tab2"/"tab2" and its gid under
 * "3"/"tab3"/"tab3". ChatKit's message handler raises them (onMessageReceived) before it posts the
 * message event, so screens read the new counts on that event.
 */
public class UnReadMsgUtil {
    private static final String TABLE = "unread_msg";
    private static final String WHERE = "username = ? AND tab_id = ? AND group_id = ? AND type_id = ? AND conversation_id = ?";
    private static DbHelper helper;

    private final String[] key;

    private UnReadMsgUtil(Builder b) {
        key = new String[]{s(b.username), s(b.tabId), s(b.groupId), s(b.typeId), s(b.conversationId)};
    }

    /** Opens the store in this app's data folder (at each app start). */
    public static synchronized void init(Context context) {
        if (helper != null) {
            helper.close();
        }
        helper = new DbHelper(context);
    }

    private static synchronized SQLiteDatabase db() {
        return helper == null ? null : helper.getWritableDatabase();
    }

    public int getNumber() {
        SQLiteDatabase db = db();
        if (db == null) {
            return 0;
        }
        Cursor c = db.rawQuery("SELECT number FROM " + TABLE + " WHERE " + WHERE, key);
        try {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    public void clear() {
        SQLiteDatabase db = db();
        if (db != null) {
            db.delete(TABLE, WHERE, key);
        }
    }

    public void increase() {
        SQLiteDatabase db = db();
        if (db == null) {
            return;
        }
        db.execSQL("INSERT OR IGNORE INTO " + TABLE + " (username, tab_id, group_id, type_id, conversation_id, number)"
                + " VALUES (?, ?, ?, ?, ?, 0)", key);
        db.execSQL("UPDATE " + TABLE + " SET number = number + 1 WHERE " + WHERE, key);
    }

    /** Counts a message of another user for the logged-in user under each key its conversation has. */
    public static void onMessageReceived(AVIMConversation conversation, AVIMMessage message) {
        AVUser user = AVUser.getCurrentUser();
        if (user == null || user.getUsername() == null || user.getUsername().equals(message.getFrom())) {
            return;
        }
        String me = user.getUsername();
        String id = conversation.getConversationId();
        String type = s(conversation.getAttribute("type"));
        String group = s(conversation.getAttribute("chatGroupId"));
        if ("1".equals(type) && "3".equals(s(conversation.getAttribute("subType")))) {
            new Builder(me).tabId("1").groupId(group).typeId("1").conversationId(id).build().increase();
        } else if ("0".equals(type)) {
            new Builder(me).tabId("1").groupId(group).typeId("3").conversationId(id).build().increase();
        }
        AVQuery<AVObject> query = new AVQuery<>("GeneralDepartment");
        try {
            for (AVObject department : query.find()) {
                AVObject doctorConversation = department.getAVObject("doctorConversation");
                if (doctorConversation != null && id.equals(doctorConversation.getObjectId())) {
                    new Builder(me).tabId("2").groupId("tab2").typeId("tab2").conversationId(id).build().increase();
                }
                if (id.equals(department.getString("gid"))) {
                    new Builder(me).tabId("3").groupId("tab3").typeId("tab3").conversationId(id).build().increase();
                }
            }
        } catch (AVException e) {
            e.printStackTrace();
        }
    }

    private static String s(Object o) {
        return o == null ? "" : String.valueOf(o);
    }

    public static class Builder {
        private final String username;
        private String tabId;
        private String groupId;
        private String typeId;
        private String conversationId;

        public Builder(String username) {
            this.username = username;
        }

        public Builder tabId(String tabId) {
            this.tabId = tabId;
            return this;
        }

        public Builder groupId(String groupId) {
            this.groupId = groupId;
            return this;
        }

        public Builder typeId(String typeId) {
            this.typeId = typeId;
            return this;
        }

        public Builder conversationId(String conversationId) {
            this.conversationId = conversationId;
            return this;
        }

        public UnReadMsgUtil build() {
            return new UnReadMsgUtil(this);
        }
    }

    private static class DbHelper extends SQLiteOpenHelper {
        DbHelper(Context context) {
            super(context, "unread_msg.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE + " (username TEXT NOT NULL, tab_id TEXT NOT NULL, group_id TEXT NOT NULL,"
                    + " type_id TEXT NOT NULL, conversation_id TEXT NOT NULL, number INTEGER NOT NULL,"
                    + " PRIMARY KEY (username, tab_id, group_id, type_id, conversation_id))");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
