/*
 * Tests push handling end to end by sending an AVPush on the channel named after the doctor
 * account and waiting for its effect, because sending happens in the background. Setup subscribes
 * this device to that channel before any test sends, so each push can reach it. The push helper
 * turns alternating key/value arguments into the push data, and notifications reads what
 * Robolectric's shadow NotificationManager has posted. The tests check a local broadcast with
 * stored preferences and notification text, a cleared login flag, and the intent a notification
 * opens.
 */
package com.fenvemex.notify;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.avos.avoscloud.AVPush;
import com.avos.avoscloud.PushService;
import com.fenvemex.TestSupport;
import com.fenvemex.app.MApplication;
import com.fenvemex.utils.PreferenceHelper;
import com.fenvemex.view.enter.SplashActivity;
import com.fenvemex.widget.WVActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Pushes reach this device through AVPush and the stand-in, and CustomReceiver or WVActivity act on them. */
@RunWith(RobolectricTestRunner.class)
public class CustomReceiverTest {

    /**
     * Robolectric's application, shared by the subscription, the local broadcast manager and the
     * notification service lookup.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void subscribeDoctor() {
        TestSupport.seedAndLogIn(TestSupport.DOCTOR);
        // Subscribes on the same channel that push sends to, so without this call no test push
        // reaches this device; no activity class is passed here.
        PushService.subscribe(app, TestSupport.DOCTOR, null);
    }

    /**
     * Arguments alternate key then value, e.g. push("action", "com.avos.LOG_OUT") gives the data
     * {action=com.avos.LOG_OUT}; callers must pass an even count, since an odd count makes
     * keyValues[i + 1] throw ArrayIndexOutOfBoundsException.
     */
    private void push(String... keyValues) {
        HashMap<String, Object> data = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) data.put(keyValues[i], keyValues[i + 1]);
        AVPush push = new AVPush();
        push.setChannel(TestSupport.DOCTOR);
        push.setData(data);
        // Sends asynchronously, so every test polls with TestSupport.await instead of asserting
        // right after this call.
        push.sendInBackground();
    }

    private List<Notification> notifications() {
        // Returns every notification posted so far; tests read index 0, so each test expects its
        // push to be the first one shown.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void newRecordPushStoresNameNotifiesAndTellsTheLists() {
        // An AtomicInteger lets the anonymous receiver change a count that the await lambda can
        // read through a final reference.
        final AtomicInteger told = new AtomicInteger();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                told.incrementAndGet();
            }
        }, new IntentFilter("NEW_PATIENT_MSG"));

        // The UPDATE_STATUS action carries the patient name, which the app must store as a
        // new-message key and use for its own notification text instead of the alert field.
        push("action", "com.avos.UPDATE_STATUS", "user", "李小明", "patient", "李小明", "alert", "李小明的患者档案有更新");
        // Waiting for exactly one broadcast also shows the push was announced once, not twice.
        TestSupport.await(() -> told.get() == 1);
        assertTrue(PreferenceHelper.getNewMsg().containsKey("李小明"));
        // The shown text differs from the pushed alert: it begins with the pushed name 李小明 but is
        // not the alert string.
        assertEquals("李小明新增了档案，请注意查收", notifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void logOutPushClearsTheLoginFlag() {
        // Set to true first so the test can see the LOG_OUT push turn it to false.
        MApplication.isLoging = true;
        push("action", "com.avos.LOG_OUT");
        TestSupport.await(() -> !MApplication.isLoging);
        assertFalse(MApplication.isLoging);
    }

    @Test
    public void pushWithHrefOpensThePageInWVActivity() throws Exception {
        // The splash sets WVActivity as the activity that push notifications open.
        TestSupport.nextStartedAfterDelay(Robolectric.buildActivity(SplashActivity.class).setup().get());
        // This push has no action, only an alert and an href, so the notification must lead to
        // that link.
        push("alert", "健康讲座", "href", "https://www.example.com/articles/3");
        TestSupport.await(() -> notifications().size() == 1);
        // The saved Intent inside the notification's PendingIntent is the one a tap would start.
        Intent open = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
        assertEquals(WVActivity.class.getName(), open.getComponent().getClassName());
        WVActivity page = TestSupport.launch(open);
        // The web view raw_wv must load exactly the href sent in the push.
        assertEquals("https://www.example.com/articles/3", shadowOf((android.webkit.WebView) page.findViewById(com.fenvemex.R.id.raw_wv)).getLastLoadedUrl());
    }
}
