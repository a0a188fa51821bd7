/*
 * Shows the News records whose doctorId matches the objectId of MApplication.mAvObject_userinfo in
 * a ListView with pull to refresh, and opens a tapped record's url in WVActivity. queryData runs
 * once when the view is created and again on each swipe. It turns the refresh spinner on, swaps in
 * a new adapter on success, toggles the empty hint, and always turns the spinner off. When no user
 * info is loaded, it stops the spinner without querying.
 */
package com.fenvemex.view.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FindCallback;
import com.fenvemex.R;
import com.fenvemex.app.MApplication;
import com.fenvemex.view.adapter.NewsAdapter;
import com.fenvemex.view.enter.BaseFragment;
import com.fenvemex.widget.WVActivity;

import java.util.List;

/**
 *
 * 文章
 *
 */
public class Tab3Fragment extends BaseFragment {

    private SwipeRefreshLayout refreshLayout;

    private NewsAdapter mNewsAdapter;

    private TextView mTitle;

    private View mRootView;

    private ListView mNews;

    /**
     * Replaced on each successful query; the click handler reads rows from it by position.
     */
    private List<AVObject> mNewsData;

    /**
     * Visible only when the last successful query returned no records.
     */
    private TextView mHint;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_tab3, container, false);
        initViews();
        // Loaded once at creation; after that, only a swipe refresh fetches new data.
        queryData();
        return mRootView;
    }

    private void initViews() {
        mTitle = (TextView) mRootView.findViewById(R.id.title_text_l);
        mTitle.setText("文章");
        mHint = (TextView) mRootView.findViewById(R.id.artical_hint);
        refreshLayout = (SwipeRefreshLayout) mRootView.findViewById(R.id.contact_fragment_srl_list);
        mNews = (ListView) mRootView.findViewById(R.id.info_list);
        mNews.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent mIntent = new Intent(getActivity(), WVActivity.class);
                // position indexes mNewsData, the same list handed to the adapter, so list positions
                // and data stay aligned.
                mIntent.putExtra("url", mNewsData.get(position).getString("url"));
                startActivity(mIntent);
                // Applies the open animations to the move into the web view screen.
                getActivity().overridePendingTransition(R.anim.open_in, R.anim.open_out);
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
        // The spinner is shown before the user info check, so both branches below must hide it
        // again.
        refreshLayout.setRefreshing(true);
        if (MApplication.mAvObject_userinfo != null) {
            AVQuery<AVObject> query = new AVQuery<>("News");
            // Matches the records by the objectId of the loaded user info object.
            query.whereEqualTo("doctorId",MApplication.mAvObject_userinfo.getObjectId());
            query.findInBackground(new FindCallback<AVObject>() {
                @Override
                public void done(List<AVObject> object, AVException e) {
                    if (e == null){
                        mNewsData = object;
                        mNewsAdapter = new NewsAdapter(getActivity(),mNewsData);
                        mNews.setAdapter(mNewsAdapter);
                        // For example, 0 records leaves an empty list with the hint shown; 3
                        // records show three rows and hide the hint.
                        if (object.size() == 0){
                            mHint.setVisibility(View.VISIBLE);
                        } else {
                            mHint.setVisibility(View.GONE);
                        }
                    }
                    // Runs on success and on error; on an error the old list and hint stay as they
                    // were.
                    refreshLayout.setRefreshing(false);
                }
            });
        } else {
            // Without user info there is nothing to filter by, so only the spinner is stopped.
            refreshLayout.setRefreshing(false);
        }
    }

}
