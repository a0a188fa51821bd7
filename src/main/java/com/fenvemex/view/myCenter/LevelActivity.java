/*
 * Lets the user pick a doctor's title from a fixed list of four and returns it to the caller. The
 * caller's earlier title, read from the "mlev" extra, is highlighted first. A click returns the
 * chosen string under "mlev" with result code 102. The back arrow closes the screen without
 * returning data.
 */
package com.fenvemex.view.myCenter;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvemex.R;
import com.fenvemex.view.adapter.LevelAdapter;
import com.fenvemex.view.enter.BaseFragmentActivity;

public class LevelActivity extends BaseFragmentActivity implements View.OnClickListener {
    private ImageView mBack;
    private TextView mTitle;
    private RecyclerView mLevel;
    private LinearLayoutManager mLayoutManager;
    private LevelAdapter mLevelAdapter;
    /**
     * The list shows these titles in this order, and the chosen string is returned unchanged.
     */
    private String[] levels = {"主治医师", "副主任医师", "主任医师", "住院医师"};
    private String mLev;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_level);
        initViews();
        initData();
    }

    private void initViews() {
        // May be null when the caller sent no "mlev" extra. The check in initData treats both null
        // and "" as no earlier choice.
        mLev = getIntent().getStringExtra("mlev");
        mBack = (ImageView) findViewById(R.id.title_back_iv);
        mBack.setVisibility(View.VISIBLE);
        mBack.setOnClickListener(this);
        mTitle = (TextView) findViewById(R.id.title_text_l);
        mTitle.setText("选择职称");
        mLevel = (RecyclerView) findViewById(R.id.level_list);
        mLayoutManager = new LinearLayoutManager(LevelActivity.this);
        mLevel.setLayoutManager(mLayoutManager);
        mLevel.setHasFixedSize(true);
    }

    private void initData() {
        mLevelAdapter = new LevelAdapter(levels);
        mLevel.setAdapter(mLevelAdapter);
        // A value that matches none of the titles still reaches setChoose; what happens then
        // depends on LevelAdapter.
        if (!TextUtils.isEmpty(mLev)) {
            mLevelAdapter.setChoose(mLev);
            mLevelAdapter.notifyDataSetChanged();
        }
        mLevelAdapter.setOnItemClickListener(new LevelAdapter.OnRecyclerViewItemClickListener() {
            @Override
            public void onItemClick(View view, String data) {
                mLevelAdapter.setChoose(data);
                mLevelAdapter.notifyDataSetChanged();
                Intent mIntent = new Intent();
                mIntent.putExtra("mlev", data);
                // 设置结果，并进行传送
                setResult(102, mIntent);
                LevelActivity.this.finish();
                overridePendingTransition(R.anim.close_in, R.anim.close_out);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_back_iv:
                // No setResult is called here, so the caller receives the default cancelled result
                // and no "mlev" extra.
                this.finish();
                overridePendingTransition(R.anim.close_in, R.anim.close_out);
                break;
        }
    }
}
