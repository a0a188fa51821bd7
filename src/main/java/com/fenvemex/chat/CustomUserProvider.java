/*
 * Answers ChatKit's profile requests by turning each chat id, taken as a username, into an
 * LCChatKitUser with a display name and a head-picture URL. fetchProfiles resolves the ids one at
 * a time through find. find runs blocking queries: first on _User, then on DoctorInformation, then
 * on UserInformation, and the first profile row found wins. A single query failure aborts the
 * whole batch and reports only the error to the callback.
 */
package com.fenvemex.chat;

import android.text.TextUtils;

import cn.leancloud.chatkit.LCChatKitUser;
import cn.leancloud.chatkit.LCChatProfileProvider;
import cn.leancloud.chatkit.LCChatProfilesCallBack;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;

import java.util.ArrayList;
import java.util.List;

/**
 * ChatKit's source of names and head pictures. A chat user id is a username; its name and head
 * picture come from the user's DoctorInformation row, or else its UserInformation row. The
 * queries run synchronously: ChatKit calls this off the main thread.
 */
public class CustomUserProvider implements LCChatProfileProvider {
    /**
     * Lazily created by getInstance, which is synchronized so two threads cannot each build an
     * instance.
     */
    private static CustomUserProvider instance;

    public static synchronized CustomUserProvider getInstance() {
        if (instance == null) {
            instance = new CustomUserProvider();
        }
        return instance;
    }

    @Override
    public void fetchProfiles(List<String> userIdList, LCChatProfilesCallBack profilesCallBack) {
        List<LCChatKitUser> users = new ArrayList<>();
        try {
            for (String id : userIdList) {
                // Results keep the order of userIdList, one user per id, with duplicates included.
                users.add(find(id));
            }
        } catch (AVException e) {
            // One failing id discards the profiles already built, and the callback gets null users
            // with the error.
            profilesCallBack.done(null, e);
            return;
        }
        profilesCallBack.done(users, null);
    }

    private LCChatKitUser find(String userId) throws AVException {
        AVQuery<AVUser> userQuery = AVUser.getQuery();
        userQuery.whereEqualTo("username", userId);
        List<AVUser> users = userQuery.find();
        if (users.isEmpty()) {
            // For an unknown username, the id itself serves as the name and there is no picture.
            return new LCChatKitUser(userId, userId, null);
        }
        // DoctorInformation is tried before UserInformation, so a user with both rows is shown
        // with the doctor profile.
        for (String className : new String[]{"DoctorInformation", "UserInformation"}) {
            AVQuery<AVObject> query = new AVQuery<>(className);
            // If several _User rows share the username, only the first one is used.
            query.whereEqualTo("userObject", users.get(0));
            List<AVObject> info = query.find();
            if (!info.isEmpty()) {
                AVObject o = info.get(0);
                // An empty or missing name falls back to displayName; if that is empty too, the
                // next line falls back to the id.
                String name = !TextUtils.isEmpty(o.getString("name")) ? o.getString("name") : o.getString("displayName");
                AVFile head = o.getAVFile("headImage");
                return new LCChatKitUser(userId, TextUtils.isEmpty(name) ? userId : name, head == null ? null : head.getUrl());
            }
        }
        return new LCChatKitUser(userId, userId, null);
    }
}
