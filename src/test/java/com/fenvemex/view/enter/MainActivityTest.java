package com.fenvemex.view.enter;

import android.content.Intent;
import android.support.v4.app.FragmentManager;
import android.widget.Spinner;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.avos.avoscloud.AVObject;
import com.fenvemex.R;
import com.fenvemex.TestSupport;
import com.fenvemex.view.myCenter.ConsultationListActivity;
import com.fenvemex.view.myCenter.MyBaseActivity;
import com.fenvemex.view.myCenter.PatientListActivity;
import com.fenvemex.view.myCenter.PrivateInquiryActivity;
import com.health.app.common.preference.DoctorPreference;
import com.health.app.common.preference.PreferencesManager;
import com.health.app.leancloud.data.bean.GroupBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;

/** The main screen's tabs, personal centre and the doctor's member groups. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity main() {
        TestSupport.seedAndLogIn(TestSupport.DOCTOR);
        return launched();
    }

    /** Launches the main screen and waits for its member groups and chat client. */
    private static MainActivity launched() {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final Spinner spinner = main.findViewById(R.id.main_group_spinner);
        TestSupport.await(() -> spinner.getAdapter() != null && MainActivity.mAvimClient != null);
        return main;
    }

    @Test
    public void tabsSwitchAndCentreOpens() {
        MainActivity main = main();
        FragmentManager fm = main.getSupportFragmentManager();
        int[] tabs = {R.id.main_tab1, R.id.main_tab2, R.id.main_tab3};
        int mainColour = main.getResources().getColor(R.color.main_bg);
        for (int shown : new int[]{1, 2, 0}) {
            main.findViewById(tabs[shown]).performClick();
            for (int i = 0; i < 3; i++) {
                assertEquals(i != shown, fm.findFragmentByTag("tab" + (i + 1)).isHidden());
                assertEquals(i == shown, main.findViewById(tabs[i]).isSelected());
                // The selected tab's text takes the main colour.
                assertEquals(i == shown, ((TextView) main.findViewById(tabs[i])).getCurrentTextColor() == mainColour);
            }
        }
        main.findViewById(R.id.main_center).performClick();
        assertEquals(MyBaseActivity.class.getName(), TestSupport.nextStarted(main).getComponent().getClassName());
    }

    @Test
    public void chosenGroupIsStoredAndOpensItsListsAndIsChosenAgainNextTime() {
        MainActivity main = main();
        Spinner spinner = main.findViewById(R.id.main_group_spinner);
        assertEquals(2, spinner.getAdapter().getCount());
        assertEquals("儿童会员一组", spinner.getAdapter().getItem(0));
        spinner.setSelection(1);
        int[] buttons = {R.id.main_group_consult, R.id.main_group_private, R.id.main_group_members};
        Class<?>[] screens = {ConsultationListActivity.class, PrivateInquiryActivity.class, PatientListActivity.class};
        for (int i = 0; i < 3; i++) {
            main.findViewById(buttons[i]).performClick();
            Intent started = TestSupport.nextStarted(main);
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            assertEquals("chatgroup2", ((GroupBean) started.getSerializableExtra("groupData")).objectId);
        }
        String stored = PreferencesManager.getPreference(DoctorPreference.class).getLastSelectGroupItem();
        assertEquals("成年会员一组", JSON.parseObject(stored, GroupBean.class).name);

        Spinner again = launched().findViewById(R.id.main_group_spinner);
        assertEquals(1, again.getSelectedItemPosition());
    }

    @Test
    public void doctorWithoutGroupsGetsToastAndNoList() throws Exception {
        TestSupport.seedAndLogIn(TestSupport.DOCTOR);
        AVObject info = TestSupport.loadProfile();
        info.remove("inChatGroups");
        info.save();
        MainActivity main = launched();
        assertEquals(0, ((Spinner) main.findViewById(R.id.main_group_spinner)).getAdapter().getCount());
        main.findViewById(R.id.main_group_consult).performClick();
        assertEquals("暂无会员群组", ShadowToast.getTextOfLatestToast());
        assertNull(Shadows.shadowOf(main).getNextStartedActivity());
    }
}
