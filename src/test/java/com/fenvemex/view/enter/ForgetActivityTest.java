/*
 * Covers password reset on ForgetActivity, which has phone, SMS code and new password fields.
 * Requesting a code checks the phone format locally, then asks the server, and the get-code button
 * is disabled only after a send succeeds. Submitting checks that the code and password are filled
 * before calling the server, and a wrong code leaves the screen open. The success path reads the
 * sent code back through TestSupport.smsCode, then shows that the new password logs in and the old
 * one does not.
 */
package com.fenvemex.view.enter;

import android.widget.EditText;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVUser;
import com.fenvemex.R;
import com.fenvemex.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** A forgotten password is reset with the SMS code sent to a known phone. */
@RunWith(RobolectricTestRunner.class)
public class ForgetActivityTest {

    private ForgetActivity a;

    /**
     * Sets all three fields on every call, so text from an earlier step never carries into a later
     * check.
     */
    private void fill(String phone, String code, String psw) {
        ((EditText) a.findViewById(R.id.find_account)).setText(phone);
        ((EditText) a.findViewById(R.id.find_verify)).setText(code);
        ((EditText) a.findViewById(R.id.new_psw)).setText(psw);
    }

    @Test
    public void checksUnknownPhoneAndWrongCode() {
        TestSupport.useSeed();
        a = Robolectric.buildActivity(ForgetActivity.class).setup().get();
        // 12800000000 fails the local phone check, and the empty LeanCloudSMS log shows no send
        // was tried.
        fill("12800000000", "", "");
        a.findViewById(R.id.find_get).performClick();
        assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowLog.getLogsForTag("LeanCloudSMS").isEmpty());
        fill("13911112222", "", "");
        a.findViewById(R.id.find_get).performClick();
        TestSupport.awaitToast("无此用户");
        // After the unknown phone 13911112222 the button is enabled again, so the user can retry.
        assertTrue(a.findViewById(R.id.find_get).isEnabled());

        fill(TestSupport.DOCTOR, "", "654321");
        a.findViewById(R.id.title_menu_tv).performClick();
        assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());
        fill(TestSupport.DOCTOR, "000000", "");
        a.findViewById(R.id.title_menu_tv).performClick();
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
        // 000000 is not the sent code, so the server refuses the reset.
        fill(TestSupport.DOCTOR, "000000", "654321");
        a.findViewById(R.id.title_menu_tv).performClick();
        TestSupport.awaitToast("重置密码失败");
        assertFalse(a.isFinishing());
    }

    @Test
    public void resetWithCodeThenNewPasswordLogsIn() throws Exception {
        TestSupport.useSeed();
        a = Robolectric.buildActivity(ForgetActivity.class).setup().get();
        fill(TestSupport.DOCTOR, "", "");
        a.findViewById(R.id.find_get).performClick();
        TestSupport.awaitToast("发送成功");
        // The button stays disabled after a successful send.
        assertFalse(a.findViewById(R.id.find_get).isEnabled());
        String code = TestSupport.smsCode(TestSupport.DOCTOR);
        assertNotNull(code);

        fill(TestSupport.DOCTOR, code, "654321");
        a.findViewById(R.id.title_menu_tv).performClick();
        TestSupport.awaitToast("重置密码成功");
        assertTrue(a.isFinishing());
        assertNotNull(AVUser.logIn(TestSupport.DOCTOR, "654321"));
        try {
            AVUser.logIn(TestSupport.DOCTOR, TestSupport.PASSWORD);
            fail("old password accepted");
        } catch (AVException e) {
            // The old password must be rejected with error code 210, not some other failure.
            assertEquals(210, e.getCode());
        }
    }
}
