/*
 * Runs the settings screen's two actions, clearing the cache and logging out. After confirmation,
 * clearing the cache shows a waiting dialog, requests garbage collection after 1000 ms, and closes
 * the dialog. Logout starts 500 ms after its waiting dialog appears. It logs the AVUser out,
 * closes the chat client if one is connected, and removes the user pointer from this device's
 * _Installation record. It then opens a login screen and finishes this screen, MyBaseActivity and
 * MainActivity through their static references. Which login screen opens depends on whether a chat
 * client was connected.
 */
package com.fenvemex.view.myCenter;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.leancloud.chatkit.LCChatKit;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVInstallation;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.SaveCallback;
import com.avos.avoscloud.im.v2.AVIMClient;
import com.avos.avoscloud.im.v2.AVIMException;
import com.avos.avoscloud.im.v2.callback.AVIMClientCallback;
import com.fenvemex.R;
import com.fenvemex.app.MApplication;
import com.fenvemex.view.enter.BaseFragmentActivity;
import com.fenvemex.view.enter.LoginActivity;
import com.fenvemex.view.enter.LoginedActivity;
import com.fenvemex.view.enter.MainActivity;
import com.fenvemex.widget.CreateDialog;
import com.fenvemex.widget.MDialog;

import java.util.List;

public class SettingActivity extends BaseFragmentActivity implements View.OnClickListener {
    private ImageView mBack;
	private TextView mTitle;
	private RelativeLayout mClear;
	private RelativeLayout mLogout;

	/**
	 * The confirmation dialog. Both of its buttons dismiss it through this field, which is
	 * assigned as soon as alertDialog returns.
	 */
	private MDialog mDialog;
	/**
	 * Waiting dialog shared by the clear-cache and logout paths. Every ending of either path
	 * dismisses it.
	 */
	private MDialog waitDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		initViews();
	}

	private void initViews() {
		mBack = findViewById(R.id.title_back_iv);
		mBack.setVisibility(View.VISIBLE);
		mBack.setOnClickListener(this);

		mTitle = findViewById(R.id.title_text_l);
		mTitle.setText("设置");

		mClear = findViewById(R.id.setting_clear);
		mClear.setOnClickListener(this);

		mLogout = findViewById(R.id.setting_logout);
		mLogout.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_back_iv:
			finish();
			overridePendingTransition(R.anim.close_in, R.anim.close_out);
			break;
		case R.id.setting_clear:
			//清除缓存
			mDialog = CreateDialog.alertDialog(this, "确定清除缓存？", "确定", "取消", new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					mDialog.dismiss();
					waitDialog = CreateDialog.waitingDialog(SettingActivity.this);
					// The only work done is a System.gc() request, run 1000 ms later on the main
					// thread, after which the waiting dialog closes.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							System.gc();
							waitDialog.dismiss();
						}

					}, 1000);
				}
			}, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mDialog.dismiss();
				}
			});
			break;
		case R.id.setting_logout:
			//登出
			waitDialog = CreateDialog.waitingDialog(this);
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					AVUser.logOut();
					// A chat client is closed only when it exists and has a client id; that path
					// ends on LoginedActivity with the cached profile. Otherwise the installation
					// cleanup runs directly and ends on LoginActivity.
					if (LCChatKit.getInstance() != null
							&& LCChatKit.getInstance().getClient() != null
							&& LCChatKit.getInstance().getClient().getClientId() != null) {
						LCChatKit.getInstance().close(new AVIMClientCallback() {

							@Override
							public void done(AVIMClient avimClient, AVIMException e) {
								// Finds this device's installation record by installationId, so
								// the user pointer can be removed from it.
								AVQuery<AVObject> q = new AVQuery<AVObject>(
										"_Installation");
								q.whereEqualTo(
										"installationId",
										AVInstallation.getCurrentInstallation()
												.getInstallationId());
								q.findInBackground(new FindCallback<AVObject>() {

									@Override
									public void done(List<AVObject> avObjects, AVException findError) {
										if (findError == null && !avObjects.isEmpty()) {
											// Only the first matching record is changed.
											avObjects.get(0).remove("user");
											avObjects.get(0).saveInBackground(new SaveCallback() {

												@Override
												public void done(AVException saveError) {
													// saveError is not checked, so the screens switch
													// whether or not the save succeeded.
													waitDialog.dismiss();
													Intent mIntent = new Intent(SettingActivity.this,
															LoginedActivity.class);
													// The cached profile is passed on as "userinfo", so
													// LoginedActivity gets it even though the user has
													// logged out.
													mIntent.putExtra("userinfo", MApplication.mAvObject_userinfo);
													startActivity(mIntent);
													// Finishes the profile and main screens, so pressing
													// Back on the login screen does not return to them.
													MyBaseActivity.mMyBaseActivity.finish();
													MainActivity.mMainActivity.finish();
													SettingActivity.this.finish();
												}
											});
										} else {
											// When this device's record can't be read or isn't
											// there, logout goes on as it does after a failed save.
											waitDialog.dismiss();
											Intent mIntent = new Intent(SettingActivity.this,
													LoginedActivity.class);
											mIntent.putExtra("userinfo", MApplication.mAvObject_userinfo);
											startActivity(mIntent);
											MyBaseActivity.mMyBaseActivity.finish();
											MainActivity.mMainActivity.finish();
											SettingActivity.this.finish();
										}
									}
								});
							}
						});
					} else {
						// No connected chat client: the same installation cleanup runs, but it
						// ends on LoginActivity with no profile extra.
						AVQuery<AVObject> q = new AVQuery<AVObject>(
								"_Installation");
						q.whereEqualTo(
								"installationId",
								AVInstallation.getCurrentInstallation()
										.getInstallationId());
						q.findInBackground(new FindCallback<AVObject>() {

							@Override
							public void done(List<AVObject> avObjects, AVException findError) {
								if (findError == null && !avObjects.isEmpty()) {
									avObjects.get(0).remove("user");
									avObjects.get(0).saveInBackground(new SaveCallback() {

										@Override
										public void done(AVException saveError) {
											waitDialog.dismiss();
											Intent mIntent = new Intent(
													SettingActivity.this,
													LoginActivity.class);
											startActivity(mIntent);
											MyBaseActivity.mMyBaseActivity
													.finish();
											MainActivity.mMainActivity.finish();
											SettingActivity.this.finish();
										}
									});
								} else {
									// As in the chat-client branch, a failed or empty lookup skips
									// the save and goes straight to the login screen.
									waitDialog.dismiss();
									Intent mIntent = new Intent(
											SettingActivity.this,
											LoginActivity.class);
									startActivity(mIntent);
									MyBaseActivity.mMyBaseActivity
											.finish();
									MainActivity.mMainActivity.finish();
									SettingActivity.this.finish();
								}
							}
						});
					}
				}
			}, 500);
			break;
		default:
			break;
		}
	}
}
