/*
 * Sign-up screen for a new account, keyed by a mobile phone number. It collects a phone number,
 * SMS code, password, real name and department. The department is picked in DepartmentActivity and
 * returned through onActivityResult into mDep. A code request starts a 60-second cooldown on the
 * send button. Submission validates the fields, then runs four asynchronous steps in a chain:
 * verify the SMS code, sign up the AVUser, save a DoctorInformation record, then link the
 * installation and open MyActivity. Each step runs only if the one before it succeeded.
 */
package com.fenvemex.view.enter;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVInstallation;
import com.avos.avoscloud.AVMobilePhoneVerifyCallback;
import com.avos.avoscloud.AVOSCloud;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.PushService;
import com.avos.avoscloud.RequestMobileCodeCallback;
import com.avos.avoscloud.SaveCallback;
import com.avos.avoscloud.SignUpCallback;
import com.fenvemex.R;
import com.fenvemex.app.MApplication;
import com.fenvemex.notify.MyAction;
import com.fenvemex.utils.CommonUtils;
import com.fenvemex.utils.PreferenceHelper;
import com.fenvemex.view.myCenter.DepartmentActivity;
import com.fenvemex.view.myCenter.MyActivity;
import com.fenvemex.widget.CreateDialog;
import com.fenvemex.widget.MDialog;
import com.fenvemex.widget.MyToast;

public class RegistActivity extends BaseFragmentActivity implements View.OnClickListener {

