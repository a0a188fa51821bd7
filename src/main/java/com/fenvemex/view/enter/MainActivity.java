/*
 * Hosts three tab fragments in one container and switches between them by show and hide. It also
 * lets the doctor pick a member group in a spinner for the three group buttons. onCreate publishes
 * the activity and clears the IM client in static fields, registers with EventBus, builds the tabs
 * and wires the buttons, then opens the chat client and loads the groups asynchronously. mGroups
 * and a JSON copy of the chosen group kept in DoctorPreference are shared by loadGroups, the
 * spinner listener and chosenGroup.
 */
package com.fenvemex.view.enter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import cn.leancloud.chatkit.LCChatKit;
import cn.leancloud.chatkit.event.LCIMIMTypeMessageEvent;

import com.alibaba.fastjson.JSON;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.im.v2.AVIMClient;
import com.avos.avoscloud.im.v2.AVIMException;
import com.avos.avoscloud.im.v2.callback.AVIMClientCallback;
import com.fenvemex.R;
import com.fenvemex.view.fragment.Tab1Fragment;
import com.fenvemex.view.fragment.Tab2Fragment;
import com.fenvemex.view.fragment.Tab3Fragment;
import com.fenvemex.view.myCenter.ConsultationListActivity;
import com.fenvemex.view.myCenter.MyBaseActivity;
import com.fenvemex.view.myCenter.PatientListActivity;
import com.fenvemex.view.myCenter.PrivateInquiryActivity;
import com.fenvemex.widget.MyToast;
import com.health.app.common.preference.DoctorPreference;
import com.health.app.common.preference.PreferencesManager;
import com.health.app.leancloud.data.api.DoctorAPI;
import com.health.app.leancloud.data.bean.GroupBean;
import com.health.app.leancloud.data.bean.YjkDoctorBean;
import com.health.app.leancloud.data.manager.APIManager;

import de.greenrobot.event.EventBus;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;

/**
 * Main screen: the tabs doctor groups, channels and articles, the personal centre, and the
 * doctor's member groups with their consultations, private inquiries and members.
 */
public class MainActivity extends BaseFragmentActivity implements View.OnClickListener {

    /** Finished by SettingActivity on logout. */
    public static Activity mMainActivity;
    /** IM client of the logged-in doctor, used by the consultation and inquiry lists. */
    public static AVIMClient mAvimClient;

    /**
     * The fragment tags let initTabs find fragments the system restored after recreation instead
     * of adding duplicates.
     */
    private static final String[] TAGS = {"tab1", "tab2", "tab3"};
    private Fragment[] mTabs = new Fragment[3];
    /**
     * -1 means no tab is shown yet, so the first showTab(0) is not skipped by the same-index
     * check.
     */
    private int mCurrent = -1;

    private Spinner mGroupSpinner;
    /**
     * Replaced wholesale when groups load. Spinner positions index into this list, so the spinner
     * adapter and the list must stay in step.
     */
    private List<GroupBean> mGroups = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mMainActivity = this;
        // Cleared so that a client from an earlier instance is not used before openClient
        // succeeds.
        mAvimClient = null;
        // The check avoids registering the same subscriber twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        initTabs();
        int[] ids = {R.id.main_tab1, R.id.main_tab2, R.id.main_tab3, R.id.main_center,
                R.id.main_group_consult, R.id.main_group_private, R.id.main_group_members};
        for (int id : ids) {
            // Every id must exist in activity_main, or this call fails with a
            // NullPointerException.
            findViewById(id).setOnClickListener(this);
        }
        mGroupSpinner = (Spinner) findViewById(R.id.main_group_spinner);
        mGroupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Every selection, including the one made by setSelection in loadGroups, is saved
                // as the last group.
                saveGroup(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Both calls return at once and finish later; when no user is logged in, each does
        // nothing.
        openClient();
        loadGroups();
    }

