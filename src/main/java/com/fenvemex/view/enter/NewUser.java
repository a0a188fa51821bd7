/*
 * Entry screen with two buttons that start the login screen or the registration screen, each with
 * the same open animation. It publishes itself in the static mNewUserActivity so other screens can
 * finish it. On destroy it clears that field only if the field still points to this instance.
 */
package com.fenvemex.view.enter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.fenvemex.R;

/**
 * First-run screen that SplashActivity opens. It leads to login or registration, which finish it
 * through mNewUserActivity once the doctor is in.
 */
public class NewUser extends BaseFragmentActivity implements View.OnClickListener {

    public static Activity mNewUserActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_user);
        // A newer instance overwrites any older instance's reference here.
        mNewUserActivity = this;
        findViewById(R.id.new_user_login).setOnClickListener(this);
        findViewById(R.id.new_user_regist).setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The identity check keeps an older instance's late destroy from clearing a newer
        // instance's reference.
        if (mNewUserActivity == this) {
            mNewUserActivity = null;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.new_user_login:
                startActivity(new Intent(this, LoginActivity.class));
                break;
            case R.id.new_user_regist:
                startActivity(new Intent(this, RegistActivity.class));
                break;
        }
        // Runs for every click routed here, after whichever screen was started.
        overridePendingTransition(R.anim.open_in, R.anim.open_out);
    }
}