    private ImageView mBack;
    private TextView mTitle;
    private TextView mRegist;
    private EditText reg_account;
    private EditText reg_verifycode;
    private EditText reg_psw;
    private TextView mGetCode;
    /**
     * Created anew on each successful code request and cancelled in onDestroy; null until the
     * first request succeeds.
     */
    private countDownTimer mCountDownTimer;
    private TextView mLogin;
    private TextView mChooseDep;
    private EditText reg_name;
    private TextView reg_department;
    /**
     * Shown when regist starts and dismissed in every callback outcome, success or failure.
     */
    private MDialog waitDialog;
    /**
     * Selected department object, null until onActivityResult receives result code 100. It is sent
     * back to the picker, stored as inDepartment and forwarded to MyActivity.
     */
    private AVObject mDep;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_regist);
        initViews();
    }

    private void initViews() {
        mBack = (ImageView) findViewById(R.id.title_back_iv);
        mBack.setVisibility(View.VISIBLE);
        mBack.setOnClickListener(this);
        mTitle = (TextView) findViewById(R.id.title_text_l);
        mTitle.setText("宇健康");
        mRegist = (TextView) findViewById(R.id.regist);
        mRegist.setOnClickListener(this);
        mLogin = (TextView) findViewById(R.id.go_login);
        mLogin.setOnClickListener(this);
        // mChooseDep and reg_department are the same view, so the label the user taps to pick is
        // also the text the submit check reads.
        mChooseDep = (TextView) findViewById(R.id.reg_department);
        mChooseDep.setOnClickListener(this);

        reg_department = (TextView) findViewById(R.id.reg_department);

        reg_account = (EditText) findViewById(R.id.reg_account);
        reg_account.requestFocus();//获取焦点
        reg_account.requestFocusFromTouch();

        reg_verifycode = (EditText) findViewById(R.id.reg_verifycode);
        reg_name = (EditText) findViewById(R.id.reg_name);
        reg_psw = (EditText) findViewById(R.id.reg_psw);

        mGetCode = (TextView) findViewById(R.id.reg_sendcode);
        mGetCode.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.go_login:
                Intent mIntent = new Intent(this, LoginActivity.class);
                startActivity(mIntent);
                overridePendingTransition(R.anim.open_in, R.anim.open_out);
                finish();
                break;

            case R.id.reg_department:
                Intent mIntent_dep = new Intent(this, DepartmentActivity.class);
                // Passes the current selection, which is null before any pick.
                mIntent_dep.putExtra("mdep", mDep);
                // Request code 0 is never checked; onActivityResult reacts only to result code
                // 100.
                startActivityForResult(mIntent_dep, 0);
                overridePendingTransition(R.anim.open_in, R.anim.open_out);
                break;


            case R.id.reg_sendcode:
                // Only emptiness is checked here, not CommonUtils.isMobileNO, so any non-empty
                // text is sent as the phone number.
                if (!TextUtils.isEmpty(reg_account.getText())) {
                    getCode(reg_account.getText().toString());
                } else {
                    new MyToast(RegistActivity.this).showinfo("请输入正确的手机号码");
                }

                break;

            case R.id.regist:

                // Checks run in this order and stop at the first failure, so only one toast
                // appears. For example, a valid phone with a 5-character password shows the
                // password toast even when the code field is also empty.
                if (!CommonUtils.isMobileNO(reg_account.getText().toString())) {

                    new MyToast(RegistActivity.this).showinfo("请输入正确的手机号码");
                } else if (TextUtils.isEmpty(reg_psw.getText()) || reg_psw.getText().length() < 6) {
                    new MyToast(RegistActivity.this).showinfo("请输入6-10位密码");

                } else if (TextUtils.isEmpty(reg_verifycode.getText())) {

                    new MyToast(RegistActivity.this).showinfo("请输入验证码");

                } else if (TextUtils.isEmpty(reg_name.getText())) {

                    new MyToast(RegistActivity.this).showinfo("请填写真实姓名");
                } else if (TextUtils.isEmpty(reg_department.getText())) {

                    new MyToast(RegistActivity.this).showinfo("请选择科室");
                } else {
                    regist(reg_account.getText().toString(), reg_psw.getText().toString(), reg_verifycode.getText().toString());
                }

                break;

            case R.id.title_back_iv://回退

                finish();
                overridePendingTransition(R.anim.close_in, R.anim.close_out);

                break;

            default:
                break;

        }
    }

    /**
     * Each nested callback runs only if the previous step succeeded. A failure at verify or
     * sign-up dismisses the dialog and shows the failure toast, so the user can submit again.
     */
    private void regist(final String account, final String password, String code) {
        waitDialog = CreateDialog.waitingDialog(this);
        AVOSCloud.verifySMSCodeInBackground(code, account,
                new AVMobilePhoneVerifyCallback() {
                    @Override
                    public void done(AVException e) {
                        if (e == null) {
                            // The phone number serves as both username and mobile number, so it
                            // becomes the login name.
                            AVUser user = new AVUser();
                            user.setUsername(account);
                            user.setPassword(password);
                            user.setMobilePhoneNumber(account);

                            user.signUpInBackground(new SignUpCallback() {
                                @Override
                                public void done(AVException e) {
                                    if (e == null) {
                                        // Subscribes push notifications on a channel named by the
                                        // phone number, delivered to MyAction.
                                        PushService.subscribe(RegistActivity.this, account, MyAction.class);
                                        /**储存DoctorInformation表*/
                                        final AVObject doctorInformation = new AVObject("DoctorInformation");
                                        // Ties the profile record to the account returned by
                                        // AVUser.getCurrentUser(), alongside the typed name,
                                        // chosen department and phone.
                                        doctorInformation.put("userObject", AVUser.getCurrentUser());
                                        doctorInformation.put("name", reg_name.getText().toString());
                                        doctorInformation.put("inDepartment", mDep);
                                        doctorInformation.put("phoneNumber", account);

                                        doctorInformation.saveInBackground(new SaveCallback() {

                                            @Override
                                            public void done(AVException e) {
                                                // Dismissed before branching so the dialog closes on
                                                // both outcomes.
                                                waitDialog.dismiss();
                                                if (e == null) {
                                                    // Caches the profile in a global field;
                                                    // SplashActivity fills the same field from its query
                                                    // on later launches.
                                                    MApplication.mAvObject_userinfo = doctorInformation;
                                                    PushService.subscribe(RegistActivity.this, account, MyAction.class);
                                                    // Points the device installation's "user" field at
                                                    // the profile object; the save has no callback, so a
                                                    // failure there is not reported.
                                                    AVInstallation.getCurrentInstallation().put("user", MApplication.mAvObject_userinfo);
                                                    AVInstallation.getCurrentInstallation().saveInBackground();
                                                    new MyToast(RegistActivity.this).showinfo("注册成功");
                                                    // Clears the first-run flag so SplashActivity skips
                                                    // NewUser on the next launch.
                                                    PreferenceHelper.setFirstInApp(false);
                                                    // Closes the intro screen through its static
                                                    // reference if it is still held, so back navigation
                                                    // cannot return to it.
                                                    if (NewUser.mNewUserActivity != null) {
                                                        NewUser.mNewUserActivity.finish();
                                                    }
                                                    // Hands the department and name to MyActivity, then
                                                    // finishes so this screen leaves the back stack.
                                                    Intent mIntent = new Intent(RegistActivity.this, MyActivity.class);
                                                    mIntent.putExtra("mdep", mDep);
                                                    mIntent.putExtra("name", reg_name.getText().toString());
                                                    startActivity(mIntent);
                                                    overridePendingTransition(R.anim.open_in, R.anim.open_out);
                                                    finish();

                                                } else {
                                                    new MyToast(RegistActivity.this).showinfo("注册失败");
                                                }
                                            }
                                        });
                                    } else {
                                        CreateDialog.dismiss(RegistActivity.this, waitDialog);
                                        new MyToast(RegistActivity.this).showinfo("注册失败");
                                    }
                                }


                            });
                        } else {
                            CreateDialog.dismiss(RegistActivity.this, waitDialog);
                            new MyToast(RegistActivity.this).showinfo("注册失败");
                        }
                    }
                });
    }

    /**
     * The cooldown timer starts only after the server accepts the request; on failure the button
     * stays enabled for a retry.
     */
    private void getCode(String account) {
        AVOSCloud.requestSMSCodeInBackground(account, new RequestMobileCodeCallback() {
            @Override
            public void done(AVException e) {
                if (e != null) {
                    new MyToast(RegistActivity.this).showinfo("验证码发送失败");
                } else {
                    new MyToast(RegistActivity.this).showinfo("验证码发送成功");
                    mCountDownTimer = new countDownTimer();
                    mCountDownTimer.start();
                }
            }
        });
    }

    /**
     * Runs 60000 ms in 1000 ms ticks. The constructor disables the send button at once, and
     * onFinish re-enables it with new text.
     */
    final class countDownTimer extends CountDownTimer {
        public countDownTimer() {
            super(60000, 1000);
            mGetCode.setEnabled(false);
            mGetCode.setClickable(false);
        }

        @Override
        public final void onFinish() {
            mGetCode.setText("重新发送");
            mGetCode.setEnabled(true);
            mGetCode.setClickable(true);
        }

        @Override
        public final void onTick(long millisUntilFinished) {
            // Integer division truncates: 59999 ms left shows "59s".
            mGetCode.setText(Html.fromHtml(millisUntilFinished / 1000 + "s"));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Result code 100 means DepartmentActivity returned a department in "mdep". Any other
        // result, such as backing out, keeps the previous mDep and label.
        switch (resultCode) {
            case 100:
                mDep = data.getParcelableExtra("mdep");
                // Shows the department's "name" field, which also satisfies the submit check on
                // the label.
                reg_department.setText(mDep.getString("name"));
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The timer is null until the first successful code request; cancelling it stops ticks
        // from updating the views after the screen is gone.
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }
    }
}
