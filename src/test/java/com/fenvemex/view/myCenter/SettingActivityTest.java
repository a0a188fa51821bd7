/*
 * Drives SettingActivity under Robolectric. The clear-cache button shows a confirmation dialog,
 * then a waiting dialog that closes after one second of main-looper time. The logOut helper first
 * sets up a logged-in doctor whose device installation points at their profile. It then opens
 * MainActivity, MyBaseActivity and SettingActivity in that order, optionally closes the chat
 * client or breaks the installation record, taps logout, and returns the Intent started after the
 * delay. Each logout test checks which login screen that Intent targets.
 */
package com.fenvemex.view.myCenter;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import cn.leancloud.chatkit.LCChatKit;

import com.avos.avoscloud.AVInstallation;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.fenvemex.R;
import com.fenvemex.TestSupport;
import com.fenvemex.view.enter.LoginActivity;
import com.fenvemex.view.enter.LoginedActivity;
import com.fenvemex.view.enter.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.*;

/** The clear-cache dialog, and logout to LoginedActivity (chat client open) or LoginActivity. */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    @Test
    public void clearCacheAsksThenWaitsOneSecond() {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.setting_clear).performClick();
        // Read right after the click, the latest dialog is the confirmation. After OK, the newest
        // dialog is the waiting one.
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("确定清除缓存？", ((TextView) ask.findViewById(R.id.dialog_message)).getText().toString());
        ask.findViewById(R.id.dialog_ok).performClick();
        assertFalse(ask.isShowing());
        Dialog waiting = ShadowDialog.getLatestDialog();
        assertTrue(waiting.isShowing());
        // Advancing the paused main looper by 1000 ms runs the delayed dismissal. A shorter idle
        // would leave the waiting dialog showing.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertFalse(waiting.isShowing());
    }

    /** Logs the doctor in on this device (installation's user set), opens main, centre and settings, and logs out. */
    private Intent logOut(boolean withChatClient, String trouble) throws Exception {
        TestSupport.seedAndLogIn(TestSupport.DOCTOR);
        AVInstallation installation = AVInstallation.getCurrentInstallation();
        // Linking the installation to the profile gives logout a user field to clear. The query at
        // 58 confirms the save reached the store.
        installation.put("user", TestSupport.loadProfile());
        installation.save();
        AVQuery<AVObject> q = new AVQuery<>("_Installation");
        q.whereEqualTo("installationId", installation.getInstallationId());
        assertEquals("doctorinfo1", q.find().get(0).getAVObject("user").getObjectId());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Opening MainActivity opens the chat client asynchronously, so this wait is needed before
        // the client can be closed.
        TestSupport.await(() -> LCChatKit.getInstance().getClient() != null);
        if (!withChatClient) {
            LCChatKit.getInstance().close(null);
            TestSupport.await(() -> LCChatKit.getInstance().getClient() == null);
        }
        MyBaseActivity centre = Robolectric.buildActivity(MyBaseActivity.class).setup().get();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // "gone" deletes the installation row, "cut" makes the _Installation class unreachable,
        // and null leaves both intact.
        if ("gone".equals(trouble)) q.find().get(0).delete();
        if ("cut".equals(trouble)) TestSupport.cutOff("_Installation");
        settings.findViewById(R.id.setting_logout).performClick();
        Intent next = TestSupport.nextStartedAfterDelay(settings);
        assertNull(AVUser.getCurrentUser());
        // Only when nothing was broken can the row be read back and its user field checked for
        // null.
        if (trouble == null) assertNull(q.find().get(0).get("user"));
        // Logout must finish all three activities opened above, not only the settings screen.
        assertTrue(main.isFinishing() && centre.isFinishing() && settings.isFinishing());
        return next;
    }

    @Test
    public void logoutWithChatClientGoesToLoginedWithProfile() throws Exception {
        Intent next = logOut(true, null);
        assertEquals(LoginedActivity.class.getName(), next.getComponent().getClassName());
        // The profile travels in the "userinfo" extra as a parcelable AVObject.
        assertEquals("doctorinfo1", ((AVObject) next.getParcelableExtra("userinfo")).getObjectId());
        assertNull(LCChatKit.getInstance().getClient());
    }

    @Test
    public void logoutWithoutChatClientGoesToLogin() throws Exception {
        assertEquals(LoginActivity.class.getName(), logOut(false, null).getComponent().getClassName());
    }

    /** Logout goes on when this device's installation record is missing or unreachable. */
    @Test
    public void logoutGoesOnWithoutTheInstallationRecord() throws Exception {
        assertEquals(LoginedActivity.class.getName(), logOut(true, "gone").getComponent().getClassName());
        // Each logOut call runs the full setup again through seedAndLogIn, so the two cases do not
        // depend on each other.
        assertEquals(LoginActivity.class.getName(), logOut(false, "cut").getComponent().getClassName());
    }
}
