/*
 * Handles broadcasts for two actions. For a status update it parses the JSON payload and adds the
 * user and patient values to the stored new-message map, each as its own key and value. It then
 * posts a system notification and signals local listeners with NEW_PATIENT_MSG. For a log-out it
 * clears MApplication.isLoging. Other actions are only logged.
 */
package com.fenvemex.notify;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.avos.avoscloud.AVUser;
import com.fenvemex.R;
import com.fenvemex.app.MApplication;
import com.fenvemex.utils.PreferenceHelper;
import com.fenvemex.view.enter.MainActivity;

import java.util.HashMap;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomReceiver extends BroadcastReceiver {
    private static final String TAG = "CustomReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.e("recv", action);
        if (action.equals("com.avos.UPDATE_STATUS")) {
            try {
                // The payload is a JSON string under the com.avos.avoscloud.Data extra. If the
                // user or patient field is missing, a JSONException is thrown and logged, and the
                // rest is skipped, so nothing is saved, shown or broadcast.
                JSONObject json = new JSONObject(intent.getExtras().getString("com.avos.avoscloud.Data"));

                HashMap<String,String> newMsg = PreferenceHelper.getNewMsg();

                // Keys equal values, so the map works as a set: a repeated user or patient
                // overwrites its entry instead of adding a second one.
                newMsg.put(json.getString("user"),json.getString("user"));
                newMsg.put(json.getString("patient"),json.getString("patient"));
                showNotification(context,json.getString("user") + "新增了档案，请注意查收");
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("NEW_PATIENT_MSG"));
                PreferenceHelper.setNewMsg(newMsg);
            } catch (JSONException e) {
                Log.e(TAG, "JSONException: " + e.getMessage());
            }
        } else if (action.equals("com.avos.LOG_OUT")) {
            if (MApplication.isLoging) {

            } else {
                if (AVUser.getCurrentUser() != null) {

                }
            }
            // Reset whichever branch above was taken.
            MApplication.isLoging = false;
        }
    }

    protected void showNotification(Context ct,String content) {
        NotificationManager notificationManager = (NotificationManager) ct
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(ct);

        // Tapping the notification opens MainActivity. With request code 0 and
        // FLAG_UPDATE_CURRENT, every notification shares one PendingIntent, which is updated in
        // place.
        PendingIntent contentIntent = PendingIntent.getActivity(ct, 0,
                new Intent(ct, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(contentIntent).setSmallIcon(R.drawable.ic_launcher)
                .setLargeIcon(BitmapFactory.decodeResource(ct.getResources(), R.drawable.ic_launcher))
                .setTicker(content).setDefaults(Notification.DEFAULT_ALL)
                .setAutoCancel(true).setContentTitle("示例诊所").setContentText(content);

        Random random = new Random();
        // A random id in [0, Integer.MAX_VALUE) means successive notifications normally stack
        // rather than replace each other.
        int notificationId = random.nextInt(Integer.MAX_VALUE);
        notificationManager.notify(notificationId, builder.getNotification());
    }
}
