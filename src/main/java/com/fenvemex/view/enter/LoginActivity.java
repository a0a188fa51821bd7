/*
 * Signs in with a phone number and password, then prepares the session. On success it pushes a
 * log-out action to installations subscribed to the user's phone-number channel, subscribes this
 * device to that channel, and loads the user's DoctorInformation row. Only when that row exists
 * does it store the row in MApplication, link it to the current installation, open MainActivity
 * and finish. Login errors and a missing profile keep the user on this screen with a toast. The
 * waiting dialog stays up across both requests until one of these outcomes is reached.
 */
package com.fenvemex.view.enter;

import android.app.Activity;
import android.content.Intent;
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
import com.fenvemex.R;
import com.fenvemex.app.MApplication;
import com.fenvemex.notify.MyAction;
import com.fenvemex.utils.CommonUtils;
import com.fenvemex.utils.PreferenceHelper;
import com.fenvemex.widget.CreateDialog;
import com.fenvemex.widget.MDialog;
import com.fenvemex.widget.MyToast;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class LoginActivity extends BaseFragmentActivity implements
		View.OnClickListener {

	private ImageView mBack;
	private EditText mAccount;
	private EditText mPsw;
	private TextView mLogin;
	private TextView mForget;

	private TextView mTitle;
	private TextView mMenuTitle;


	/**
	 * Holds the most recently created instance, set in onCreate and cleared in onDestroy, so other
	 * screens can reach it.
	 */
	public static Activity mActivity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mActivity = this;

		setContentView(R.layout.activity_login);
		initViews();

	}

	private void initViews() {
		mBack = (ImageView) findViewById(R.id.title_back_iv);
		mBack.setOnClickListener(this);
		mTitle = (TextView) findViewById(R.id.title_text_l);
		mTitle.setText("宇健康");
		mMenuTitle = (TextView) findViewById(R.id.title_menu_tv);
		mMenuTitle.setVisibility(View.INVISIBLE);
		mMenuTitle.setOnClickListener(this);
		mMenuTitle.setText("注册");

		mAccount = (EditText) findViewById(R.id.login_account);
		mAccount.requestFocus();
		mAccount.requestFocusFromTouch();
		mPsw = (EditText) findViewById(R.id.login_psw);
		mLogin = (TextView) findViewById(R.id.login);
		mLogin.setOnClickListener(this);
		mForget = (TextView) findViewById(R.id.forget);
		mForget.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.title_back_iv:
			finish();
			overridePendingTransition(R.anim.close_in, R.anim.close_out);
			break;
		case R.id.title_menu_tv:
			Intent mIntent = new Intent(this, RegistActivity.class);
			startActivity(mIntent);
			overridePendingTransition(R.anim.open_in, R.anim.open_out);
			this.finish();
			break;
		case R.id.login:
			// Input is checked before any network call, and only the first failing check is
			// reported.
			if (!CommonUtils.isMobileNO(mAccount.getText().toString())){
				MyToast mToast=new MyToast(this);
				mToast.showinfo("请输入正确的手机号码");
			}else if(TextUtils.isEmpty(mPsw.getText())){
				MyToast mToast=new MyToast(this);
				mToast.showinfo("请输入密码");
			}else {
			login(mAccount.getText().toString(), mPsw.getText().toString());
			}
			break;
		case R.id.forget:
			Intent mIntent2 = new Intent(this, ForgetActivity.class);
			startActivity(mIntent2);
			overridePendingTransition(R.anim.open_in, R.anim.open_out);
			break;
		}

	}


	private MDialog waitDialog;
	/**
	 * 登录
	 * @param phone
	 * @param psw
	 */
	private void login(final String phone ,String psw){
		// 显示默认风格的等待窗口
		waitDialog=CreateDialog.waitingDialog(this);

		// The typed phone number is used as the username.
		AVUser.logInInBackground(phone, psw, new LogInCallback<AVUser>() {
			public void done(AVUser user, AVException e) {
				// On success the dialog stays up until the profile query ends.
				if (e != null) {
					// 登录错误
					CreateDialog.dismiss(LoginActivity.this, waitDialog);

					// Known error codes get fixed messages; any other error shows the server's
					// message text.
					switch (e.getCode()) {
					case AVException.USERNAME_PASSWORD_MISMATCH:
						MyToast mToast=new MyToast(LoginActivity.this);
						mToast.showinfo("用户名或密码错误");
						break;
					case AVException.USER_DOESNOT_EXIST:
						MyToast mToast2=new MyToast(LoginActivity.this);
						mToast2.showinfo("用户不存在");
						break;
					default:
						MyToast mToast3=new MyToast(LoginActivity.this);
						mToast3.showinfo(e.getMessage());
						break;
					}
				} else {
					// 登录成功

					MApplication.isLoging=true;
					
					//将挤人的消息通知其他终端
			        AVQuery<AVInstallation> pushQuery = AVInstallation.getQuery();
			        // Targets every installation whose channels include the user's mobile phone
			        // number, the same channel this device subscribes to just below.
			        pushQuery.whereContainedIn("channels", Arrays.asList(user.getMobilePhoneNumber()));
			        HashMap<String, Object> mdata = new HashMap<String, Object>();
			        mdata.put("action", "com.avos.LOG_OUT");
			        AVPush push = new AVPush();
			        push.setQuery(pushQuery); // 设置接收终端
			        // The payload holds only the "com.avos.LOG_OUT" action and is sent to both iOS
			        // and Android installations.
			        push.setPushToIOS(true);
			        push.setPushToAndroid(true);
			        push.setData(mdata);
			        push.sendInBackground();
			        
					// MyAction is passed as the activity to open for notifications on this
					// channel.
					PushService.subscribe(LoginActivity.this, user.getMobilePhoneNumber(), MyAction.class);
					//获取该用户资料
					AVQuery<AVObject> query = new AVQuery<AVObject>(
							"DoctorInformation");
					// The includes fetch the department, hospital, chat group and the group's
					// users together with the profile, so later code can read them without further
					// queries.
					query.include("inDepartment");
					query.include("inHospital");
					query.include("inChatGroup");
					query.include("inChatGroup.hasUsers");
					// Matches the profile row whose userObject points at the logged-in user.
					query.whereEqualTo("userObject", user);
					query.findInBackground(new FindCallback<AVObject>() {
						public void done(List<AVObject> avObjects,
										 AVException e) {
							if (e == null) {
								// On error or with no profile row the user stays on this screen
								// with a message. Only the first row is used.
								if (avObjects != null
										&& avObjects.size() != 0) {
									// 说明该用户填写了个人信息
									// 一切正常
									PreferenceHelper.setFirstInApp(false);//非首次进入界面
									
									// Closes a new-user screen that is still open, so it is not
									// left behind MainActivity.
									if(NewUser.mNewUserActivity!=null)
										NewUser.mNewUserActivity.finish();//关闭新用户界面
									
									MApplication.mAvObject_userinfo = avObjects
											.get(0);// 将user存入本地
									// 订阅频道
									PushService.subscribe(LoginActivity.this,
											phone, MyAction.class);// 同用户名订阅
									// Links this device's installation to the profile and saves it
									// without waiting for the result.
									AVInstallation.getCurrentInstallation().put(
											"user",
											MApplication.mAvObject_userinfo);
									AVInstallation.getCurrentInstallation()
											.saveInBackground();
									waitDialog.dismiss();
									// 跳转主界面
									Intent mIntent = new Intent(
											LoginActivity.this,
											MainActivity.class);
									startActivity(mIntent);
									overridePendingTransition(R.anim.open_in,
											R.anim.open_out);
									// Finishing removes the login screen from the back stack, so
									// back from MainActivity does not return here.
									finish();

								} else {
									CreateDialog.dismiss(LoginActivity.this, waitDialog);
									MyToast mToast=new MyToast(LoginActivity.this);
									mToast.showinfo("登录失败");
								}
							} else {
								CreateDialog.dismiss(LoginActivity.this, waitDialog);
								MyToast mToast=new MyToast(LoginActivity.this);
								mToast.showinfo("登录失败");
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
		// Clears the reference only if no newer instance has replaced it, so an older screen being
		// destroyed cannot null out a live one.
		if (mActivity == this) {
			mActivity = null;
		}
	}

}
