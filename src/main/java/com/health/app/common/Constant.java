package com.health.app.common;

import android.text.TextUtils;

import java.util.HashMap;

/**
 * Settings and display names shared by the apps.
 */
public final class Constant {

    /**
     * The LeanCloud application handed to AVOSCloud and ChatKit. Plain configuration values: the
     * in-process LeanCloud stand-in accepts any id and key.
     */
    public final static class LeanCloud {
        public static final String APP_ID = "local-app-id";
        public static final String APP_KEY = "local-app-key";
    }

    /**
     * Member card levels as stored in UserInformation.type (VIP1-VIP5).
     */
    public final static class VIP {
        private static final HashMap<String, String> names;

        static {
            // Keys are uppercase because getVipName uppercases its input.
            names = new HashMap<>();
            names.put("VIP1", "一级会员");
            names.put("VIP2", "二级会员");
            names.put("VIP3", "三级会员");
            names.put("VIP4", "四级会员");
            names.put("VIP5", "五级会员");
        }

        /**
         * The display name of a level; an unknown level is shown as it is, null as "".
         */
        public static String getVipName(String level) {
            if (TextUtils.isEmpty(level)) {
                return "";
            }
            String name = names.get(level.trim().toUpperCase());
            return name == null ? level : name;
        }
    }
}
