/*
 * Shows and edits a doctor's profile kept in the shared MApplication.mAvObject_userinfo record,
 * with a head image taken by camera or picked from the gallery. The "center" intent extra picks
 * the mode: center mode loads every field from the shared record and hides the submit and
 * enter-main buttons, while the other mode starts mostly blank and adds a submit button. In both
 * modes each value returned from a child editing screen is written to the shared record and saved
 * at once. Every save then re-queries DoctorInformation for the current user, with its related
 * objects included, and replaces the shared record with the first match.
 */
package com.fenvemex.view.myCenter;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.SaveCallback;
import com.facebook.drawee.view.SimpleDraweeView;
import com.fenvemex.R;
import com.fenvemex.app.MApplication;
import com.fenvemex.utils.Constant;
import com.fenvemex.utils.DensityUtil;
import com.fenvemex.utils.FileUtils;
import com.fenvemex.view.enter.BaseFragmentActivity;
import com.fenvemex.view.enter.MainActivity;
import com.fenvemex.widget.CreateDialog;
import com.fenvemex.widget.MDialog;
import com.fenvemex.widget.MyToast;

import java.io.File;
import java.util.List;

public class MyActivity extends BaseFragmentActivity implements View.OnClickListener {

	/**
	 * Read from the "center" extra in initData; besides choosing which views show, it decides
	 * whether back and a successful submit open MainActivity or simply finish with the closing
	 * animation.
	 */
	private boolean isCenter = false;

	private ImageView mBack;

	private TextView mTitle;

	private SimpleDraweeView mHeadpic;

	private LinearLayout selectHead;

	private LinearLayout enter_name;

	private LinearLayout select_department;

	private LinearLayout select_hosp;

	private LinearLayout select_level;

	private LinearLayout enter_desc;

	private LinearLayout enter_goodat;

	private LinearLayout enter_bg;

	private LinearLayout enter_win;

	private TextView mEnter;

	private LinearLayout mCenterHead;

	private TextView nameTV;

	private TextView departmentTV;

	private TextView hostital;

	private TextView level;

	private TextView desc;

	private TextView techdesc;

	private TextView background;

	private TextView windesc;

	private TextView submit;

	private Intent mIntent;

	private MDialog waitDialog;
	
	/**
	 * Selected department: comes from the "mdep" extra in the non-center mode or from a
	 * DepartmentActivity result; while null, saveData keeps whatever department the shared record
	 * already holds.
	 */
	private AVObject mDep;
	
	/**
	 * Set only from a HospActivity result and passed back to HospActivity as the current choice;
	 * while null, saveData keeps the stored hospital.
	 */
	private AVObject mHosp;
	
	/**
	 * Filled only in the non-center mode, from the "name" extra, and then used just to prefill the
	 * name row.
	 */
	private String name;

	// 拍照
	public static final int CAMERA_WITH_DATA = 3023;

	// 相册
	public static final int PHOTO_PICKED_WITH_PATH = 3022;

	/**
	 * Views must be bound before initData, because initData writes to them and changes their
	 * visibility.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my);
		initViews();
		initData();
	}

	/**
	 * Every tappable row registers this activity as its listener, so all clicks arrive in the
	 * single onClick switch keyed by view id.
	 */
	private void initViews() {
		mBack = (ImageView) findViewById(R.id.title_back_iv);
		mBack.setOnClickListener(this);

		mTitle = (TextView) findViewById(R.id.title_text_l);
		mTitle.setText("个人资料");

		mCenterHead = (LinearLayout) findViewById(R.id.center_head);
		mHeadpic = (SimpleDraweeView) findViewById(R.id.headpic);

		selectHead = (LinearLayout) findViewById(R.id.select_head);
		selectHead.setOnClickListener(this);

		enter_name = (LinearLayout) findViewById(R.id.enter_name);
		enter_name.setOnClickListener(this);
		nameTV = (TextView) findViewById(R.id.name);

		select_department = (LinearLayout) findViewById(R.id.select_department);
		select_department.setOnClickListener(this);
		departmentTV = (TextView) findViewById(R.id.department);

		select_hosp = (LinearLayout) findViewById(R.id.select_hosp);
		select_hosp.setOnClickListener(this);
		hostital = (TextView) findViewById(R.id.hostital);

		select_level = (LinearLayout) findViewById(R.id.select_level);
		select_level.setOnClickListener(this);
		level = (TextView) findViewById(R.id.level);

		enter_desc = (LinearLayout) findViewById(R.id.enter_desc);
		enter_desc.setOnClickListener(this);
		desc = (TextView) findViewById(R.id.desc);

		enter_goodat = (LinearLayout) findViewById(R.id.enter_goodat);
		enter_goodat.setOnClickListener(this);
		techdesc = (TextView) findViewById(R.id.techdesc);

		enter_bg = (LinearLayout) findViewById(R.id.enter_bg);
		enter_bg.setOnClickListener(this);
		background = (TextView) findViewById(R.id.background);

		enter_win = (LinearLayout) findViewById(R.id.enter_win);
		enter_win.setOnClickListener(this);
		windesc = (TextView) findViewById(R.id.windesc);

		mEnter = (TextView) findViewById(R.id.go_main);
		mEnter.setOnClickListener(this);

		submit = (TextView) findViewById(R.id.submit);
		submit.setOnClickListener(this);

	}

