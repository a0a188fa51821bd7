/*
 * Launch screen that shows a full-screen image and routes the user to the next screen. Routing
 * starts only after the device installation is saved; on failure a network toast appears and the
 * screen stays. After a 1.5-second delay it chooses one of three paths. On first run it opens
 * NewUser. With a signed-in user it loads that user's DoctorInformation record, caches it in
 * MApplication and opens MainActivity, or opens LoginActivity if the record cannot be loaded. With
 * no user it opens LoginActivity.
 */
package com.fenvemex.view.enter;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVInstallation;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.PushService;
import com.avos.avoscloud.SaveCallback;
import com.fenvemex.R;
import com.fenvemex.app.MApplication;
import com.fenvemex.notify.MyAction;
import com.fenvemex.utils.PreferenceHelper;
import com.fenvemex.widget.MyToast;
import com.fenvemex.widget.WVActivity;

import java.util.List;

public class SplashActivity extends BaseFragmentActivity {

    /**
     * Holds whichever screen intent the routing picks.
     */
    private Intent mIntent = null;
    private static final String TAG = "SplashActivity";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The image is built in code rather than from a layout; CENTER_CROP fills the screen and
        // crops the edges.
        ImageView mImageView = new ImageView(this);
        mImageView.setImageResource(R.drawable.sp);
        mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        setContentView(mImageView);

        // There is no retry here: if the save fails, the user stays on the splash image.
        AVInstallation.getCurrentInstallation().saveInBackground(new SaveCallback() {

            @Override
            public void done(AVException e) {
                if (e == null) {
                    // Push notifications open WVActivity unless another target is given.
                    PushService.setDefaultPushCallback(SplashActivity.this, WVActivity.class);
                    enter();
                }else{
                    new MyToast(SplashActivity.this).showinfo("请检查网络");

                }

            }
        });
    }


    private void enter() {
        Log.d(TAG, "enter() called");
        Handler mHandler = new Handler();
        // The 1500 ms delay keeps the splash image visible before routing.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {

                // The flag that registration clears.
                if (PreferenceHelper.getFirstInApp()) {
                    mIntent = new Intent(SplashActivity.this, NewUser.class);
                    startActivity(mIntent);
                    overridePendingTransition(R.anim.open_in, R.anim.open_out);
                    finish();
                }else{
                    Log.d(TAG, "run() called 1");
                    if (AVUser.getCurrentUser() != null) {
                        Log.d(TAG, "run() called 2");
                        // Subscribes again to the phone-number channel for the restored session,
                        // matching what registration subscribes to.
                        PushService.subscribe(SplashActivity.this
                                , AVUser.getCurrentUser().getMobilePhoneNumber(),
                                MyAction.class);

                        AVQuery<AVObject> query = new AVQuery<AVObject>("DoctorInformation");
                        // The include calls fetch the pointed-to department, hospital, chat group
                        // and the group's hasUsers in the same query.
                        query.include("inDepartment");
                        query.include("inHospital");
                        query.include("inChatGroup");
                        query.include("inChatGroup.hasUsers");
                        // Matches on userObject, the field registration writes.
                        query.whereEqualTo("userObject", AVUser.getCurrentUser());
                        query.findInBackground(new FindCallback<AVObject>() {
                            @Override
                            public void done(List<AVObject> avObjects, AVException e) {
                                Log.d(TAG, "done() called with: " + "avObjects = [" + avObjects + "], e = [" + e + "]");
                                // Takes the first match; an empty result is handled like an error.
                                if (e == null && !avObjects.isEmpty()) {
                                    MApplication.mAvObject_userinfo = avObjects.get(0);
                                    Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                                    startActivity(intent);
                                    overridePendingTransition(R.anim.open_in, R.anim.open_out);
                                    finish();
                                } else {
                                    // Without a loaded profile the session is of no use: sign in again.
                                    if (e != null) {
                                        // The toast appears only for an error; an empty result
                                        // goes to login silently.
                                        new MyToast(SplashActivity.this).showinfo("请检查网络");
                                    }
                                    mIntent = new Intent(SplashActivity.this, LoginActivity.class);
                                    startActivity(mIntent);
                                    overridePendingTransition(R.anim.open_in, R.anim.open_out);
                                    finish();
                                }
                            }
                        });

                    } else {
                        Log.d(TAG, "run() called 3");
                        if (TextUtils.isEmpty(PreferenceHelper.getUserInfo())) {
                            mIntent = new Intent(SplashActivity.this, LoginActivity.class);
                        } else {
                            mIntent = new Intent(SplashActivity.this, LoginActivity.class);
                        }
                        // Finishing removes the splash from the back stack so back does not return
                        // to it.
                        startActivity(mIntent);
                        overridePendingTransition(R.anim.open_in, R.anim.open_out);
                        finish();
                    }
                }
            }
        }, 1500);
    }
}
