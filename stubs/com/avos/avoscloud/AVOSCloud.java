// Stand-in for the LeanCloud Android SDK and its cloud (not served here): see LocalCloud.
package com.avos.avoscloud;

import android.content.Context;

import java.util.Map;

public class AVOSCloud {
    public static Context applicationContext;
    public static String applicationId;
    public static String clientKey;
    private static boolean debugLog;
    private static boolean lastModify;

    /**
     * Connects the SDK to the app: all static state (objects, current user, installation) is
     * replaced with what the app's files folder holds, or with the seed file when it holds nothing.
     */
    public static void initialize(Context context, String applicationId, String clientKey) {
        AVOSCloud.applicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        AVOSCloud.applicationId = applicationId;
        AVOSCloud.clientKey = clientKey;
        LocalCloud.open(applicationContext);
    }

    public static void setDebugLogEnabled(boolean enabled) {
        debugLog = enabled;
    }

    /** Accepted setting (query caching by last-modified time has no effect here). */
    public static void setLastModifyEnabled(boolean enabled) {
        lastModify = enabled;
    }

    public static void requestSMSCode(String phone) throws AVException {
        LocalCloud.sendSmsCode(phone, null);
    }

    public static void requestSMSCode(String phone, String templateName, Map<String, Object> env) throws AVException {
        LocalCloud.sendSmsCode(phone, templateName);
    }

    public static void requestSMSCodeInBackground(String phone, RequestMobileCodeCallback callback) {
        LocalCloud.background(() -> {
            requestSMSCode(phone);
            return null;
        }, callback);
    }

    /** 603 when code is not the last one sent to phone; a code is good once. */
    public static void verifySMSCode(String code, String phone) throws AVException {
        LocalCloud.verifySmsCode(code, phone);
    }

    public static void verifySMSCodeInBackground(String code, String phone, AVMobilePhoneVerifyCallback callback) {
        LocalCloud.background(() -> {
            verifySMSCode(code, phone);
            return null;
        }, callback);
    }
}
