/*
 * Edits a diagnostic summary with four text fields (title, summary, result and overall result) and
 * saves it as a DiagnosticRecord. Tapping a field row opens EditActivity with a type code from 5
 * to 8 and the current text. onActivityResult maps result codes 108 to 111 back to the same four
 * fields. Submit needs a non-empty title. It looks up the member who created the conversation
 * named by the "cid" extra, then saves the record with the current user as doctor and that member
 * as patient. A record passed in the "data" extra is updated instead of a new one being created.
 */
package com.fenvemex.view.myCenter;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.SaveCallback;
import com.health.app.leancloud.data.api.ConversationAPI;
import com.health.app.leancloud.data.bean.YjkUserBean;
import com.health.app.leancloud.data.manager.APIManager;
import com.fenvemex.R;
import com.fenvemex.view.enter.BaseFragmentActivity;
import com.fenvemex.widget.CreateDialog;
import com.fenvemex.widget.MDialog;
import com.fenvemex.widget.MyToast;
import com.fenvemex.widget.WheelView;

import io.reactivex.functions.Consumer;

import java.util.ArrayList;

public class WriteActivity extends BaseFragmentActivity implements View.OnClickListener {
    private static final String TAG = "WriteActivity";
    private ImageView mBack;
	private TextView mTitle;
	private TextView mTitleMenu;
	private TextView mDescTitle;
	private TextView mDescSub;
	private TextView mDescWay;
	private TextView mDescTotalWay;
	private LinearLayout enter_title;
	private LinearLayout enter_sub;
	private LinearLayout enter_way;
	private LinearLayout enter_total_way;
	/**
	 * Conversation id from the "cid" extra. submit() uses it to look up the conversation's
	 * creating member.
	 */
	private String cid;
	private MDialog waitDialog;
	/**
	 * Existing record from the "data" extra. When present, it fills the fields here and submit()
	 * overwrites it.
	 */
	private AVObject data;