	/**
	 * Center mode hides the header, enter and submit views, shows the back arrow and fills every
	 * field from the shared record; the other mode only prefills department and name when those
	 * extras are present.
	 */
	private void initData() {
		mIntent = getIntent();
		if (mIntent != null) {
			isCenter = mIntent.getBooleanExtra("center", false);

			if (isCenter) {
				mCenterHead.setVisibility(View.GONE);
				mEnter.setVisibility(View.GONE);
				mBack.setVisibility(View.VISIBLE);
				submit.setVisibility(View.GONE);
				getData();
			}else{
				mDep = mIntent.getParcelableExtra("mdep");
				if(mDep!=null){
					departmentTV.setText(mDep.getString("name"));
				}
				name = mIntent.getStringExtra("name");
				if(!TextUtils.isEmpty(name)){
					nameTV.setText(name);
				}
			}
		}
	}

	/**
	 * Each text field falls back to "" when the stored string is missing or empty; the head image
	 * is shown as a 200x200 thumbnail URL only when a headImage file exists.
	 */
	private void getData() {
		if (MApplication.mAvObject_userinfo.getAVFile("headImage") != null) {
			mHeadpic.setImageURI(MApplication.mAvObject_userinfo
					.getAVFile("headImage").getThumbnailUrl(true, 200, 200));
		}
		nameTV.setText(TextUtils
				.isEmpty(MApplication.mAvObject_userinfo.getString("name")) ? ""
				: MApplication.mAvObject_userinfo.getString("name"));
		// The department and hospital pointers are cast to AVObject to read their name; the
		// queries after each save include both, so their name fields are fetched along with the
		// record.
		departmentTV
				.setText(MApplication.mAvObject_userinfo.get("inDepartment") == null ? ""
						: ((AVObject) (MApplication.mAvObject_userinfo
								.get("inDepartment"))).getString("name"));
		hostital.setText(MApplication.mAvObject_userinfo.get("inHospital") == null ? ""
				: ((AVObject) (MApplication.mAvObject_userinfo
						.get("inHospital"))).getString("name"));
		level.setText(TextUtils
				.isEmpty(MApplication.mAvObject_userinfo.getString("level")) ? ""
				: MApplication.mAvObject_userinfo.getString("level"));
		desc.setText(TextUtils
				.isEmpty(MApplication.mAvObject_userinfo
						.getString("description")) ? "" : MApplication.mAvObject_userinfo
				.getString("description"));
		techdesc.setText(TextUtils
				.isEmpty(MApplication.mAvObject_userinfo
						.getString("specialize")) ? "" : MApplication.mAvObject_userinfo
				.getString("specialize"));
		background.setText(TextUtils
				.isEmpty(MApplication.mAvObject_userinfo
						.getString("education")) ? "" : MApplication.mAvObject_userinfo
				.getString("education"));
		windesc.setText(TextUtils
				.isEmpty(MApplication.mAvObject_userinfo
						.getString("achievement")) ? ""
				: MApplication.mAvObject_userinfo.getString("achievement"));
	}

