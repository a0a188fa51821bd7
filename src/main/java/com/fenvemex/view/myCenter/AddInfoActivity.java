/*
 * Collects one medical record entry (a title, a chosen department, a case description and optional
 * photos) and saves it as a Document object through the AVOS cloud SDK. Photos are picked in a
 * MultiPickResultView. Each time a pick returns, every selected photo is uploaded, and the
 * successful uploads collect in mFiles. A result with code 100 brings back the department chosen
 * in DepartmentActivity, which fills mDep and the department label. Submit calls saveDoc only
 * after the title, department and description checks pass.
 */
package com.fenvemex.view.myCenter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.SaveCallback;
import com.fenvemex.R;
import com.fenvemex.app.MApplication;
import com.fenvemex.view.enter.BaseFragmentActivity;
import com.fenvemex.widget.CreateDialog;
import com.fenvemex.widget.MDialog;
import com.fenvemex.widget.MyToast;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import me.iwf.photopicker.widget.MultiPickResultView;

public class AddInfoActivity extends BaseFragmentActivity implements View.OnClickListener {

    private ImageView mBack;
    private TextView mTitle, mMenuTitle;
    private Activity mActivity;
    private EditText mDesc;
    private TextView departmentTV;
    private TextView mDocTitle;
    private LinearLayout select_department;
    private MultiPickResultView recyclerView;
    public static final int PHOTO_PICKED_WITH_DATA = 3021;
    public static final int PHOTO_PICKED_WITH_PATH = 3022;
    public static final int CAMERA_WITH_DATA = 3023;
    /**
     * mDep is the chosen department and stays null until one comes back, which blocks submission.
     * mData and member arrive as Parcelable extras and are stored on the document as owner and
     * patient.
     */
    private AVObject mDep, mData, member;
    private String filename;
    private List<String> picurls;
    private List<AVFile> mFiles;
    /**
     * Holds the most recently opened waiting dialog. The upload callbacks and the save callback
     * each dismiss whatever this field refers to when they run.
     */
    private MDialog waitDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_info);
        mActivity = this;
        mData = getIntent().getParcelableExtra("data");
        member = getIntent().getParcelableExtra("member");
        initViews();
    }

    private void initViews() {

        mBack = (ImageView) findViewById(R.id.title_back_iv);
        mBack.setVisibility(View.VISIBLE);
        mBack.setOnClickListener(this);

        mTitle = (TextView) findViewById(R.id.title_text_l);
        mTitle.setText("医疗档案");

        mMenuTitle = (TextView) findViewById(R.id.submit);
        mMenuTitle.setOnClickListener(this);

        picurls = new ArrayList<String>();

        mFiles = new ArrayList<AVFile>();
        recyclerView = (MultiPickResultView) findViewById(R.id.recycler_view);
        // The picker starts with a null photo list. Its results reach this activity's
        // onActivityResult, which passes them back to the view.
        recyclerView.init(this, 1, null);

        select_department = (LinearLayout) findViewById(R.id.select_department);
        select_department.setOnClickListener(this);

        departmentTV = (TextView) findViewById(R.id.department);
        mDocTitle = (TextView) findViewById(R.id.name);

        mDesc = (EditText) findViewById(R.id.mdesc);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_back_iv:
                finish();
                break;
            case R.id.submit:

                // The checks run in a fixed order and stop at the first one that fails, so a tap
                // shows at most one toast: title first, then department, then description.
                if (TextUtils.isEmpty(mDocTitle.getText())) {
                    new MyToast(this).showinfo("请输入标题");
                } else if (mDep == null) {
                    new MyToast(this).showinfo("请选择科室");
                } else if (TextUtils.isEmpty(mDesc.getText())) {
                    new MyToast(this).showinfo("请填写病例");
                } else {
                    saveDoc();
                }
                break;
            case R.id.select_department:
                Intent mIntent = new Intent(AddInfoActivity.this, DepartmentActivity.class);
                // The current selection, which may be null, is sent along. The chosen department
                // comes back through onActivityResult.
                mIntent.putExtra("mdep", mDep);
                startActivityForResult(mIntent, 0);
                overridePendingTransition(R.anim.open_in, R.anim.open_out);
                break;

            default:
                break;
        }
    }

    /**
     * Department is stored as the displayed name text, not as the mDep object. "files" is set only
     * when at least one upload has succeeded, so a document without photos has no files field.
     */
    private void saveDoc() {
        // The dialog opens before the save, and the save callback closes it on both success and
        // failure.
        waitDialog = CreateDialog.waitingDialog(this);
        Log.e("mAVFile", "" + picurls.size());
        AVObject document = new AVObject("Document");
        document.put("patient", member);
        document.put("doctor", MApplication.mAvObject_userinfo);
        document.put("owner", mData);
        // Both type and title are filled from the same title field.
        document.put("type", mDocTitle.getText().toString());
        document.put("title", mDocTitle.getText().toString());
        // mFiles holds only uploads whose callbacks have already returned with success. A submit
        // made while uploads are pending stores just those.
        if (mFiles.size() > 0) {
            document.put("files", mFiles);
        }
        document.put("department", departmentTV.getText().toString());
        document.put("descriptionRemark", mDesc.getText().toString());
        // On success the activity finishes. On failure it stays open with the form filled in, so
        // the user can submit again.
        document.saveInBackground(new SaveCallback() {

            @Override
            public void done(AVException e) {
                if (e == null) {
                    new MyToast(AddInfoActivity.this).showinfo("提交成功");
                    waitDialog.dismiss();
                    AddInfoActivity.this.finish();
                } else {
                    Log.e("AVException", e.getMessage());
                    waitDialog.dismiss();
                    new MyToast(AddInfoActivity.this).showinfo("提交失败");
                }
            }
        });
    }

    /**
     * Counts the photos of the current batch that have reported: finished upload callbacks and
     * photos that could not be opened. It is reset to 0 once every photo has reported.
     */
    int count = 0;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Branches on the result code, not the request code: RESULT_OK is handled as a finished
        // photo pick, and 100 as a returned department.
        switch (resultCode) {
            case Activity.RESULT_OK:// 选取照片完成
                // Forwarding the result first lets the picker view update its photo list, which
                // the loop below then reads.
                recyclerView.onActivityResult(requestCode, resultCode, data);
                AVFile mAVFile;
                waitDialog = CreateDialog.waitingDialog(this);
                // The selection holds the earlier photos too, so all of them are uploaded again.
                mFiles.clear();
                for (int i = 0; i < recyclerView.getPhotos().size(); i++) {
                    try {
                        // Each file is named by the current time in milliseconds and read from the
                        // photo's absolute local path. A path that cannot be opened throws here,
                        // before any upload starts.
                        mAVFile = AVFile.withAbsoluteLocalPath(System.currentTimeMillis() + "",
                                recyclerView.getPhotos().get(i));

                        final AVFile finalMAVFile = mAVFile;
                        mAVFile.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(AVException e) {
                                // Counted whether or not the upload failed, and added to
                                // mFiles only when it succeeded. The dialog closes once every
                                // photo has reported.
                                count++;
                                if (e == null) {
                                    mFiles.add(finalMAVFile);
                                }
                                // Example: with three photos where one failed to open, the catch
                                // block adds 1 and the two callbacks bring count to 3, so the last
                                // callback closes the dialog and resets the counter.
                                if (count == recyclerView.getPhotos().size()) {
                                    waitDialog.dismiss();
                                    count = 0;
                                }

                            }
                        });
                    } catch (FileNotFoundException e1) {
                        Log.e("FileNotFoundException", e1.getMessage());
                        new MyToast(this).showinfo("图片选取失败");
                        count++;
                    }
                }
                // No upload callback comes when no photo could be opened.
                if (count == recyclerView.getPhotos().size()) {
                    waitDialog.dismiss();
                    count = 0;
                }
                break;
            case 100:// 选择科室
                // Replaces mDep with the department from the result and shows its name field in
                // the label.
                mDep = data.getParcelableExtra("mdep");
                departmentTV.setText(mDep.getString("name"));
                break;
        }
    }

}
