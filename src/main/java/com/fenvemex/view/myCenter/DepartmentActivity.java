/*
 * Lets the user pick one department from the GeneralDepartment objects fetched from the server and
 * hands it back to the caller. A department passed in as "mdep" is marked as chosen once the list
 * arrives. Tapping a row returns that object under the same key with result code 100 and closes
 * the screen.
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

public class DepartmentActivity extends BaseFragmentActivity implements View.OnClickListener {

    private ImageView mBack;
    private TextView mTitle;

    private RecyclerView mDepartment;
    private DepartmentAdapter mDepartAdapter;
    private LinearLayoutManager mLayoutManager;

    /**
     * The caller's previous choice, or null when none was passed; it is used only to preselect a
     * row after loading.
     */
    private AVObject mDep;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_department);

        initViews();

        initData();
    }

    private void initViews() {
        mDep = getIntent().getParcelableExtra("mdep");

        mBack = (ImageView) findViewById(R.id.title_back_iv);
        mBack.setVisibility(View.VISIBLE);
        mBack.setOnClickListener(this);
        mTitle = (TextView) findViewById(R.id.title_text_l);
        mTitle.setText("选择科室");

        mDepartment = (RecyclerView) findViewById(R.id.department_list);

        mLayoutManager = new LinearLayoutManager(this);
        mDepartment.setLayoutManager(mLayoutManager);
        // Tells RecyclerView its own size does not change with its contents, so adapter updates
        // need not remeasure it.
        mDepartment.setHasFixedSize(true);
    }

    private void initData() {

        // No filter or order is set, so rows come in the server's default order. Until this
        // callback runs, and for good if it fails, the list has no adapter and shows nothing.
        AVQuery<AVObject> departmentQuery = new AVQuery<AVObject>("GeneralDepartment");
        departmentQuery.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                if (e == null) {
                    mDepartAdapter = new DepartmentAdapter(list);
                    mDepartment.setAdapter(mDepartAdapter);
                    if (mDep != null) {
                        // Preselection needs the adapter to exist, which is why it sits inside the
                        // callback and not in initViews.
                        mDepartAdapter.setChoose(mDep);
                        mDepartAdapter.notifyDataSetChanged();
                    }
                    mDepartAdapter.setOnItemClickListener(new DepartmentAdapter.OnRecyclerViewItemClickListener() {
                        @Override
                        public void onItemClick(View view, AVObject data) {
                            mDepartAdapter.setChoose(data);
                            mDepartAdapter.notifyDataSetChanged();
                            Intent mIntent = new Intent();
                            mIntent.putExtra("mdep", data);
                            // The caller tells this pick apart by result code 100 and reads the
                            // object from "mdep". The back button finishes without setting any
                            // result.
                            setResult(100, mIntent);

                            finish();
                            overridePendingTransition(R.anim.close_in, R.anim.close_out);
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.title_back_iv:
                finish();
                overridePendingTransition(R.anim.close_in, R.anim.close_out);
                break;
        }
    }
}
