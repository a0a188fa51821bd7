/*
 * Shows one member's UserInformation record as a column of "label: value" text rows. start passes
 * the _User objectId as an extra. onCreate resolves it to the _User row, then queries the
 * UserInformation row that points to that user, with its chat group included; both queries run in
 * the background. Either query's outcome lands in showInfo, which closes the waiting dialog,
 * toasts on error, and then either shows the hint view or appends the rows.
 */
package com.fenvemex.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FindCallback;
import com.fenvemex.R;
import com.fenvemex.view.enter.BaseFragmentActivity;
import com.fenvemex.widget.CreateDialog;
import com.fenvemex.widget.MDialog;
import com.fenvemex.widget.MyToast;
import com.health.app.common.Constant;
import com.health.app.leancloud.data.util.TableConstant;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The information the app holds for one member: the UserInformation row of the _User given under
 * "objectId", shown as "label: value" rows.
 */
public class UserHealthInfoTableActivity extends BaseFragmentActivity {

    /**
     * Intent extra key shared by start and onCreate.
     */
    private static final String PARAM_OBJECT_ID = "objectId";

    private LinearLayout mTable;
    private TextView mHint;
    /**
     * Waiting dialog shown while the two queries run; it is created only when there is an objectId
     * and is dismissed in showInfo.
     */
    private MDialog md;

    public static void start(Context context, String userObjectId) {
        Intent starter = new Intent(context, UserHealthInfoTableActivity.class);
        starter.putExtra(PARAM_OBJECT_ID, userObjectId);
        context.startActivity(starter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_health_info_table);
        $(R.id.info_table_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mTable = $(R.id.info_table);
        mHint = $(R.id.info_table_hint);
        String objectId = getIntent().getStringExtra(PARAM_OBJECT_ID);
        // For a null or empty id no query runs, so the hint appears at once and showInfo is never
        // reached.
        if (TextUtils.isEmpty(objectId)) {
            mHint.setVisibility(View.VISIBLE);
            return;
        }
        md = CreateDialog.waitingDialog(this);
        AVQuery<AVObject> queryUser = new AVQuery<>("_User");
        queryUser.whereEqualTo("objectId", objectId);
        queryUser.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> users, AVException e) {
                // An error, a null list or no matching user all go to showInfo with no record,
                // which shows the hint.
                if (e != null || users == null || users.isEmpty()) {
                    showInfo(null, e);
                    return;
                }
                AVQuery<AVObject> query = new AVQuery<>(TableConstant.UserInformation.TABLE_NAME);
                // UserInformation refers to the _User through a pointer column, so the fetched
                // object itself is the filter value.
                query.whereEqualTo(TableConstant.UserInformation._C_USER_OBJECT, users.get(0));
                // Including the group fetches it with the record, so showInfo can read its name
                // without another query.
                query.include(TableConstant.UserInformation._C_IN_CHAT_GROUP);
                query.findInBackground(new FindCallback<AVObject>() {
                    @Override
                    public void done(List<AVObject> list, AVException e) {
                        // A successful query with no record and a failed query both reach showInfo
                        // as null; only the failure carries e and so produces a toast.
                        showInfo(e == null && list != null && !list.isEmpty() ? list.get(0) : null, e);
                    }
                });
            }
        });
    }

    private void showInfo(AVObject info, AVException e) {
        CreateDialog.dismiss(this, md);
        // The toast does not return, so a failed load still falls through to the hint below,
        // because info is null then.
        if (e != null) {
            new MyToast(this).showinfo("加载失败");
        }
        if (info == null) {
            mHint.setVisibility(View.VISIBLE);
            return;
        }
        // A null group or null type yields an empty value rather than a skipped row, so all nine
        // rows are added in this order whenever info is present.
        AVObject group = info.getAVObject(TableConstant.UserInformation._C_IN_CHAT_GROUP);
        String type = info.getString(TableConstant.UserInformation._C_TYPE);
        addRow("姓名", info.getString(TableConstant.UserInformation._C_NAME));
        addRow("性别", info.getString(TableConstant.UserInformation._C_SEX));
        addRow("手机号", info.getString(TableConstant.UserInformation._C_PATIENT_PHONE_NUMBER));
        addRow("婚否", info.getString(TableConstant.UserInformation._C_IS_MARRIED));
        // getVipName is only called with a non-empty type.
        addRow("会员等级", TextUtils.isEmpty(type) ? "" : Constant.VIP.getVipName(type));
        addRow("会员卡号", info.getString(TableConstant.UserInformation._C_MEMBER_CARD_NUMBER));
        addRow("开卡日期", date(info.getDate(TableConstant.UserInformation._C_ISSUE_DATE)));
        addRow("到期日期", date(info.getDate(TableConstant.UserInformation._C_DUE_DATE)));
        addRow("所在群组", group == null ? "" : group.getString(TableConstant.Group._C_NAME));
    }

    private static String date(Date d) {
        // A null date gives ""; otherwise the date is formatted as four-digit year, two-digit
        // month and two-digit day joined by hyphens. A new formatter is built on each call.
        return d == null ? "" : new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(d);
    }

    private void addRow(String label, String value) {
        TextView row = new TextView(this);
        // A null value prints as nothing after the label, so the label row still appears; the
        // separator is a full-width colon.
        row.setText(label + "：" + (value == null ? "" : value));
        row.setTextSize(15);
        row.setTextColor(0xFF333333);
        // Converts 12 dp to pixels by truncation: at density 2.0 the padding is 24 px on all four
        // sides, and at 1.5 it is 18 px.
        int pad = (int) (12 * getResources().getDisplayMetrics().density);
        row.setPadding(pad, pad, pad, pad);
        mTable.addView(row);
    }
}
