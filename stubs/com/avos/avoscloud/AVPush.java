// Stand-in for the LeanCloud Android SDK and its cloud (not served here): see LocalCloud.
package com.avos.avoscloud;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A push to the installations a query (or channel list) selects; see LocalCloud.push/deliver. */
public class AVPush {
    private AVQuery<? extends AVObject> query;
    private List<String> channels;
    private Map<String, Object> data = new HashMap<>();
    private boolean pushToAndroid = true;

    public void setQuery(AVQuery<? extends AVObject> query) {
        this.query = query;
    }

    public void setChannel(String channel) {
        channels = new ArrayList<>();
        channels.add(channel);
    }

    public void setData(Map<String, Object> data) {
        this.data = new HashMap<>(data);
    }

    public void setPushToAndroid(boolean pushToAndroid) {
        this.pushToAndroid = pushToAndroid;
    }

    public void setPushToIOS(boolean pushToIOS) {
    }

    public void send() throws AVException {
        final String json = LocalCloud.push(query, channels, data, pushToAndroid);
        if (json != null) LocalCloud.onMain(() -> LocalCloud.deliver(json));
    }

    public void sendInBackground() {
        sendInBackground(null);
    }

    /** The receivers are chosen now; delivery and the callback follow on the main thread. */
    public void sendInBackground(SendCallback callback) {
        String json = null;
        AVException error = null;
        try {
            json = LocalCloud.push(query, channels, data, pushToAndroid);
        } catch (AVException e) {
            error = e;
        }
        final String j = json;
        final AVException err = error;
        LocalCloud.background(() -> {
            if (err != null) throw err;
            if (j != null) LocalCloud.onMain(() -> LocalCloud.deliver(j));
            return null;
        }, callback);
    }
}
