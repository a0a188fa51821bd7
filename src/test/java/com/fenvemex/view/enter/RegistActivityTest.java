package com.fenvemex.view.enter;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.fenvemex.R;
import com.fenvemex.TestSupport;
import com.fenvemex.app.MApplication;
import com.fenvemex.view.myCenter.DepartmentActivity;
import com.fenvemex.view.myCenter.MyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

/** Registration with a department picked in DepartmentActivity saves DoctorInformation and opens MyActivity in setup mode. */
@RunWith(RobolectricTestRunner.class)
public class RegistActivityTest {

    private static final String PHONE = "13700000001";
    private RegistActivity a;

    private void fill(String phone, String psw, String code, String name) {
        ((EditText) a.findViewById(R.id.reg_account)).setText(phone);
        ((EditText) a.findViewById(R.id.reg_psw)).setText(psw);
        ((EditText) a.findViewById(R.id.reg_verifycode)).setText(code);
        ((EditText) a.findViewById(R.id.reg_name)).setText(name);
    }

    private void regist(String toast) {
        ShadowToast.reset();
        a.findViewById(R.id.regist).performClick();
        TestSupport.awaitToast(toast);
    }

    @Test
    public void inputChecks() {
        TestSupport.useSeed();
        a = Robolectric.buildActivity(RegistActivity.class).setup().get();
        a.findViewById(R.id.reg_sendcode).performClick();
        assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());
        fill("1370000000", "abcdef", "123456", "李华");
        regist("请输入正确的手机号码");
        fill(PHONE, "abcde", "123456", "李华");
        regist("请输入6-10位密码");
        fill(PHONE, "abcdef", "", "李华");
        regist("请输入验证码");
        fill(PHONE, "abcdef", "123456", "");
        regist("请填写真实姓名");
        fill(PHONE, "abcdef", "123456", "李华");
        regist("请选择科室");
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(AVUser.getCurrentUser());
    }

    @Test
    public void registerWithDepartmentOpensSetup() throws Exception {
        TestSupport.useSeed();
        a = Robolectric.buildActivity(RegistActivity.class).setup().get();
        a.findViewById(R.id.reg_department).performClick();
        Intent pick = TestSupport.nextStarted(a);
        final DepartmentActivity dep = TestSupport.launch(pick);
        final RecyclerView list = (RecyclerView) dep.findViewById(R.id.department_list);
        TestSupport.await(() -> list.getAdapter() != null);
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        for (int i = 0; i < list.getChildCount(); i++)
            if ("内科".equals(((TextView) list.getChildAt(i).findViewById(R.id.department_name)).getText().toString()))
                list.getChildAt(i).performClick();
        Intent result = Shadows.shadowOf(dep).getResultIntent();
        assertEquals(100, Shadows.shadowOf(dep).getResultCode());
        Shadows.shadowOf(a).receiveResult(pick, 100, result);
        assertEquals("内科", ((TextView) a.findViewById(R.id.reg_department)).getText().toString());

        ((EditText) a.findViewById(R.id.reg_account)).setText(PHONE);
        a.findViewById(R.id.reg_sendcode).performClick();
        TestSupport.awaitToast("验证码发送成功");
        String code = TestSupport.smsCode(PHONE);
        fill(PHONE, "abcdef", code.equals("000000") ? "111111" : "000000", "李华");
        regist("注册失败");
        fill(PHONE, "abcdef", code, "李华");
        regist("注册成功");

        Intent setup = TestSupport.nextStarted(a);
        assertEquals(MyActivity.class.getName(), setup.getComponent().getClassName());
        AVObject info = new AVQuery<AVObject>("DoctorInformation").whereEqualTo("phoneNumber", PHONE).find().get(0);
        assertEquals("李华", info.getString("name"));
        assertEquals("dept_internal", info.getAVObject("inDepartment").getObjectId());
        assertEquals(AVUser.getCurrentUser().getObjectId(), info.getAVObject("userObject").getObjectId());
        assertEquals(info.getObjectId(), MApplication.mAvObject_userinfo.getObjectId());

        MyActivity my = TestSupport.launch(setup);
        assertEquals("李华", ((TextView) my.findViewById(R.id.name)).getText().toString());
        assertEquals("内科", ((TextView) my.findViewById(R.id.department)).getText().toString());
    }

    @Test
    public void unsavedProfileIsReported() {
        TestSupport.useSeed();
        a = Robolectric.buildActivity(RegistActivity.class).setup().get();
        ((TextView) a.findViewById(R.id.reg_department)).setText("内科");
        ((EditText) a.findViewById(R.id.reg_account)).setText(PHONE);
        a.findViewById(R.id.reg_sendcode).performClick();
        TestSupport.awaitToast("验证码发送成功");
        TestSupport.cutOff("DoctorInformation");
        fill(PHONE, "abcdef", TestSupport.smsCode(PHONE), "李华");
        regist("注册失败");
        assertEquals(PHONE, AVUser.getCurrentUser().getUsername());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
