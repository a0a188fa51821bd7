/*
 * Shows the sign-in screen for a returning user, prefilled with a phone number and avatar taken
 * either from a passed "userinfo" record or from the saved preference string. onCreate resolves
 * name and head first, then initViews binds the views and loads the avatar, and onClick routes to
 * register, back, forgot-password or login. login signs in through AVUser, pushes a log-out action
 * to installations on the phone channel, subscribes this device, then looks up the
 * DoctorInformation record before opening MainActivity. mActivity is a static handle to this
 * screen that onDestroy clears.
 */
package com.fenvemex.view.enter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVInstallation;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVPush;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.LogInCallback;
import com.avos.avoscloud.PushService;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.fenvemex.R;
import com.fenvemex.app.MApplication;
import com.fenvemex.notify.MyAction;
import com.fenvemex.utils.CommonUtils;
import com.fenvemex.utils.DensityUtil;
import com.fenvemex.utils.PreferenceHelper;
import com.fenvemex.widget.CreateDialog;
import com.fenvemex.widget.MDialog;
import com.fenvemex.widget.MyToast;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class LoginedActivity extends BaseFragmentActivity implements View.OnClickListener {

    /**
     * Static so other screens can reach and finish this one; it holds the newest instance until
     * onDestroy clears it.
     */
    public static Activity mActivity;
    private TextView mMenuTitle, mLogin, mForget, mAccount, mTitle;
    private SimpleDraweeView headpic;
    private DraweeController controller;
    private EditText mPsw;
    /**
     * name is the phone number shown as the account; head is the avatar URL, left null when the
     * activity starts without a "userinfo" extra.
     */
    private String name, head;
    private AVObject mUserinfo;

    private MDialog waitDialog;
    private ImageView mBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;
        setContentView(R.layout.activity_logined);
        // With a passed record, the phone and avatar URL are saved as "phone:url", so a later
        // start without the extra can still show the account.
        if (getIntent() != null && getIntent().getParcelableExtra("userinfo") != null) {
            mUserinfo = getIntent().getParcelableExtra("userinfo");
            name = mUserinfo.getString("phoneNumber");
            if (mUserinfo.getAVFile("headImage") != null) {
                head = mUserinfo.getAVFile("headImage").getUrl();
            } else {
                head = "";
            }
            PreferenceHelper.setUserInfo(name + ":" + head);
        } else {
            name = PreferenceHelper.getUserInfo().split(":")[0];
        }
        initViews();
    }

    private void initViews() {
        mBack = (ImageView) findViewById(R.id.title_back_iv);
        mBack.setOnClickListener(this);
        mTitle = (TextView) findViewById(R.id.title_text_l);
        mTitle.setText("宇健康");
        mMenuTitle = (TextView) findViewById(R.id.title_menu_tv);
        mMenuTitle.setVisibility(View.VISIBLE);
        mMenuTitle.setOnClickListener(this);
        mMenuTitle.setText("注册");
        headpic = (SimpleDraweeView) findViewById(R.id.headpic);
        // head stays null on the preference path, so the empty check passes "" instead, because
        // Uri.parse throws on null. The image is decoded at 80dp square, converted to pixels for
        // the current density.
        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(TextUtils.isEmpty(head) ? "" : head))
                .setResizeOptions(new ResizeOptions(DensityUtil.dip2px(this, 80), DensityUtil.dip2px(this, 80)))
                .build();
        controller = Fresco.newDraweeControllerBuilder()
                .setImageRequest(request)
                .build();
        headpic.setController(controller);
        mAccount = (TextView) findViewById(R.id.login_account);
        mAccount.setText(name);
        mPsw = (EditText) findViewById(R.id.login_psw);
        // Focus goes to the password field because the account is fixed text, not an input.
        mPsw.requestFocus();
        mPsw.requestFocusFromTouch();
        mLogin = (TextView) findViewById(R.id.login);
        mLogin.setOnClickListener(this);
        mForget = (TextView) findViewById(R.id.forget);
        mForget.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_menu_tv:
                // Registration replaces this screen and finishes it, while forgot-password below
                // leaves it on the back stack, so returning from there lands here.
                Intent mIntent = new Intent(LoginedActivity.this, RegistActivity.class);
                startActivity(mIntent);
                overridePendingTransition(R.anim.open_in, R.anim.open_out);
                finish();
                break;
            case R.id.title_back_iv:
                finish();
                overridePendingTransition(R.anim.close_in, R.anim.close_out);
                break;
            case R.id.login:
                // The account text is the stored phone. A value that fails the mobile-number
                // check, such as the "" from an empty preference, stops here with a toast before
                // any network call.
                if (CommonUtils.isMobileNO(mAccount.getText().toString())) {
                    if (TextUtils.isEmpty(mPsw.getText())) {
                        new MyToast(this).showinfo("请输入密码");
                    } else {
                        login(mAccount.getText().toString(), mPsw.getText().toString());
                    }
                } else {
                    new MyToast(this).showinfo("请输入正确的手机号码");
                }
                break;
            case R.id.forget:
                Intent mIntent1 = new Intent(LoginedActivity.this, ForgetActivity.class);
                startActivity(mIntent1);
                overridePendingTransition(R.anim.open_in, R.anim.open_out);

                break;
            default:
                break;
        }

    }


    private void login(final String phone, String psw) {
        // The waiting dialog stays up across both asynchronous steps and is dismissed on each
        // outcome that ends the attempt.
        waitDialog = CreateDialog.waitingDialog(LoginedActivity.this);
        AVUser.logInInBackground(phone, psw, new LogInCallback<AVUser>() {

            @Override
            public void done(final AVUser user, AVException e) {
                if (e != null) {
                    CreateDialog.dismiss(LoginedActivity.this, waitDialog);
                    // Only a password mismatch and a missing user get a message; any other error
                    // code just closes the dialog.
                    switch (e.getCode()) {
                        case AVException.USERNAME_PASSWORD_MISMATCH:
                            new MyToast(LoginedActivity.this).showinfo("用户名或密码错误");
                            break;
                        case AVException.USER_DOESNOT_EXIST:
                            new MyToast(LoginedActivity.this).showinfo("用户不存在");
                            break;
                        default:
                            break;
                    }
                } else {
                    MApplication.isLoging = true;
                    //关闭所有设备，除了本设备
                    AVQuery<AVInstallation> pushQuery = AVInstallation.getQuery();
                    // Targets the installations whose channels include this user's phone number;
                    // the push is sent before this device subscribes a few lines below.
                    pushQuery.whereContainedIn("channels", Arrays.asList(user.getMobilePhoneNumber()));
                    HashMap<String, Object> mdata = new HashMap<String, Object>();
                    mdata.put("action", "com.avos.LOG_OUT");
                    AVPush push = new AVPush();
                    push.setQuery(pushQuery);
                    push.setPushToIOS(true);
                    push.setPushToAndroid(true);
                    push.setData(mdata);
                    push.sendInBackground();
                    PushService.subscribe(LoginedActivity.this, user.getMobilePhoneNumber(), MyAction.class);
                    // Signing in alone is not enough: the user must also have a DoctorInformation
                    // row pointing to it. The include calls fetch the department, hospital, chat
                    // group and that group's users in the same query, so the stored record carries
                    // them.
                    AVQuery<AVObject> query = new AVQuery<AVObject>("DoctorInformation");
                    query.include("inDepartment");
                    query.include("inHospital");
                    query.include("inChatGroup");
                    query.include("inChatGroup.hasUsers");
                    query.whereEqualTo("userObject", user);
                    query.findInBackground(new FindCallback<AVObject>() {
                        @Override
                        public void done(List<AVObject> avObjects, AVException e) {
                            // An empty list is treated the same as an error, so a user with no
                            // matching record sees the generic failure toast and stays here. With
                            // several matches, only the first is kept.
                            if (e == null && !avObjects.isEmpty()) {
                                PreferenceHelper.setFirstInApp(false);
                                // A new-user screen that is still open is closed so it is not left
                                // behind MainActivity.
                                if (NewUser.mNewUserActivity != null) {
                                    NewUser.mNewUserActivity.finish();
                                }
                                MApplication.mAvObject_userinfo = avObjects.get(0);
                                // phone is the account text already checked as a mobile number, so
                                // this is the same phone-number channel as the earlier subscribe.
                                PushService.subscribe(LoginedActivity.this, phone, MyAction.class);
                                // Stores the doctor record, not the AVUser, in this installation's
                                // "user" field and saves it without waiting for the result.
                                AVInstallation.getCurrentInstallation().put("user", MApplication.mAvObject_userinfo);
                                AVInstallation.getCurrentInstallation().saveInBackground();
                                waitDialog.dismiss();
                                Intent mIntent = new Intent(LoginedActivity.this, MainActivity.class);
                                startActivity(mIntent);
                                overridePendingTransition(R.anim.open_in, R.anim.open_out);
                                finish();
                            } else {
                                CreateDialog.dismiss(LoginedActivity.this, waitDialog);
                                new MyToast(LoginedActivity.this).showinfo("登录失败");
                            }
                        }
                    });
                }
            }


        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A newer instance may already have replaced the static handle; clearing it only when it
        // still points here keeps that newer reference.
        if (mActivity == this) {
            mActivity = null;
        }
    }

}