	/**
	 * Every editing row starts its child screen with request code 0; onActivityResult tells the
	 * results apart by result code, not request code.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_back_iv:
			onBackPressed();
			break;
		case R.id.select_head:
			showPicDialog();
			break;
		// EditActivity gets a type number and the current text: 0 is name, 1 description, 2
		// specialize, 3 education, 4 achievement; their results come back as result codes 103 to
		// 107.
		case R.id.enter_name: {
			Intent mIntent = new Intent(this, EditActivity.class);
			mIntent.putExtra("type", 0);
			mIntent.putExtra("content", nameTV.getText().toString());
			startActivityForResult(mIntent, 0);
			overridePendingTransition(R.anim.open_in, R.anim.open_out);
			break;
		}
		case R.id.select_department: {
			Intent mIntent = new Intent(this, DepartmentActivity.class);
			mIntent.putExtra("mdep", mDep);
			startActivityForResult(mIntent, 0);
			overridePendingTransition(R.anim.open_in, R.anim.open_out);
			break;
		}
		case R.id.select_hosp: {
			Intent mIntent = new Intent(this, HospActivity.class);
			mIntent.putExtra("mhosp", mHosp);
			startActivityForResult(mIntent, 0);
			overridePendingTransition(R.anim.open_in, R.anim.open_out);
			break;
		}
		case R.id.select_level: {
			Intent mIntent = new Intent(this, LevelActivity.class);
			mIntent.putExtra("mlev", level.getText().toString());
			startActivityForResult(mIntent, 0);
			overridePendingTransition(R.anim.open_in, R.anim.open_out);
			break;
		}
		case R.id.enter_desc: {
			Intent mIntent = new Intent(this, EditActivity.class);
			mIntent.putExtra("type", 1);
			mIntent.putExtra("content", desc.getText().toString());
			startActivityForResult(mIntent, 0);
			overridePendingTransition(R.anim.open_in, R.anim.open_out);
			break;
		}
		case R.id.enter_goodat: {
			Intent mIntent = new Intent(this, EditActivity.class);
			mIntent.putExtra("type", 2);
			mIntent.putExtra("content", techdesc.getText().toString());
			startActivityForResult(mIntent, 0);
			overridePendingTransition(R.anim.open_in, R.anim.open_out);
			break;
		}
		case R.id.enter_bg: {
			Intent mIntent = new Intent(this, EditActivity.class);
			mIntent.putExtra("type", 3);
			mIntent.putExtra("content", background.getText().toString());
			startActivityForResult(mIntent, 0);
			overridePendingTransition(R.anim.open_in, R.anim.open_out);
			break;
		}
		case R.id.enter_win: {
			Intent mIntent = new Intent(this, EditActivity.class);
			mIntent.putExtra("type", 4);
			mIntent.putExtra("content", windesc.getText().toString());
			startActivityForResult(mIntent, 0);
			overridePendingTransition(R.anim.open_in, R.anim.open_out);
			break;
		}
		// Only name and department are required, and both are checked on the displayed text, so a
		// department already shown from the stored record passes.
		case R.id.submit:
			if(TextUtils.isEmpty(nameTV.getText())){
				new MyToast(this).showinfo("请填写名字");
				break;
			}
			if(TextUtils.isEmpty(departmentTV.getText())){
				new MyToast(this).showinfo("请选择科室");
				break;
			}
			saveData();
			break;
		// Leaves straight for the main screen without saving, finishing this one so back does not
		// return here.
		case R.id.go_main: {
			Intent mIntent = new Intent(this, MainActivity.class);
			startActivity(mIntent);
			overridePendingTransition(R.anim.open_in, R.anim.open_out);
			finish();
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Copies every displayed value into the shared record and saves it; for department and
	 * hospital, a null selection puts the record's current value back, so nothing is cleared.
	 */
	private void saveData() {
		waitDialog = CreateDialog.waitingDialog(this);
		MApplication.mAvObject_userinfo.put("name", nameTV.getText().toString());
		MApplication.mAvObject_userinfo.put("inDepartment", mDep==null?MApplication.mAvObject_userinfo.get("inDepartment"):mDep);
		MApplication.mAvObject_userinfo.put("inHospital", mHosp==null?MApplication.mAvObject_userinfo.get("inHospital"):mHosp);
		MApplication.mAvObject_userinfo.put("level", level.getText().toString());
		MApplication.mAvObject_userinfo.put("description", desc.getText().toString());
		MApplication.mAvObject_userinfo.put("specialize", techdesc
				.getText().toString());
		MApplication.mAvObject_userinfo.put("education", background.getText()
				.toString());
		MApplication.mAvObject_userinfo.put("achievement", windesc.getText()
				.toString());

		// The save runs in the background; the wait dialog stays up until the follow-up query
		// finishes or the save fails.
		MApplication.mAvObject_userinfo.saveInBackground(new SaveCallback() {

			@Override
			public void done(AVException e) {
				if (e == null) {
					// The re-query is needed because the shared record is replaced below;
					// including department, hospital, chat group and its users keeps their fields
					// readable for getData and other screens.
					AVQuery<AVObject> query = new AVQuery<AVObject>("DoctorInformation");
					query.whereEqualTo("userObject", AVUser.getCurrentUser());
					query.include("inDepartment");
					query.include("inHospital");
					query.include("inChatGroup");
					query.include("inChatGroup.hasUsers");
					query.findInBackground(new FindCallback<AVObject>() {

						@Override
						public void done(List<AVObject> avObjects,
								AVException e) {
							// The dialog is dismissed before the error check so it closes on both
							// outcomes.
							waitDialog.dismiss();
							if (e == null) {
								// Takes the first match, so at least one DoctorInformation row
								// must point to the current user.
								MApplication.mAvObject_userinfo = avObjects
										.get(0);
								new MyToast(MyActivity.this).showinfo("信息提交成功，待审核");
								// After a first-time submit the user goes on to MainActivity; in
								// center mode the screen just closes with the closing animation.
								if(!isCenter){
									Intent mIntent = new Intent(MyActivity.this, MainActivity.class);
									startActivity(mIntent);
									overridePendingTransition(R.anim.open_in, R.anim.open_out);
									finish();
								}else{
									finish();
									overridePendingTransition(R.anim.close_in,R.anim.close_out);
								}
							} else {
								new MyToast(MyActivity.this).showinfo("信息提交失败");
							}
						}
					});
				} else {
					// A failed save skips the query, so the dialog must be closed here too.
					CreateDialog.dismiss(MyActivity.this, waitDialog);
					new MyToast(MyActivity.this).showinfo("信息提交失败");
				}

			}
		});
	}

