// Stand-in for the LeanCloud Android SDK and its cloud (not served here): see LocalCloud.
package com.avos.avoscloud;

import android.content.Context;

public class AVAnalytics {
    private static boolean crashReport;

    /** Accepted setting: nothing is reported anywhere. */
    public static void enableCrashReport(Context context, boolean enable) {
        crashReport = enable;
    }
}
