package com.fenvemex.view.enter;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.facebook.drawee.view.SimpleDraweeView;
import com.fenvemex.R;
import com.fenvemex.TestSupport;
import com.fenvemex.app.MApplication;
import com.fenvemex.utils.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** After logout the remembered phone and head image are shown, and the password logs in again. */
@RunWith(RobolectricTestRunner.class)
public class LoginedActivityTest {

    @Test
    public void remembersPhoneAndHeadThenLogsIn() throws Exception {
        TestSupport.useSeed();
        File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "head.png");
        Files.write(png.toPath(), new byte[]{1, 2, 3});
        AVFile head = AVFile.withAbsoluteLocalPath("head.png", png.getPath());
        head.save();
        AVObject info = new AVQuery<AVObject>("DoctorInformation").get("doctorinfo1");
        info.put("headImage", head);

        // As SettingActivity opens it on logout: the profile in the intent is remembered.
        LoginedActivity a = TestSupport.launch(new Intent(RuntimeEnvironment.getApplication(), LoginedActivity.class)
                .putExtra("userinfo", info));
        assertEquals(TestSupport.DOCTOR, ((TextView) a.findViewById(R.id.login_account)).getText().toString());
        assertTrue(((SimpleDraweeView) a.findViewById(R.id.headpic)).getController().toString().contains(head.getUrl()));
        assertEquals(TestSupport.DOCTOR + ":" + head.getUrl(), PreferenceHelper.getUserInfo());

        // A later start without the extra reads the phone back (the head URL holds colons too).
        a = Robolectric.buildActivity(LoginedActivity.class).setup().get();
        assertEquals(TestSupport.DOCTOR, ((TextView) a.findViewById(R.id.login_account)).getText().toString());
        ((EditText) a.findViewById(R.id.login_psw)).setText("wrong1");
        a.findViewById(R.id.login).performClick();
        TestSupport.awaitToast("用户名或密码错误");
        ((EditText) a.findViewById(R.id.login_psw)).setText(TestSupport.PASSWORD);
        a.findViewById(R.id.login).performClick();
        assertEquals(MainActivity.class.getName(), TestSupport.nextStarted(a).getComponent().getClassName());
        assertEquals("张明", MApplication.mAvObject_userinfo.getString("name"));
    }

    private static void loginFails(String phone) {
        PreferenceHelper.setUserInfo(phone + ":");
        LoginedActivity a = Robolectric.buildActivity(LoginedActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.login_psw)).setText(TestSupport.PASSWORD);
        a.findViewById(R.id.login).performClick();
        TestSupport.awaitToast("登录失败");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void profileMissingOrUnreachableEndsTheWait() {
        TestSupport.useSeed();
        loginFails(TestSupport.MEMBER1); // no doctor profile
        ShadowToast.reset();
        TestSupport.cutOff("DoctorInformation");
        loginFails(TestSupport.DOCTOR);
    }
}
