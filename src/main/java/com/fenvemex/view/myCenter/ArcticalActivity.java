/*
 * Lists the News entries whose doctorId matches the signed-in doctor's object id, and opens a
 * tapped entry's url in WVActivity. The query runs once on create and again on each
 * swipe-to-refresh. A successful result replaces both mNewsData and the NewsAdapter, while a
 * failed one leaves the earlier list on screen. The refresh spinner is switched on before each
 * query and off when its callback returns, whether the query succeeded or not.
 */
package com.fenvemex.view.myCenter;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FindCallback;
import com.fenvemex.R;
import com.fenvemex.app.MApplication;
import com.fenvemex.view.adapter.NewsAdapter;
import com.fenvemex.view.enter.BaseFragmentActivity;
import com.fenvemex.widget.WVActivity;

import java.util.List;

public class ArcticalActivity extends BaseFragmentActivity implements View.OnClickListener {

    private ImageView mBack;
    private TextView mTitle;

    private SwipeRefreshLayout refreshLayout;
    private ListView mNews;
    private NewsAdapter mNewsAdapter;
    /**
     * Set only by a successful query. Until then it is null and the list has no adapter, so there
     * is no row to tap.
     */
    private List<AVObject> mNewsData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_arctical);

        initViews();
        queryData();
    }

    private void initViews() {
        mBack = (ImageView) findViewById(R.id.title_back_iv);
        mBack.setVisibility(View.VISIBLE);
        mBack.setOnClickListener(this);

        mTitle = (TextView) findViewById(R.id.title_text_l);
        mTitle.setText("我的文章");

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.contact_fragment_srl_list);

        mNews = (ListView) findViewById(R.id.info_list);
        mNews.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent mIntent = new Intent(ArcticalActivity.this, WVActivity.class);
                // The tapped row's position is used directly as an index into the list last loaded.
                mIntent.putExtra("url", mNewsData.get(position).getString("url"));
                startActivity(mIntent);
                overridePendingTransition(R.anim.open_in, R.anim.open_out);
            }
        });
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {

                queryData();
            }
        });

    }

    private void queryData() {
        refreshLayout.setRefreshing(true);
        AVQuery<AVObject> query = new AVQuery<AVObject>("News");
        // MApplication.mAvObject_userinfo must already be set, because its object id is read here
        // when the query is built.
        query.whereEqualTo("doctorId", MApplication.mAvObject_userinfo.getObjectId());
        query.findInBackground(new FindCallback<AVObject>() {

            @Override
            public void done(List<AVObject> list, AVException e) {
                if (e == null) {
                    mNewsData = list;
                    mNewsAdapter = new NewsAdapter(ArcticalActivity.this, mNewsData);
                    mNews.setAdapter(mNewsAdapter);
                }
                // The spinner is stopped outside the success check, so a failed query does not
                // leave it spinning.
                refreshLayout.setRefreshing(false);

            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_back_iv:
                finish();
                // Finishes with the close animation pair, the counterpart of the open pair used
                // when WVActivity is launched.
                overridePendingTransition(R.anim.close_in, R.anim.close_out);
                break;
            default:
                break;
        }
    }

}
