/*
 * Shows the signed-in doctor's profile header (head image, name and department) and opens the
 * profile, article and settings screens. The header is drawn from the shared cached profile in
 * MApplication.mAvObject_userinfo. Each onResume draws that cache at once, then starts a DoctorAPI
 * request whose result replaces the cache and redraws the header. onPause disposes the request, so
 * a paused screen is not updated. The static mMyBaseActivity reference lets SettingActivity finish
 * this screen during logout.
 */
package com.fenvemex.view.myCenter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVObject;
import com.facebook.drawee.view.SimpleDraweeView;
import com.health.app.leancloud.data.api.DoctorAPI;
import com.health.app.leancloud.data.bean.YjkDoctorBean;
import com.health.app.leancloud.data.manager.APIManager;
import com.fenvemex.R;
import com.fenvemex.app.MApplication;
import com.fenvemex.view.enter.BaseFragmentActivity;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

public class MyBaseActivity extends BaseFragmentActivity implements View.OnClickListener {
    private ImageView mBack;
	private TextView mTitle;
	private RelativeLayout mCenter;
	private RelativeLayout mSetting;
	private RelativeLayout mArtical;

	/**
	 * Assigned in onCreate. SettingActivity calls finish on it when logging out, so this screen
	 * does not stay on the back stack.
	 */
	public static Activity mMyBaseActivity;
	private SimpleDraweeView mhead;
	private TextView name;
	private TextView department;
	/**
	 * Holds the profile request started in the latest onResume; onPause disposes it.
	 */
	private Disposable mRefresh;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_base);
		mMyBaseActivity = this;
		initViews();
	}

	private void initViews() {
		mBack = findViewById(R.id.title_back_iv);
		mBack.setVisibility(View.VISIBLE);
		mBack.setOnClickListener(this);

		mTitle = findViewById(R.id.title_text_l);
		mTitle.setText("个人中心");

		mCenter = findViewById(R.id.head);
		mCenter.setOnClickListener(this);

		mSetting = findViewById(R.id.setting_info);
		mSetting.setOnClickListener(this);

		mArtical = findViewById(R.id.setting_artical);
		mArtical.setOnClickListener(this);

		mhead = findViewById(R.id.headpic);
		name = findViewById(R.id.name);
		department = findViewById(R.id.department);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Draws the cached profile first, so the header is not blank while the request runs.
		setData();
		// A good response overwrites the shared cached profile, which SettingActivity also reads
		// at logout, and the header is drawn again from it.
		mRefresh = APIManager.getAPI(DoctorAPI.class)
				.getYjkDoctor(true)
				.subscribe(new Consumer<YjkDoctorBean>() {
					@Override
					public void accept(YjkDoctorBean yjkDoctorBean) throws Exception {
						// A null or empty bean leaves the cache and the header unchanged.
						if (yjkDoctorBean != null && !yjkDoctorBean.isNull()) {
							MApplication.mAvObject_userinfo = yjkDoctorBean._ref_doctorInformation;
							setData();
						}
					}
				}, new Consumer<Throwable>() {
					@Override
					public void accept(Throwable throwable) throws Exception {
						// A failed refresh keeps the cached profile on screen.
					}
				});
	}

	@Override
	protected void onPause() {
		super.onPause();
		// onResume requests the profile again.
		mRefresh.dispose();
	}

	/**
	 * Reads only the shared cache. When the cache is null nothing is set, and the views keep
	 * whatever they showed before.
	 */
	private void setData() {
		if (MApplication.mAvObject_userinfo != null) {
			// The image is requested as a 200x200 thumbnail URL. With no headImage file, the
			// previous image stays.
			if (MApplication.mAvObject_userinfo.getAVFile("headImage") != null) {
				mhead.setImageURI(MApplication.mAvObject_userinfo.getAVFile("headImage").getThumbnailUrl(true, 200, 200));
			}
			name.setText(MApplication.mAvObject_userinfo.getString("name"));
			// inDepartment holds another object whose own "name" is shown. When it is missing, the
			// department shows an empty string.
			department.setText(MApplication.mAvObject_userinfo.get("inDepartment") == null ? ""
					: ((AVObject) MApplication.mAvObject_userinfo.get("inDepartment")).getString("name"));
		}
	}

	@Override
	public void onClick(View v) {
		Intent mIntent = null;
		switch (v.getId()) {
		case R.id.title_back_iv:
			finish();
			// Back uses the close animations, while the forward links below use the open ones.
			overridePendingTransition(R.anim.close_in, R.anim.close_out);
			break;
		case R.id.head:
			//个人信息
			mIntent = new Intent(this, MyActivity.class);
			// MyActivity receives the boolean extra "center" set to true.
			mIntent.putExtra("center", true);
			startActivity(mIntent);
			overridePendingTransition(R.anim.open_in, R.anim.open_out);
			break;

		case R.id.setting_artical:
			//文章
			mIntent = new Intent(this, ArcticalActivity.class);
			startActivity(mIntent);
			overridePendingTransition(R.anim.open_in, R.anim.open_out);
			break;

		case R.id.setting_info:
			//设置
			mIntent = new Intent(this, SettingActivity.class);
			startActivity(mIntent);
			overridePendingTransition(R.anim.open_in, R.anim.open_out);
			break;

		default:
			break;
		}
	}
}