	/**
	 * Saves one field: when av is non-null it is stored under key and value is ignored, e.g. a
	 * department result calls this with "" and the chosen AVObject. The save, re-query and record
	 * replacement follow saveData, but the screen stays open and the toast omits the
	 * pending-review note.
	 */
	private void savePartData(final String key, final String value,final AVObject av) {
		waitDialog = CreateDialog.waitingDialog(this);
		if(av==null){
			MApplication.mAvObject_userinfo.put(key, value);
		}else{
			MApplication.mAvObject_userinfo.put(key, av);
		}
		

		MApplication.mAvObject_userinfo.saveInBackground(new SaveCallback() {

			@Override
			public void done(AVException e) {
				if (e == null) {
					AVQuery<AVObject> query = new AVQuery<AVObject>("DoctorInformation");
					query.whereEqualTo("userObject", AVUser.getCurrentUser());
					query.include("inDepartment");
					query.include("inHospital");
					query.include("inChatGroup");
					query.include("inChatGroup.hasUsers");
					query.findInBackground(new FindCallback<AVObject>() {

						@Override
						public void done(List<AVObject> avObjects,
								AVException e) {
							waitDialog.dismiss();
							if (e == null) {
								MApplication.mAvObject_userinfo = avObjects
										.get(0);
								new MyToast(MyActivity.this).showinfo("信息提交成功");
							} else {
								new MyToast(MyActivity.this).showinfo("信息提交失败");
							}
						}
					});
				} else {
					CreateDialog.dismiss(MyActivity.this, waitDialog);
					new MyToast(MyActivity.this).showinfo("信息提交失败");
				}
			}
		});
	}

