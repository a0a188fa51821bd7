package com.fenvemex.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenvemex.app.MApplication;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * 往SharedPreferences中存数据
 */
public class PreferenceHelper {

    public static void clearUserData() {
        SharedPreferences pSharedPref = MApplication.mContext.getSharedPreferences(
                USER_DATA_FILE, Context.MODE_PRIVATE);
        pSharedPref.edit().clear().commit();
    }


    public static final String APP_DATA_FILE = "APP_DATA_FILE";

    public static final String KEY_FIRSTIN_APP = "KEY_FIRSTIN_APP";
    public static boolean getFirstInApp() {
        SharedPreferences pSharedPref = MApplication.mContext.getSharedPreferences(APP_DATA_FILE, Context.MODE_PRIVATE);
        return pSharedPref.getBoolean(KEY_FIRSTIN_APP, true);
    }
    public static void setFirstInApp(boolean isFirstIn) {
        SharedPreferences pSharedPref = MApplication.mContext.getSharedPreferences(APP_DATA_FILE, Context.MODE_PRIVATE);
        pSharedPref.edit().putBoolean(KEY_FIRSTIN_APP, isFirstIn).commit();
    }

    //存新消息
    public static HashMap<String, String> getNewMsg() {
        HashMap<String, String> outputMap = new HashMap<>();
        SharedPreferences pSharedPref = MApplication.mContext.getSharedPreferences(USER_DATA_FILE, Context.MODE_PRIVATE);
        try {
            String jsonString = pSharedPref.getString("MSG_MAP", (new JSONObject()).toString());
            //将json字符串转换为json对象
            JSONObject jsonObject = new JSONObject(jsonString);
            String key;
            String value = "";
            Iterator<String> keysItr = jsonObject.keys();
            while (keysItr.hasNext()) {
                key = keysItr.next();
                value = (String) jsonObject.get(key);
                outputMap.put(key, value);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return outputMap;
    }

    public static void setNewMsg(HashMap<String, String> msg) {
        JSONObject jsonObject = new JSONObject(msg);
        MApplication.mContext.getSharedPreferences(USER_DATA_FILE, Context.MODE_PRIVATE).edit().putString("MSG_MAP", jsonObject.toString()).commit();
    }


    //存放用户信息
    public static final String USER_DATA_FILE = "USER_DATA_FILE";

    //用户基本信息(APP_DATA_FILE)
    public static final String KEY_INFO = "KEY_INFO";
    public static String getUserInfo() {
        SharedPreferences pSharedPref = MApplication.mContext.getSharedPreferences(
                APP_DATA_FILE, Context.MODE_PRIVATE);
        return pSharedPref.getString(KEY_INFO, "");
    }
    public static void setUserInfo(String info) {
        SharedPreferences pSharedPref = MApplication.mContext.getSharedPreferences(
                APP_DATA_FILE, Context.MODE_PRIVATE);
        pSharedPref.edit().putString(KEY_INFO, info).commit();
    }

    public static final String KEY_VISIT_INFO = "KEY_VISIT_INFO";
}
