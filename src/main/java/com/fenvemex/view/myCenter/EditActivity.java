/*
 * A one-field editor reused for several profile and plan texts. The int "type" extra (0 to 8,
 * default 0) picks the title, the hint and which input is shown, and the "content" extra prefills
 * it. Types 0 and 1 use the one-line field; types 2 to 8 use the multi-line one with a character
 * counter. Saving returns the text under "context" with result code type plus 103, so the caller
 * can tell which field came back. Back closes without setting a result.
 */
package com.fenvemex.view.myCenter;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvemex.R;
import com.fenvemex.view.enter.BaseFragmentActivity;

public class EditActivity extends BaseFragmentActivity implements View.OnClickListener {

    private ImageView mBack;
    private TextView mTitle;
    private TextView mMenuTitle;

    /**
     * One-line input, made visible only for types 0 and 1.
     */
    private EditText text;

    /**
     * Multi-line input inside textarea_rl, which is made visible only for types 2 to 8.
     */
    private EditText textarea;
    /**
     * Shows the multi-line input's length against 100000 and is updated after every change.
     */
    private TextView countTV;
    private RelativeLayout textarea_rl;
    private View llTextCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit);

        mBack = (ImageView) findViewById(R.id.title_back_iv);
        mBack.setVisibility(View.VISIBLE);
        mBack.setOnClickListener(this);

        mTitle = (TextView) findViewById(R.id.title_text_l);

        mMenuTitle = (TextView) findViewById(R.id.title_menu_tv);
        mMenuTitle.setVisibility(View.VISIBLE);
        mMenuTitle.setOnClickListener(this);
        mMenuTitle.setText("保存");

        text = (EditText) findViewById(R.id.text);
        textarea = (EditText) findViewById(R.id.textarea);
        textarea_rl = (RelativeLayout) findViewById(R.id.textarea_rl);
        countTV = (TextView) findViewById(R.id.count);
        llTextCount = findViewById(R.id.llTextCount);
        llTextCount.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // peekDecorView returns null before the window's decor exists, so the keyboard is
                // hidden only once there is a view to take the window token from.
                View v = getWindow().peekDecorView();
                if (null != v) {
                    InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        });
        textarea.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // The watcher is added before the prefill below, so setText with the content
                // already updates the counter; a 250-character text shows "250/100000".
                countTV.setText(s.length() + "/100000");

            }
        });

        // Kept in a field because onClick reads the same type again when saving.
        mIntent = getIntent();
        // A type outside 0 to 8 matches no branch, which leaves both inputs hidden and the title
        // unset.
        if (mIntent.getIntExtra("type", 0) == 0) {
            mTitle.setText("姓名");
            text.setVisibility(View.VISIBLE);
            text.setHint("请填写真实姓名");

            text.setText(mIntent.getStringExtra("content"));
        } else if (mIntent.getIntExtra("type", 0) == 1) {
            mTitle.setText("一句话介绍");
            text.setVisibility(View.VISIBLE);
            text.setHint("请用一句话描述您擅长治疗的疾病");

            text.setText(mIntent.getStringExtra("content"));
        } else if (mIntent.getIntExtra("type", 0) == 2) {
            mTitle.setText("擅长及诊所介绍");
            textarea_rl.setVisibility(View.VISIBLE);
            textarea.setHint("请填写擅长及诊所介绍");

            textarea.setText(mIntent.getStringExtra("content"));
        } else if (mIntent.getIntExtra("type", 0) == 3) {
            mTitle.setText("医学教育背景");
            textarea_rl.setVisibility(View.VISIBLE);
            textarea.setHint("请填写医学教育背景");

            textarea.setText(mIntent.getStringExtra("content"));
        } else if (mIntent.getIntExtra("type", 0) == 4) {
            mTitle.setText("学术成果，获奖介绍");
            textarea_rl.setVisibility(View.VISIBLE);
            textarea.setHint("请填写学术成果，获奖介绍");

            textarea.setText(mIntent.getStringExtra("content"));
        } else if (mIntent.getIntExtra("type", 0) == 5) {
            mTitle.setText("方案标题");
            textarea_rl.setVisibility(View.VISIBLE);
            textarea.setHint("请填写方案标题");

            textarea.setText(mIntent.getStringExtra("content"));
        } else if (mIntent.getIntExtra("type", 0) == 6) {
            mTitle.setText("总结");
            textarea_rl.setVisibility(View.VISIBLE);
            textarea.setHint("请填写总结");

            textarea.setText(mIntent.getStringExtra("content"));
            // Types 6 to 8 are the only ones given this length filter.
            textarea.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100000)});//最大输入长度
        } else if (mIntent.getIntExtra("type", 0) == 7) {
            mTitle.setText("方案");
            textarea_rl.setVisibility(View.VISIBLE);
            textarea.setHint("请填写方案");

            textarea.setText(mIntent.getStringExtra("content"));
            textarea.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100000)});//最大输入长度
        } else if (mIntent.getIntExtra("type", 0) == 8) {
            mTitle.setText("汇总方案");
            textarea_rl.setVisibility(View.VISIBLE);
            textarea.setHint("请填写汇总方案");

            textarea.setText(mIntent.getStringExtra("content"));
            textarea.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100000)});//最大输入长度
        }
    }

    /**
     * Set in onCreate and read in onClick, which can only run after onCreate, so it is non-null
     * there.
     */
    private Intent mIntent;

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.title_back_iv:
                finish();
                overridePendingTransition(R.anim.close_in, R.anim.close_out);
                break;
            case R.id.title_menu_tv:

                Intent intent = new Intent();
                // The result code is type plus 103: type 4 saves the multi-line text with code
                // 107, while types 0 and 1 read the one-line field. A type outside 0 to 8 sets no
                // result, so the caller gets a cancelled result with no data.
                switch (mIntent.getIntExtra("type", 0)) {
                    case 0:

                        intent.putExtra("context", text.getText().toString());
                        setResult(103, intent);
                        break;
                    case 1:
                        intent.putExtra("context", text.getText().toString());
                        setResult(104, intent);
                        break;
                    case 2:
                        intent.putExtra("context", textarea.getText().toString());
                        setResult(105, intent);
                        break;
                    case 3:
                        intent.putExtra("context", textarea.getText().toString());
                        setResult(106, intent);
                        break;
                    case 4:
                        intent.putExtra("context", textarea.getText().toString());
                        setResult(107, intent);
                        break;
                    case 5:
                        intent.putExtra("context", textarea.getText().toString());
                        setResult(108, intent);
                        break;
                    case 6:
                        intent.putExtra("context", textarea.getText().toString());
                        setResult(109, intent);
                        break;
                    case 7:
                        intent.putExtra("context", textarea.getText().toString());
                        setResult(110, intent);
                        break;
                    case 8:
                        intent.putExtra("context", textarea.getText().toString());
                        setResult(111, intent);
                        break;
                }
                // Runs after setResult, so the chosen result is what the caller receives.
                finish();
                overridePendingTransition(R.anim.close_in, R.anim.close_out);
                break;
        }
    }
}
