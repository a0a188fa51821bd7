/*
 * Searches a member's health records by full text as the user types. The records arrive through
 * start as a JSON string, and onCreate copies them into showData after a leading placeholder entry
 * of 1. Each text change rebuilds searchData as that placeholder plus every record whose
 * getAllText contains the text, updates the result count and refreshes UserHealthRecordAdapter.
 * Empty text empties the list and resets the count to zero.
 */
package com.fenvemex.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.health.app.leancloud.data.bean.HealthRecordBean;
import com.jakewharton.rxbinding2.view.RxView;
import com.jakewharton.rxbinding2.widget.RxTextView;
import com.fenvemex.R;
import com.fenvemex.ui.adapter.UserHealthRecordAdapter;
import com.fenvemex.view.enter.BaseFragmentActivity;

import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;

public class SearchUserHealthRecordActivity extends BaseFragmentActivity {

    private static final String PARAM_DATA = "p_data";

    private EditText searchContent;
    private TextView tvCancel;

    private TextView tvSearchNumText;

    /**
     * Mixed-type list: when the search text is non-empty, index 0 is the Integer placeholder and
     * the rest are HealthRecordBean items.
     */
    private ArrayList<Object> searchData = new ArrayList<>();
    private ArrayList<Object> showData;

    private UserHealthRecordAdapter adapter;

    public static void start(Context context, ArrayList<HealthRecordBean> showData) {
        Intent starter = new Intent(context, SearchUserHealthRecordActivity.class);
        starter.putExtra(PARAM_DATA, JSON.toJSONString(showData));
        context.startActivity(starter);
    }

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent() != null) {
            String showDataStr = getIntent().getStringExtra(PARAM_DATA);
            List<HealthRecordBean> s = JSON.parseArray(showDataStr,HealthRecordBean.class);
            if (showData == null) {
                showData = new ArrayList<>();
            }
            // Same placeholder that search puts first; search skips it because only
            // HealthRecordBean entries are tested.
            showData.add(1);
            for (HealthRecordBean b : s) {
                showData.add(b);
            }
        }
        setContentView(R.layout.activity_search_user_health_record);
        tvSearchNumText = $(R.id.tvSearchNumText);
        tvSearchNumText.setText("共搜索出0条结果");
        recyclerView = $(R.id.recyclerView);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);

        // The adapter receives the same searchData instance that search later clears and refills.
        adapter = new UserHealthRecordAdapter(searchData);
        recyclerView.setAdapter(adapter);

        searchContent = $(R.id.searchContent);
        tvCancel = $(R.id.tvCancel);
        RxTextView.textChanges(searchContent)
                .subscribe(new Consumer<CharSequence>() {
                    @Override
                    public void accept(CharSequence charSequence) throws Exception {
                        search(charSequence);
                    }
                });

        RxView.clicks(tvCancel)
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object o) throws Exception {
                        finish();
                    }
                });

    }

    /**
     * Also runs once on subscribe, because textChanges emits the current text first.
     */
    private void search(CharSequence key) {
        // No placeholder is added here, so the list is fully empty and has no header entry.
        if (TextUtils.isEmpty(key)) {
            searchData.clear();
            adapter.setData(searchData);
            tvSearchNumText.setText("共搜索出0条结果");
            adapter.notifyDataSetChanged();
        } else {
            if (searchData == null) {
                searchData = new ArrayList<>();
            }
            searchData.clear();
            // the first entry is the header row
            searchData.add(1);
            for (Object o : showData) {
                if (o instanceof HealthRecordBean) {
                    // Substring test on the record's combined text, case-sensitive like
                    // String.contains.
                    if (((HealthRecordBean) o).getAllText().contains(key)) {
                        searchData.add(o);
                    }
                }

            }
            // The count leaves out the placeholder: two matching records give a list of size 3 and
            // a shown count of 2.
            tvSearchNumText.setText("共搜索出" + (searchData.size() - 1) + "条结果");
            adapter.setData(searchData);
            adapter.notifyDataSetChanged();
        }
    }
}