    private void initTabs() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        for (int i = 0; i < 3; i++) {
            mTabs[i] = fm.findFragmentByTag(TAGS[i]);
            if (mTabs[i] == null) {
                // Only tabs that were not restored are created, each added under its tag.
                mTabs[i] = i == 0 ? new Tab1Fragment() : i == 1 ? new Tab2Fragment() : new Tab3Fragment();
                ft.add(R.id.main_content, mTabs[i], TAGS[i]);
            }
            // All three tabs start hidden, whatever hidden state they were restored with;
            // showTab(0) then reveals the first.
            ft.hide(mTabs[i]);
        }
        // commitNow runs the adds synchronously, before showTab builds its own transaction.
        ft.commitNow();
        // A new instance always opens on the first tab, because mCurrent starts at -1.
        showTab(0);
    }

    /** Shows tab index (0-2) and hides the others. */
    public void showTab(int index) {
        // Repeat taps on the current tab do nothing.
        if (index == mCurrent) {
            return;
        }
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        for (int i = 0; i < 3; i++) {
            if (i == index) {
                ft.show(mTabs[i]);
            } else {
                ft.hide(mTabs[i]);
            }
        }
        // Allowing state loss lets a switch happen after the state is saved; that switch is then
        // not part of the saved state.
        ft.commitNowAllowingStateLoss();
        mCurrent = index;
        int[] tabIds = {R.id.main_tab1, R.id.main_tab2, R.id.main_tab3};
        for (int i = 0; i < 3; i++) {
            // Only the shown tab's button is marked selected.
            findViewById(tabIds[i]).setSelected(i == index);
        }
    }

    private void openClient() {
        if (AVUser.getCurrentUser() == null) {
            return;
        }
        // The chat client id is the username, matching CustomUserProvider, which looks chat ids up
        // as usernames.
        LCChatKit.getInstance().open(AVUser.getCurrentUser().getUsername(), new AVIMClientCallback() {
            @Override
            public void done(AVIMClient avimClient, AVIMException e) {
                if (e == null) {
                    // On failure mAvimClient stays null from onCreate, and only a toast is shown.
                    mAvimClient = avimClient;
                } else {
                    new MyToast(MainActivity.this).showinfo("聊天服务连接失败");
                }
            }
        });
    }

    /** Loads the doctor's member groups into the spinner, selecting the last chosen one. */
    private void loadGroups() {
        if (AVUser.getCurrentUser() == null) {
            return;
        }
        APIManager.getAPI(DoctorAPI.class).getYjkDoctor(true).subscribe(new Consumer<YjkDoctorBean>() {
            @Override
            public void accept(YjkDoctorBean bean) throws Exception {
                // Stops if the screen is closing or the result has no groups, leaving the previous
                // list and spinner as they were.
                if (isFinishing() || bean == null || bean.isNull() || bean.groups == null) {
                    return;
                }
                mGroups = bean.groups;
                List<String> names = new ArrayList<>();
                for (GroupBean g : mGroups) {
                    names.add(g.name);
                }
                ArrayAdapter<String> adapter = new ArrayAdapter<>(MainActivity.this,
                        android.R.layout.simple_spinner_item, names);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                mGroupSpinner.setAdapter(adapter);
                int selected = 0;
                GroupBean last = getLastGroup();
                // indexOf relies on GroupBean.equals. The saved group is a separate object parsed
                // from JSON, so it is found only if equals compares content; otherwise the first
                // group is selected.
                if (last != null && mGroups.indexOf(last) >= 0) {
                    selected = mGroups.indexOf(last);
                }
                // An empty group list leaves the spinner empty and the preference untouched.
                if (!mGroups.isEmpty()) {
                    mGroupSpinner.setSelection(selected);
                    // The group is saved here directly instead of waiting for the spinner
                    // listener, which is called later.
                    saveGroup(selected);
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                // Any error only shows a toast, and the spinner keeps its earlier contents.
                new MyToast(MainActivity.this).showinfo("会员群组加载失败");
            }
        });
    }

    private GroupBean getLastGroup() {
        try {
            // A missing value parses to null, and a malformed one throws; both count as no last
            // group.
            return JSON.parseObject(PreferencesManager.getPreference(DoctorPreference.class)
                    .getLastSelectGroupItem(), GroupBean.class);
        } catch (Exception e) {
            return null;
        }
    }

    private void saveGroup(int position) {
        // Positions out of range, including -1 when nothing is selected, are ignored.
        if (position >= 0 && position < mGroups.size()) {
            PreferencesManager.getPreference(DoctorPreference.class)
                    .setLastSelectGroupItem(JSON.toJSONString(mGroups.get(position)));
        }
    }

    /** The group chosen in the spinner, stored as the last selected one; null when there is none. */
    private GroupBean chosenGroup() {
        // -1 means nothing is selected, for example before the groups have loaded.
        int position = mGroupSpinner.getSelectedItemPosition();
        if (position < 0 || position >= mGroups.size()) {
            new MyToast(this).showinfo("暂无会员群组");
            return null;
        }
        // Saving on use keeps the preference in step with the group actually opened.
        saveGroup(position);
        return mGroups.get(position);
    }

    @Override
    public void onClick(View v) {
        GroupBean group;
        switch (v.getId()) {
            case R.id.main_tab1:
                showTab(0);
                break;
            case R.id.main_tab2:
                showTab(1);
                break;
            case R.id.main_tab3:
                showTab(2);
                break;
            case R.id.main_center:
                // The open_in and open_out animations replace the default transition into the
                // personal centre.
                startActivity(new Intent(this, MyBaseActivity.class));
                overridePendingTransition(R.anim.open_in, R.anim.open_out);
                break;
            case R.id.main_group_consult:
                // Each group button calls chosenGroup, which shows a toast and returns null when
                // there is no group; in that case nothing starts.
                if ((group = chosenGroup()) != null) {
                    ConsultationListActivity.start(this, group);
                }
                break;
            case R.id.main_group_private:
                if ((group = chosenGroup()) != null) {
                    PrivateInquiryActivity.start(this, group);
                }
                break;
            case R.id.main_group_members:
                if ((group = chosenGroup()) != null) {
                    PatientListActivity.start(this, group);
                }
                break;
        }
    }

    /** A new chat message: the tab lists redraw so their unread badges follow. */
    public void onEvent(LCIMIMTypeMessageEvent messageEvent) {
        // EventBus calls onEvent on the posting thread, so the fragment updates are moved to the
        // UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((Tab1Fragment) mTabs[0]).update();
                ((Tab2Fragment) mTabs[1]).update();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering stops events from reaching a destroyed activity.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }
}
