// Stand-in for the LeanCloud Android SDK and its cloud (not served here): see LocalCloud.
package com.avos.avoscloud;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/** Channel subscriptions of this device's installation and the activity that push notifications open. */
public class PushService {

    public static void setDefaultPushCallback(Context context, Class<? extends Activity> cls) {
        LocalCloud.setState("pushActivity", cls == null ? null : cls.getName());
    }

    public static void subscribe(Context context, String channel, Class<? extends Activity> cls) {
        if (channel == null || channel.isEmpty()) return;
        AVInstallation i = AVInstallation.getCurrentInstallation();
        i.addUnique("channels", channel);
        save(i);
    }

    private static void save(AVInstallation i) {
        try {
            i.save();
        } catch (AVException e) {
            Log.w(LocalCloud.TAG, "installation not saved: " + e.getMessage());
        }
    }
}