	/**
	 * Two independent switches: the first reacts to result codes 100 to 107 from the child
	 * screens, the second to the camera and gallery request codes. A camera or gallery result
	 * carries a standard result code, so it falls through the first switch, and a child result
	 * uses request code 0, so it falls through the second.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (resultCode) {
		case 100:
			// Codes 100 and 101 expect data with a non-null parcelable; the choice is shown at
			// once and also saved via savePartData.
			mDep = data.getParcelableExtra("mdep");
			departmentTV.setText(mDep.getString("name"));
			savePartData("inDepartment", "",mDep);
			break;
		case 101:
			mHosp = data.getParcelableExtra("mhosp");
			hostital.setText(mHosp.getString("name"));
			savePartData("inHospital", "",mHosp);
			break;
		case 102:
			level.setText(data.getStringExtra("mlev"));
			savePartData("level", data.getStringExtra("mlev"),null);
			break;
		case 103:
			// EditActivity returns its text under "context"; codes 103 to 107 map to name,
			// description, specialize, education and achievement in that order.
			nameTV.setText(data.getStringExtra("context"));
			savePartData("name", data.getStringExtra("context"),null);
			break;
		case 104:
			desc.setText(data.getStringExtra("context"));
			savePartData("description", data.getStringExtra("context"),null);
			break;
		case 105:
			techdesc.setText(data.getStringExtra("context"));
			savePartData("specialize", data.getStringExtra("context"),null);
			break;
		case 106:
			background.setText(data.getStringExtra("context"));
			savePartData("education", data.getStringExtra("context"),null);
			break;
		case 107:
			windesc.setText(data.getStringExtra("context"));
			savePartData("achievement", data.getStringExtra("context"),null);
			break;

		default:
			break;
		}

		switch (requestCode) {
		// A null intent means nothing was picked; a non-null intent without a Uri is ignored
		// without a toast.
		case PHOTO_PICKED_WITH_PATH:// 相册中取出
			if (data == null) {
				new MyToast(this).showinfo("未选取图片");
				return;
			}
			Uri mPhotoUri = data.getData();
			if (mPhotoUri != null) {
				// The content Uri is turned into a file path because setFileData uploads from an
				// absolute local path.
				String fileUtilPath = FileUtils.uri2path(this, mPhotoUri);
				setFileData(fileUtilPath);
			}

			break;
		case CAMERA_WITH_DATA:// 相机拍摄
			// The camera was told to write to this fixed path through EXTRA_OUTPUT, so the result
			// intent is not read here. A cancelled capture can leave an earlier photo at that path,
			// so the result code is checked first.
			if (resultCode != RESULT_OK) {
				new MyToast(this).showinfo("未选取图片");
				return;
			}
			// This is the same file that showPicDialog passes to the camera as its output target.
			setFileData(Constant.SDCARD_ROOT_BASE + Constant.PHOTOPATH
					+ "head.jpg");
			break;
		}
	}

	/**
	 * Uploads the image file first, then stores it as headImage on the shared record and saves
	 * that; only when both saves succeed is the preview replaced, and it is shown from the local
	 * file, not from the uploaded URL.
	 */
	private void setFileData(final String data) {
		// Empty paths and paths to files that do not exist are rejected before any dialog is
		// shown.
		if (TextUtils.isEmpty(data)) {
			new MyToast(this).showinfo("图片选取失败");
			return;
		}
		File f = new File(data);
		if (!f.exists()) {
			new MyToast(this).showinfo("图片选取失败");
			return;
		}
		try {
			// The dialog is created before the upload and closed in each callback branch; the
			// callbacks touch the UI only through runOnUiThread.
			waitDialog = CreateDialog.waitingDialog(this);
			// Whatever the picked file's name, it is uploaded under the fixed name
			// "userheadimage.png".
			final AVFile mAVFile = AVFile.withAbsoluteLocalPath(
					"userheadimage.png", data);
			mAVFile.saveInBackground(new SaveCallback() {

				@Override
				public void done(AVException e) {
					if (e == null) {
						MApplication.mAvObject_userinfo.put("headImage",
								mAVFile);
						MApplication.mAvObject_userinfo
								.saveInBackground(new SaveCallback() {

									@Override
									public void done(AVException e) {
										if (e == null) {
											MyActivity.this
													.runOnUiThread(new Runnable() {

														@Override
														public void run() {
															new MyToast(
																	MyActivity.this)
																	.showinfo("保存成功");
															mHeadpic.setImageURI(Uri.fromFile(new File(data)));
														}
													});
										} else {
											MyActivity.this
													.runOnUiThread(new Runnable() {

														@Override
														public void run() {
															new MyToast(
																	MyActivity.this)
																	.showinfo("保存失败");
														}
													});
										}
										CreateDialog.dismiss(MyActivity.this,
												waitDialog);

									}

								});
					} else {
						MyActivity.this
								.runOnUiThread(new Runnable() {

									@Override
									public void run() {
										new MyToast(
												MyActivity.this)
												.showinfo("保存失败");
									}
								});
						CreateDialog.dismiss(MyActivity.this,
								waitDialog);
					}
				}
			});
		} catch (Exception e1) {
			// Any exception while creating the upload file or starting the upload is only logged.
			Log.e("MyActivity", "error");
		}
	}

