/*
 * Shows a web page in a WebView, with a back button and a wait dialog. The address comes from the
 * launching intent. If a JSON string extra is present, its "href" field is loaded; otherwise the
 * "url" extra is loaded. The wait dialog is created at the end of onCreate, and the WebViewClient
 * dismisses it once a page finishes loading. onDestroy releases the WebView.
 */
package com.fenvemex.widget;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.fenvemex.R;
import com.fenvemex.view.enter.BaseFragmentActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class WVActivity extends BaseFragmentActivity{

    private ImageView mBackIv;
    private WebView mWV;
    /**
     * Assigned only after the first load has been started, so it can still be null when a page
     * finishes.
     */
    private MDialog waitDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        mBackIv = (ImageView) findViewById(R.id.title_back_iv);
        mBackIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back first steps through the WebView's own history and closes the screen only
                // when there is nothing left to go back to.
                if(mWV.canGoBack())
                    mWV.goBack();
                else
                    finish();
            }
        });
        mWV = (WebView) findViewById(R.id.raw_wv);
        mWV.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        mWV.getSettings().setJavaScriptEnabled(true);//支持js
        mWV.getSettings().setPluginState(WebSettings.PluginState.ON);
        mWV.getSettings().setUseWideViewPort(false);
        mWV.getSettings().setLoadWithOverviewMode(true);
        mWV.getSettings().setDomStorageEnabled(true);
        mWV.getSettings().setAppCacheEnabled(true);
        mWV.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        // Lays page content out in a single column.
        mWV.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN );
        String ua = mWV.getSettings().getUserAgentString();
        mWV.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Each link the page follows is loaded again into this same WebView.
                mWV.loadUrl(url);
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Both checks matter: the dialog may not be created yet or may already be closed.
                if(waitDialog != null && waitDialog.isShowing())
                    waitDialog.dismiss();
                super.onPageFinished(view, url);
            }
        });
        Intent mIntent = getIntent();
        if(mIntent != null) {
            // A non-empty JSON extra takes priority over the plain "url" extra.
            if(!TextUtils.isEmpty(mIntent.getStringExtra("com.avoscloud.Data"))) {
                try {
                    JSONObject jso = new JSONObject(mIntent.getStringExtra("com.avoscloud.Data"));
                    // getString throws when "href" is missing, so a bad or incomplete payload is
                    // only logged and nothing is loaded.
                    mWV.loadUrl(jso.getString("href"));
                } catch (JSONException e){
                    Log.e("JSONException",e.getMessage());
                }
            } else {
                mWV.loadUrl(mIntent.getStringExtra("url"));
            }
        }
        waitDialog = CreateDialog.waitingDialog(this);
    }

    @Override
    protected void onDestroy() {
        // The WebView is destroyed before the superclass teardown runs.
        mWV.destroy();
        super.onDestroy();
    }
}
