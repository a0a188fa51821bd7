/*
 * Resets a forgotten password over SMS in two steps. The send button checks the phone number and
 * asks the cloud to text a reset code. The title-bar "next" action checks the phone, the code and
 * the new password, then submits the code with the new password. A waiting dialog covers each
 * request and is dismissed in its callback. After a code is sent, an inner CountDownTimer disables
 * the send button for 60 seconds and shows the seconds left; onDestroy cancels it.
 */
package com.fenvemex.view.enter;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.RequestMobileCodeCallback;
import com.avos.avoscloud.UpdatePasswordCallback;
import com.fenvemex.R;
import com.fenvemex.utils.CommonUtils;
import com.fenvemex.widget.CreateDialog;
import com.fenvemex.widget.MDialog;
import com.fenvemex.widget.MyToast;

public class ForgetActivity extends BaseFragmentActivity implements
		View.OnClickListener {

	private ImageView mBack;
	private EditText mAccount;
	private EditText mCode;
	private TextView mVerifySend;
	private EditText mPsw;

	private TextView mTitle;
	private TextView mMenuTitle;

	/**
	 * Null until the first successful send; each successful send creates a new timer.
	 */
	private countDownTimer mCountDownTimer;// 验证码发送倒计时计时器

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forget);
		initViews();
	}

	private void initViews() {
		mBack = (ImageView) findViewById(R.id.title_back_iv);
		mBack.setVisibility(View.VISIBLE);
		mBack.setOnClickListener(this);
		mTitle = (TextView) findViewById(R.id.title_text_l);
		mTitle.setText("宇健康");
		mMenuTitle = (TextView) findViewById(R.id.title_menu_tv);
		mMenuTitle.setVisibility(View.VISIBLE);
		mMenuTitle.setOnClickListener(this);
		mMenuTitle.setText("下一步");

		mAccount = (EditText) findViewById(R.id.find_account);
		mAccount.requestFocus();
		mAccount.requestFocusFromTouch();
		mCode = (EditText) findViewById(R.id.find_verify);
		mPsw = (EditText) findViewById(R.id.new_psw);
		mVerifySend = (TextView) findViewById(R.id.find_get);
		mVerifySend.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_back_iv:
			finish();
			overridePendingTransition(R.anim.close_in, R.anim.close_out);
			break;
		case R.id.find_get:
			// The number is validated before any network call, so an invalid one only shows a
			// toast.
			if (!CommonUtils.isMobileNO(mAccount.getText().toString())){
				MyToast mToast=new MyToast(this);
				mToast.showinfo("请输入正确的手机号码");
			}else {
			getCode(mAccount.getText().toString());
			}
			break;
		case R.id.title_menu_tv:

			// Checks run in the order phone, code, password, and only the first failure is
			// reported.
			if (!CommonUtils.isMobileNO(mAccount.getText().toString())){
				MyToast mToast=new MyToast(this);
				mToast.showinfo("请输入正确的手机号码");
			}else if(TextUtils.isEmpty(mCode.getText())){
				MyToast mToast=new MyToast(this);
				mToast.showinfo("请输入验证码");
			} else if(TextUtils.isEmpty(mPsw.getText())){
				MyToast mToast=new MyToast(this);
				mToast.showinfo("请输入密码");
			}else {
				findAccount(mAccount.getText().toString(),mPsw.getText().toString(),mCode.getText().toString());
			}
			break;

		default:
			break;
		}

	}
	/**
	 * Shared by both requests; each request replaces it with a new dialog before starting.
	 */
	private MDialog waitDialog;

	/**
	 * 获取重置密码验证码
	 * @param phone
	 */
	private void getCode(String phone){
		// 显示默认风格的等待窗口
		waitDialog=CreateDialog.waitingDialog(this);
		// The countdown starts only on success, so a failed request leaves the button usable for a
		// retry.
		AVUser.requestPasswordResetBySmsCodeInBackground(phone,
				new RequestMobileCodeCallback() {
					@Override
					public void done(AVException e) {
						CreateDialog.dismiss(ForgetActivity.this, waitDialog);
						if (e == null) {
							MyToast mToast = new MyToast(ForgetActivity.this);
							mToast.showinfo("发送成功");
							mCountDownTimer=new countDownTimer();
							mCountDownTimer.start();
							// 发送成功
						} else {
							// 发送失败
							if (e.getCode() == AVException.USER_WITH_MOBILEPHONE_NOT_FOUND) {
								MyToast mToast = new MyToast(ForgetActivity.this);
								mToast.showinfo("无此用户");
							}else{
								MyToast mToast = new MyToast(ForgetActivity.this);
								mToast.showinfo("密码找回失败");
							}
						}
					}
				});
	}


	/**
	 * 找回密码
	 * @param phone
	 * @param psw
	 * @param code
	 */
	private void findAccount(String phone ,final String psw,String code){

		waitDialog=CreateDialog.waitingDialog(this);
		// The cloud call takes only the SMS code and the new password.
		AVUser.resetPasswordBySmsCodeInBackground(code,psw,new UpdatePasswordCallback() {
			public void done(AVException e) {
				CreateDialog.dismiss(ForgetActivity.this,waitDialog);
				if (e == null) {
					MyToast mToast=new MyToast(ForgetActivity.this);
					mToast.showinfo("重置密码成功");
					// On success the screen closes through the back action.
					onBackPressed();
				} else {
					// something went wrong
					MyToast mToast=new MyToast(ForgetActivity.this);
					mToast.showinfo("重置密码失败");
				}
			}
		});
	}

	/**
	 * Its constructor disables and recolours the send button, so the button is locked as soon as
	 * the timer exists, before start is called.
	 */
	final class countDownTimer extends CountDownTimer {
		public countDownTimer() {
			// 60 000 ms in total, with a tick every 1 000 ms.
			super(60 * 1000, 1000);// 参数依次为总时长,和计时的时间间隔
			mVerifySend.setEnabled(false);//设置为不可点击
			mVerifySend.setClickable(false);
			mVerifySend.setTextColor(getResources().getColor(R.color.main_bg));
			mVerifySend.setBackgroundResource(R.color.main_pressed); // 发送验证码背景颜色设置
		}
		// 计时过程显示
		@Override
		public final void onTick(long millisUntilFinished) {// 计时过程显示
			// Shows whole seconds left by integer division: 59 400 ms remaining shows "59s".
			mVerifySend.setText(Html
					.fromHtml(millisUntilFinished / 1000 + "s"));
		}

		@Override
		public final void onFinish() {// 计时完毕时触发
			// Restores the clickable look and relabels the button for resending.
			mVerifySend.setText("重新发送");
			mVerifySend.setEnabled(true);//重新设置为可点击状态
			mVerifySend.setClickable(true);
			mVerifySend.setTextColor(getResources()
					.getColor(R.color.white));
			mVerifySend.setBackgroundResource(R.color.main_bg);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling stops later ticks from updating the button of a destroyed screen.
		if (mCountDownTimer != null) {
			mCountDownTimer.cancel();
		}
	}
}
