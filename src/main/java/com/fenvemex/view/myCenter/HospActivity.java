/*
 * Shows a list of hospitals fetched from the backend "Hospital" class and lets the user pick one,
 * returning it to the caller. onCreate runs initViews and then initData; the order matters because
 * the query callback uses the RecyclerView and the earlier choice that initViews reads. A click on
 * a row returns the chosen object under "mhosp" with result code 101. The back arrow closes the
 * screen without returning data.
 */
package com.fenvemex.view.myCenter;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FindCallback;
import com.fenvemex.R;
import com.fenvemex.view.adapter.DepartmentAdapter;
import com.fenvemex.view.enter.BaseFragmentActivity;

import java.util.List;

public class HospActivity extends BaseFragmentActivity implements View.OnClickListener {
    private ImageView mBack;
    private TextView mTitle;
    private RecyclerView mHospital;
    private LinearLayoutManager mLayoutManager;
    private DepartmentAdapter mHospAdapter;
    private AVObject mHosp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hosp);
        initViews();
        initData();
    }

    private void initViews() {
        // Earlier choice sent by the caller under the same "mhosp" key this screen answers with;
        // null when none was sent, and then no row is preselected.
        mHosp = getIntent().getParcelableExtra("mhosp");
        mBack = (ImageView) findViewById(R.id.title_back_iv);
        mBack.setVisibility(View.VISIBLE);
        mBack.setOnClickListener(this);
        mTitle = (TextView) findViewById(R.id.title_text_l);
        mTitle.setText("选择医院");
        mHospital = (RecyclerView) findViewById(R.id.hosp_list);
        mLayoutManager = new LinearLayoutManager(HospActivity.this);
        mHospital.setLayoutManager(mLayoutManager);
        mHospital.setHasFixedSize(true);
    }

    private void initData() {
        // The query has no filter, so every "Hospital" object comes back. The callback runs after
        // onCreate has returned, so the list stays empty until it arrives. On an exception no
        // adapter is ever set and the list stays empty.
        AVQuery<AVObject> query = new AVQuery<>("Hospital");
        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> avObjects, AVException e) {
                if (e == null) {
                    mHospAdapter = new DepartmentAdapter(avObjects);
                    mHospital.setAdapter(mHospAdapter);
                    // The adapter must exist before the earlier choice can be marked, so this
                    // check can only happen inside the callback.
                    if (mHosp != null) {
                        mHospAdapter.setChoose(mHosp);
                        mHospAdapter.notifyDataSetChanged();
                    }
                    mHospAdapter.setOnItemClickListener(new DepartmentAdapter.OnRecyclerViewItemClickListener() {
                        @Override
                        public void onItemClick(View view, AVObject data) {
                            mHospAdapter.setChoose(data);
                            mHospAdapter.notifyDataSetChanged();
                            // Code 101 differs from the 102 that LevelActivity returns, so a
                            // caller that handles both results can tell them apart.
                            Intent mIntent = new Intent();
                            mIntent.putExtra("mhosp", data);
                            // 设置结果，并进行传送
                            setResult(101, mIntent);
                            HospActivity.this.finish();
                            overridePendingTransition(R.anim.close_in, R.anim.close_out);
                        }
                    });
                }
            }
        });

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_back_iv:
                // No setResult is called here, so the caller receives the default cancelled result
                // and no "mhosp" extra.
                this.finish();
                overridePendingTransition(R.anim.close_in, R.anim.close_out);
                break;
        }
    }
}
