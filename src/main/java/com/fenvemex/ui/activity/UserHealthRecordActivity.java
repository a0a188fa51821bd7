/*
 * Shows one member's details and health records for a conversation. Each onResume shows a waiting
 * dialog and chains two requests. First, the member bean fetched by conversation id goes to index
 * 0 of data. Then the records for that conversation are appended after a title string, with a copy
 * kept in searchData. onPause disposes the chain and dismisses the dialog, so returning reloads
 * from scratch. The title bar action opens the search screen over searchData, and the add button
 * opens AddInfoActivity for the loaded member.
 */
package com.fenvemex.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.health.app.common.widget.CommonTitleBarLayout;
import com.health.app.leancloud.data.api.DoctorAPI;
import com.health.app.leancloud.data.api.HealthRecordAPI;
import com.health.app.leancloud.data.bean.HealthRecordBean;
import com.health.app.leancloud.data.bean.YjkUserBean;
import com.health.app.leancloud.data.manager.APIManager;
import com.fenvemex.ui.adapter.UserHealthRecordAdapter;
import com.fenvemex.view.enter.BaseFragmentActivity;
import com.fenvemex.view.myCenter.AddInfoActivity;
import com.fenvemex.widget.CreateDialog;
import com.fenvemex.widget.MDialog;
import com.fenvemex.widget.MyToast;

import io.reactivex.ObservableSource;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.util.ArrayList;

public class UserHealthRecordActivity extends BaseFragmentActivity {
    private static final String TAG = "MyHealthRecordActivity";

    private static final String PARAM_CID = "p_cid";

    private RecyclerView recyclerView;
    private UserHealthRecordAdapter adapter;

    private CommonTitleBarLayout titleBar;
    MDialog mDialog;
    private Disposable disposable;
    /**
     * After a full load the layout is [YjkUserBean, title string, records...]. The adapter holds
     * this same instance, so the list is filled in place.
     */
    ArrayList<Object> data = new ArrayList<>();

    private String conversationId;

    /**
     * Records only, without the bean and title, in the form SearchUserHealthRecordActivity.start
     * takes.
     */
    private ArrayList<HealthRecordBean> searchData;

    public static void start(Context context, String conversationId) {
        Intent starter = new Intent(context, UserHealthRecordActivity.class);
        starter.putExtra(PARAM_CID, conversationId);
        context.startActivity(starter);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent() != null) {
            conversationId = getIntent().getStringExtra(PARAM_CID);
        }
        setContentView(com.fenvemex.R.layout.activity_user_health_record);
        initView();
    }

    private void initView() {
        recyclerView = $(com.fenvemex.R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new UserHealthRecordAdapter(data);
        adapter.setConversationId(conversationId);
        recyclerView.setAdapter(adapter);

        titleBar = $(com.fenvemex.R.id.titleBar);
        titleBar.setActionListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the records from the last completed load; searchData is null until the
                // first load completes.
                SearchUserHealthRecordActivity.start(mAct,searchData);
            }
        });
        $(com.fenvemex.R.id.addRecord).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The member is the user bean at index 0 of the last load.
                YjkUserBean user = (YjkUserBean) data.get(0);
                Intent intent = new Intent(mAct, AddInfoActivity.class);
                intent.putExtra("data", user._ref_userInformation);
                intent.putExtra("member", user._ref_members);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        requestData();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The next resume requests again with a new waiting dialog.
        disposable.dispose();
        mDialog.dismiss();
    }

    private void requestData() {
        mDialog = CreateDialog.waitingDialog(this);
        mDialog.show();
        // flatMap makes the records request wait for the member request, so the bean is always at
        // index 0 before the title and records are appended.
        disposable = APIManager.getAPI(DoctorAPI.class)
                .getYjkUser(conversationId)
                .flatMap(new Function<YjkUserBean, ObservableSource<ArrayList<HealthRecordBean>>>() {
                    @Override
                    public ObservableSource<ArrayList<HealthRecordBean>> apply(YjkUserBean yjkUserBean) throws Exception {
                        if (data == null) {
                            data = new ArrayList<>();
                        }
                        // Clearing at the first step drops the previous load, so a repeated
                        // onResume does not duplicate rows.
                        data.clear();
                        data.add(yjkUserBean);
                        return APIManager.getAPI(HealthRecordAPI.class).doctorGetAllHealthRecordByConversationId(conversationId);
                    }
                })
                .subscribe(new Consumer<ArrayList<HealthRecordBean>>() {
                    @Override
                    public void accept(ArrayList<HealthRecordBean> healthRecordBeans) throws Exception {
                        if (searchData == null) {
                            searchData = new ArrayList<>();
                        }

                        searchData.clear();
                        searchData.addAll(healthRecordBeans);
                        // The title string sits between the member bean and the records, so
                        // records start at index 2.
                        data.add("医疗档案");
                        data.addAll(healthRecordBeans);
                        // The adapter is notified only after both steps, once the bean, title and
                        // records are all in data.
                        adapter.notifyDataSetChanged();
                        mDialog.dismiss();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        mDialog.dismiss();
                        new MyToast(UserHealthRecordActivity.this).showinfo("档案加载失败");
                    }
                });
    }
}
