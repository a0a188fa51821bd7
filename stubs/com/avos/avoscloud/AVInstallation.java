// Stand-in for the LeanCloud Android SDK and its cloud (not served here): see LocalCloud.
package com.avos.avoscloud;

/** This device's registration for push (class "_Installation"); its installationId is kept on disk. */
public class AVInstallation extends AVObject {
    private static AVInstallation current;

    public AVInstallation() {
        super("_Installation");
    }

    static synchronized void reset() {
        current = null;
    }

    public static synchronized AVInstallation getCurrentInstallation() {
        if (current == null) current = LocalCloud.currentInstallation();
        return current;
    }

    public String getInstallationId() {
        return getString("installationId");
    }

    public static AVQuery<AVInstallation> getQuery() {
        return new AVQuery<>("_Installation");
    }
}
