/*
 * Lets the user switch muting on or off for one conversation, whose id arrives through the intent
 * built by start. onCreate queries the current mute state. Only when that answer arrives is the
 * switch set and its listener attached, so setting the initial state cannot trigger a mute or
 * unmute request. Each toggle then calls mute or unMute and reports the outcome in a toast. Only
 * the initial query's subscription is kept, and it is disposed in onDestroy.
 */
package com.ralnolio.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import cn.leancloud.chatkit.R;

import com.health.app.leancloud.data.api.MuteAPI;
import com.health.app.leancloud.data.manager.APIManager;
import com.sevenheaven.iosswitch.ShSwitchView;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

public class MuteSettingActivity extends AppCompatActivity {

  /**
   * Extra key written by start and read back in onCreate.
   */
  private static final String PARAM_CONVERSATION_ID = "conversationId";

  private ShSwitchView switchView;
  private String mConversationId;

  private ImageView imavBack;

  /**
   * Subscription of the initial state query, disposed in onDestroy.
   */
  private Disposable mLoad;

  /**
   * Opens this screen for the given conversation id.
   */
  public static void start(Context context, String conversationId) {
    Intent starter = new Intent(context, MuteSettingActivity.class);
    starter.putExtra(PARAM_CONVERSATION_ID, conversationId);
    context.startActivity(starter);
  }


  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.custom_mute_setting);

    // With no extra, mConversationId stays null and is passed to the API as it is.
    if (getIntent() != null) {
      mConversationId = getIntent().getStringExtra(PARAM_CONVERSATION_ID);
    }
    switchView = (ShSwitchView) findViewById(R.id.switchView);
    mLoad = APIManager.getAPI(MuteAPI.class).isMute(mConversationId, true).subscribe(new Consumer<Boolean>() {
      @Override
      public void accept(Boolean mute) throws Exception {
        switchView.setOn(mute, false);
        switchView.setOnSwitchStateChangeListener(new ShSwitchView.OnSwitchStateChangeListener() {
          @Override
          public void onSwitchStateChange(boolean b) {
            // b is the switch's new position: on requests mute, off requests unmute.
            if (b) {
              APIManager.getAPI(MuteAPI.class).mute(mConversationId).subscribe(new Consumer<Boolean>() {
                @Override
                public void accept(Boolean aBoolean) throws Exception {
                  // A false result shows no toast; only an error shows the failure message.
                  if(aBoolean)
                    Toast.makeText(MuteSettingActivity.this, "开启静音", Toast.LENGTH_LONG).show();
                }
              }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) throws Exception {
                  Toast.makeText(MuteSettingActivity.this, "开启静音失败", Toast.LENGTH_LONG).show();
                }
              });
            } else {
              APIManager.getAPI(MuteAPI.class).unMute(mConversationId).subscribe(new Consumer<Boolean>() {
                @Override
                public void accept(Boolean aBoolean) throws Exception {
                  if(aBoolean)
                    Toast.makeText(MuteSettingActivity.this, "关闭静音" , Toast.LENGTH_LONG).show();
                }
              }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) throws Exception {
                  Toast.makeText(MuteSettingActivity.this, "关闭静音失败", Toast.LENGTH_LONG).show();
                }
              });
            }
            // After either request a further state query is sent, and both of its callbacks ignore
            // the result.
            APIManager.getAPI(MuteAPI.class)
                    .isMute("123", true)
                    .subscribe(new Consumer<Boolean>() {
                      @Override
                      public void accept(Boolean aBoolean) throws Exception {

                      }
                    }, new Consumer<Throwable>() {
                      @Override
                      public void accept(Throwable throwable) throws Exception {

                      }
                    });
          }
        });
      }
    }, new Consumer<Throwable>() {
      @Override
      public void accept(Throwable throwable) throws Exception {
        // On a load failure the switch never gets a listener, so toggling it sends no requests.
        Toast.makeText(MuteSettingActivity.this, "加载失败", Toast.LENGTH_LONG).show();
      }
    });
    imavBack = (ImageView) findViewById(R.id.imavBack);
    imavBack.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Runs after super.onDestroy.
    mLoad.dispose();
  }
}
