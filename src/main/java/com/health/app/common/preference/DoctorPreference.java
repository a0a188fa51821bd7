package com.health.app.common.preference;

import android.content.Context;
import android.content.SharedPreferences;

import com.health.app.common.CommonApplication;

/**
 * The doctor's own settings, kept in SharedPreferences of the running application (so a new
 * application sees its own data folder).
 */
public class DoctorPreference {

    private static final String FILE = "DoctorPreference";
    private static final String KEY_LAST_SELECT_GROUP_ITEM = "lastSelectGroupItem";

    private SharedPreferences sp() {
        return CommonApplication.getInstance().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    /**
     * The last group the doctor chose, as fastjson JSON of its GroupBean; null before any choice.
     */
    public String getLastSelectGroupItem() {
        return sp().getString(KEY_LAST_SELECT_GROUP_ITEM, null);
    }

    public void setLastSelectGroupItem(String groupItemJson) {
        sp().edit().putString(KEY_LAST_SELECT_GROUP_ITEM, groupItemJson).commit();
    }
}
