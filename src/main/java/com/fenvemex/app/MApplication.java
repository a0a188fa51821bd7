/*
 * Sets up app-wide services when the process starts. It stores the application context in a static
 * field, initializes the LeanCloud SDK and the chat kit with the same app id and key, and
 * initializes Fresco image loading.
 */
package com.fenvemex.app;

import android.content.Context;

import cn.leancloud.chatkit.LCChatKit;

import com.avos.avoscloud.AVAnalytics;
import com.avos.avoscloud.AVCloud;
import com.avos.avoscloud.AVOSCloud;
import com.avos.avoscloud.AVObject;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.health.app.common.CommonApplication;
import com.health.app.common.Constant;
import com.fenvemex.chat.CustomUserProvider;

public class MApplication extends CommonApplication {

    /**
     * Read by the log-out branch of CustomReceiver, which then resets it to false.
     */
    public static boolean isLoging = false;
    /**
     * Static application context, set at the start of onCreate so other classes can reach it
     * without an Activity.
     */
    public static Context mContext;
    public static AVObject mAvObject_userinfo;

    @Override
    public void onCreate() {
        super.onCreate();

        //init Context
        mContext = MApplication.this;

        /*setting of leancloud*/
        // 初始化参数依次为 this, AppId, AppKey
        AVOSCloud.initialize(this, Constant.LeanCloud.APP_ID, Constant.LeanCloud.APP_KEY);

        AVCloud.setProductionMode(true);
        AVAnalytics.enableCrashReport(this.getApplicationContext(), true);
        AVOSCloud.setLastModifyEnabled(true);
        AVOSCloud.setDebugLogEnabled(true);

        //leancloud ChatKit init
        LCChatKit.getInstance().setProfileProvider(CustomUserProvider.getInstance());
        LCChatKit.getInstance().init(this, Constant.LeanCloud.APP_ID, Constant.LeanCloud.APP_KEY);

        //初始化Fresco图片加载
        Fresco.initialize(this);

    }

    @Override
    protected boolean isHealth() {
        return false;
    }
}