	/**
	 * Builds a bottom dialog at runtime with three 40dp rows, from top to bottom: cancel, take
	 * photo, choose from gallery; the rows share one LayoutParams object and slide in with the
	 * mystyle animation.
	 */
	private void showPicDialog() {
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		LinearLayout mLL = new LinearLayout(this);
		mLL.setLayoutParams(lp);
		mLL.setBackgroundColor(getResources().getColor(R.color.white));
		mLL.setOrientation(LinearLayout.VERTICAL);

		final AlertDialog dialog = new AlertDialog.Builder(this).setView(mLL)
				.create();
		Window window = dialog.getWindow();
		window.setGravity(Gravity.BOTTOM);
		window.setWindowAnimations(R.style.mystyle);

		LinearLayout.LayoutParams txlp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(this, 40));
		TextView mTextView = new TextView(this);
		mTextView.setText("取消");
		mTextView.setGravity(Gravity.CENTER);
		mTextView.setTextColor(getResources().getColor(R.color.tab_bg));
		mTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		mTextView.setLayoutParams(txlp);
		mLL.addView(mTextView);
		mTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});

		TextView mTextView0 = new TextView(this);
		mTextView0.setText("拍照");
		mTextView0.setGravity(Gravity.CENTER);
		mTextView0.setTextColor(getResources().getColor(R.color.tab_bg));
		mTextView0.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		mTextView0.setLayoutParams(txlp);
		mLL.addView(mTextView0);
		mTextView0.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Each photo is written to the same head.jpg, replacing any earlier capture; the
				// folder is created first so the camera has somewhere to write.
				File temp = new File(Constant.SDCARD_ROOT_BASE
						+ Constant.PHOTOPATH, "head.jpg");
				File dir = new File(Constant.SDCARD_ROOT_BASE
						+ Constant.PHOTOPATH);
				if (!dir.exists()) {
					dir.mkdirs();
				}
				Intent intent = new Intent(
						MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT,
						Uri.fromFile(temp));
				startActivityForResult(intent,
						CAMERA_WITH_DATA);

				dialog.dismiss();
			}
		});

		TextView mTextView1 = new TextView(this);
		mTextView1.setText("从相册选择");
		mTextView1.setGravity(Gravity.CENTER);
		mTextView1.setTextColor(getResources().getColor(R.color.tab_bg));
		mTextView1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		mTextView1.setLayoutParams(txlp);
		mLL.addView(mTextView1);
		mTextView1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Picks from external image storage; the returned content Uri is handled under
				// PHOTO_PICKED_WITH_PATH.
				Intent intent = new Intent(Intent.ACTION_PICK);
				intent.setDataAndType(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						"image/*");
				startActivityForResult(intent,
						PHOTO_PICKED_WITH_PATH);
				dialog.dismiss();
			}
		});

	
		dialog.show();
	}

	/**
	 * Also reached from the title back arrow. Outside center mode, leaving this screen leads to
	 * MainActivity instead of the screen before it; in center mode it finishes with the closing
	 * animation.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		 if(!isCenter){
			 Intent mIntent = new Intent(this, MainActivity.class);
				startActivity(mIntent);
				overridePendingTransition(R.anim.open_in, R.anim.open_out);
				finish();
		 }else{
			 finish();
			overridePendingTransition(R.anim.close_in,R.anim.close_out);
		 }
	}
}