	private View outerView;
	private WheelView wva;
	private AlertDialog dialog;
	private ArrayList<String> mRelaship;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_write);
		mBack = findViewById(R.id.title_back_iv);
		mBack.setVisibility(View.VISIBLE);
		mBack.setOnClickListener(this);

		mTitle = findViewById(R.id.title_text_l);
		mTitle.setText("写总结");

		mTitleMenu = findViewById(R.id.title_menu_tv);
		mTitleMenu.setVisibility(View.VISIBLE);
		mTitleMenu.setText("提交");
		mTitleMenu.setOnClickListener(this);
        
		cid = getIntent().getStringExtra("cid");
		data = getIntent().getParcelableExtra("data");
		enter_title = (LinearLayout) findViewById(R.id.enter_title);
		enter_title.setOnClickListener(this);
		enter_sub = (LinearLayout) findViewById(R.id.enter_sub);
		enter_sub.setOnClickListener(this);
		enter_way = (LinearLayout) findViewById(R.id.enter_way);
		enter_way.setOnClickListener(this);
		enter_total_way = (LinearLayout) findViewById(R.id.enter_total_way);
		enter_total_way.setOnClickListener(this);
		mDescTitle = (TextView) findViewById(R.id.desctitle);
		mDescWay = (TextView) findViewById(R.id.descway);
		mDescTotalWay = (TextView) findViewById(R.id.desctotalway);
		mDescSub = (TextView) findViewById(R.id.descsub);

		outerView = LayoutInflater.from(this).inflate(R.layout.pop_relationship_item, null);
		wva = (WheelView) outerView.findViewById(R.id.wheel_view_wv);
		wva.setOffset(1);
		dialog = new AlertDialog.Builder(this)
				.setView(outerView).create();
		Window window = dialog.getWindow();
		window.setGravity(Gravity.BOTTOM);
		window.setWindowAnimations(R.style.mystyle);
		// A missing key gives null, which TextView shows as empty text.
		if(data != null){
			mDescTitle.setText(data.getString("title"));
			mDescSub.setText(data.getString("summary"));
			mDescWay.setText(data.getString("result"));
			mDescTotalWay.setText(data.getString("allresult"));
		}
	}

	@Override
	public void onClick(View v) {
		Intent mIntent = null;
		switch (v.getId()) {
		case R.id.title_back_iv:
			finish();
			overridePendingTransition(R.anim.close_in, R.anim.close_out);
			break;
		case R.id.title_menu_tv:
			//创建病历
			if(TextUtils.isEmpty(mDescTitle.getText())){
				new MyToast(this).showinfo("请填写标题");
			}else{
				submit();
			}
			break;
		case R.id.enter_title:
			mIntent = new Intent(this, EditActivity.class);
			// Every field uses request code 0, so the edited field is told apart on return only by
			// EditActivity's result code, 108 for type 5 through 111 for type 8.
			mIntent.putExtra("type", 5);
			mIntent.putExtra("content", mDescTitle.getText().toString());
			startActivityForResult(mIntent, 0);
			overridePendingTransition(R.anim.open_in, R.anim.open_out);
			break;
		case R.id.enter_sub:
			mIntent = new Intent(this, EditActivity.class);
			mIntent.putExtra("type", 6);
			mIntent.putExtra("content", mDescSub.getText().toString());
			startActivityForResult(mIntent, 0);
			overridePendingTransition(R.anim.open_in, R.anim.open_out);
			break;
		case R.id.enter_way:
			mIntent = new Intent(this, EditActivity.class);
			mIntent.putExtra("type", 7);
			mIntent.putExtra("content", mDescWay.getText().toString());
			startActivityForResult(mIntent, 0);
			overridePendingTransition(R.anim.open_in, R.anim.open_out);
			break;
		case R.id.enter_total_way:
			mIntent = new Intent(this, EditActivity.class);
			mIntent.putExtra("type", 8);
			mIntent.putExtra("content", mDescTotalWay.getText().toString());
			startActivityForResult(mIntent, 0);
			overridePendingTransition(R.anim.open_in, R.anim.open_out);
			break;

		default:
			break;
		}
	}

	private void submit() {
		// The waiting dialog closes on each of the four exits: an empty bean, a successful save, a
		// failed save, and a request error.
		waitDialog = CreateDialog.waitingDialog(this);
		APIManager.getAPI(ConversationAPI.class)
				.getConversationCreateMember(cid)
				.subscribe(new Consumer<YjkUserBean>() {
					@Override
					public void accept(YjkUserBean yjkUserBean) throws Exception {
						// No member created the conversation: there is nobody to file it under.
						if (yjkUserBean.isNull()) {
							waitDialog.dismiss();
							new MyToast(WriteActivity.this).showinfo("提交失败");
							return;
						}
						AVObject diagnosticRecord;
						// Reusing the passed record makes the save update it; otherwise a new
						// DiagnosticRecord object is created.
						if (data != null){
							diagnosticRecord = data;
						}else {
							diagnosticRecord = new AVObject("DiagnosticRecord");
						}
						diagnosticRecord.put("title", mDescTitle.getText().toString());
						diagnosticRecord.put("summary", mDescSub.getText().toString());
						diagnosticRecord.put("result", mDescWay.getText().toString());
						diagnosticRecord.put("allresult", mDescTotalWay.getText().toString());
						// The doctor is the current user. The patient and user pointers come from
						// the conversation creator's bean.
						diagnosticRecord.put("doctor", AVUser.getCurrentUser());
						diagnosticRecord.put("patient", yjkUserBean._ref_members);
						diagnosticRecord.put("user", yjkUserBean._ref__AVUser);
						diagnosticRecord.saveInBackground(new SaveCallback() {
							@Override
							public void done(AVException e) {
								// The waiting dialog closes either way. The screen finishes only
								// after a successful save.
								if (e == null) {
									waitDialog.dismiss();
									finish();
								} else {
									waitDialog.dismiss();
									new MyToast(WriteActivity.this).showinfo("提交失败");
								}
							}
						});
					}
				}, new Consumer<Throwable>() {
					@Override
					public void accept(Throwable throwable) throws Exception {
						waitDialog.dismiss();
						new MyToast(WriteActivity.this).showinfo("提交失败");
					}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Dispatch uses resultCode, not requestCode, and any other code leaves the fields
		// unchanged. For example, a return with 109 and "context" set to "abc" sets the summary
		// text to "abc".
		switch(resultCode){
		case 108:
			mDescTitle.setText(data.getStringExtra("context"));
			break;
		case 109:
			mDescSub.setText(data.getStringExtra("context"));
			break;
		case 110:
			mDescWay.setText(data.getStringExtra("context"));
			break;
		case 111:
			mDescTotalWay.setText(data.getStringExtra("context"));
			break;
		}
	}
}
