package com.fenvemex.view.enter;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

/**
 * Base of the app's screens (a support FragmentActivity, so findViewById keeps the platform's generic form): mAct is the activity itself, $(id) finds a view as the type the
 * caller expects.
 */
public class BaseFragmentActivity extends FragmentActivity {

    protected Activity mAct;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAct = this;
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T $(int id) {
        return (T) findViewById(id);
    }
}
