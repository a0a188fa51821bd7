/*
 * Covers LoginActivity: login builds a fresh activity, fills both fields, taps login and returns
 * the activity for checks. The first test goes through local checks, which stop before any dialog
 * or user exists, then server errors, an account without a doctor profile, and a cut-off
 * DoctorInformation class. The second saves another installation on the doctor's channel before
 * logging in. It then checks that Main starts, that the profile and its department are loaded into
 * MApplication, that a single LOG_OUT push reached one device, and that this installation ends up
 * linked to the user and subscribed.
 */
package com.fenvemex.view.enter;

import android.widget.EditText;

import com.avos.avoscloud.AVInstallation;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.fenvemex.R;
import com.fenvemex.TestSupport;
import com.fenvemex.app.MApplication;
import com.fenvemex.utils.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Login checks and errors, then LOG_OUT to the account's other devices, subscription and profile -> Main. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private LoginActivity login(String phone, String psw) {
        // A new activity per call keeps each attempt's fields and dialog apart.
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.login_account)).setText(phone);
        ((EditText) a.findViewById(R.id.login_psw)).setText(psw);
        a.findViewById(R.id.login).performClick();
        return a;
    }

    @Test
    public void checksAndLoginErrors() {
        TestSupport.useSeed();
        // A ten-digit phone fails the format check.
        login("1380000000", TestSupport.PASSWORD);
        assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());
        login(TestSupport.DOCTOR, "");
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
        // settle lets pending work finish, so a missing dialog and user show that the checks
        // stopped before any request.
        TestSupport.settle();
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(AVUser.getCurrentUser());

        login(TestSupport.DOCTOR, "wrong1");
        TestSupport.awaitToast("用户名或密码错误");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        login("13911112222", TestSupport.PASSWORD);
        TestSupport.awaitToast("用户不存在");
        assertNull(AVUser.getCurrentUser());

        // the profile is missing, or cannot be loaded: the wait ends with a message
        login(TestSupport.MEMBER1, TestSupport.PASSWORD);
        TestSupport.awaitToast("登录失败");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Reset so the next await cannot match the earlier 登录失败 toast.
        ShadowToast.reset();
        TestSupport.cutOff("DoctorInformation");
        login(TestSupport.DOCTOR, TestSupport.PASSWORD);
        TestSupport.awaitToast("登录失败");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void loginLogsOutOtherDevicesSubscribesAndOpensMain() throws Exception {
        TestSupport.useSeed();
        // Another installation on the doctor's channel, saved before login, is the only one the
        // LOG_OUT push can reach.
        AVInstallation other = new AVInstallation();
        other.put("installationId", "other-device");
        other.put("channels", Collections.singletonList(TestSupport.DOCTOR));
        other.save();
        // Cleared first so the later true shows that this login set it.
        MApplication.isLoging = false;

        LoginActivity a = login(TestSupport.DOCTOR, TestSupport.PASSWORD);
        assertEquals(MainActivity.class.getName(), TestSupport.nextStarted(a).getComponent().getClassName());
        assertTrue(a.isFinishing());
        assertEquals("张明", MApplication.mAvObject_userinfo.getString("name"));
        assertEquals("儿科", MApplication.mAvObject_userinfo.getAVObject("inDepartment").getString("name"));
        assertFalse(PreferenceHelper.getFirstInApp());

        // The LOG_OUT push went to the other device only: this one subscribed after it and stays logged in.
        List<AVObject> pushes = new AVQuery<AVObject>("_Notification").find();
        assertEquals(1, pushes.size());
        assertEquals("com.avos.LOG_OUT", pushes.get(0).getMap("data").get("action"));
        // devices counts the installations the push reached, here only the other one.
        assertEquals(1, pushes.get(0).getInt("devices"));
        assertTrue(MApplication.isLoging);

        final AVQuery<AVObject> mine = new AVQuery<AVObject>("_Installation")
                .whereEqualTo("installationId", AVInstallation.getCurrentInstallation().getInstallationId());
        // The link to the user and the channel may be written after Main starts, so the test polls
        // this device's installation.
        TestSupport.await(() -> {
            AVObject i = mine.find().get(0);
            return i.getAVObject("user") != null && i.getList("channels").contains(TestSupport.DOCTOR);
        });
        assertEquals("doctorinfo1", mine.find().get(0).getAVObject("user").getObjectId());
    }
}
