package com.fenvemex.view.myCenter;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVObject;
import com.fenvemex.R;
import com.fenvemex.TestSupport;
import com.fenvemex.app.MApplication;
import com.fenvemex.widget.WVActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

/** The personal centre and what it opens; my articles open their URL. */
@RunWith(RobolectricTestRunner.class)
public class MyBaseActivityTest {

    private MyBaseActivity centre() {
        TestSupport.seedAndLogIn(TestSupport.DOCTOR);
        final AVObject cached = TestSupport.loadProfile();
        MyBaseActivity centre = Robolectric.buildActivity(MyBaseActivity.class).setup().get();
        TestSupport.await(() -> MApplication.mAvObject_userinfo != cached);
        return centre;
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The refreshed profile still names the department and hospital. */
    @Test
    public void refreshedProfileKeepsDepartmentAndHospital() throws Exception {
        MyBaseActivity centre = centre();
        assertEquals("张明", text(centre, R.id.name));
        assertEquals("儿科", text(centre, R.id.department));
        centre.findViewById(R.id.head).performClick();
        Intent profile = TestSupport.nextStarted(centre);
        assertTrue(profile.getBooleanExtra("center", false));
        MyActivity my = TestSupport.launch(profile);
        assertEquals("儿科", text(my, R.id.department));
        assertEquals("市儿童医院", text(my, R.id.hostital));
        assertEquals("主任医师", text(my, R.id.level));
    }

    /** A failed refresh keeps the cached profile, one with no department too. */
    @Test
    public void failedRefreshKeepsTheCachedProfile() {
        TestSupport.seedAndLogIn(TestSupport.DOCTOR);
        TestSupport.loadProfile().remove("inDepartment");
        TestSupport.cutOff("DoctorInformation");
        final Throwable[] crash = new Throwable[1];
        Thread.currentThread().setUncaughtExceptionHandler((t, e) -> crash[0] = e);
        try {
            MyBaseActivity centre = Robolectric.buildActivity(MyBaseActivity.class).setup().get();
            TestSupport.settle();
            assertEquals("张明", text(centre, R.id.name));
            assertEquals("", text(centre, R.id.department));
        } finally {
            Thread.currentThread().setUncaughtExceptionHandler(null);
        }
        assertNull(crash[0]);
    }

    @Test
    public void myArticlesOpenTheirUrlAndSettingsOpen() throws Exception {
        MyBaseActivity centre = centre();
        centre.findViewById(R.id.setting_artical).performClick();
        ArcticalActivity articles = TestSupport.launch(TestSupport.nextStarted(centre));
        final ListView list = articles.findViewById(R.id.info_list);
        TestSupport.await(() -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        Intent web = TestSupport.nextStarted(articles);
        assertEquals(WVActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://www.example.com/articles/1", web.getStringExtra("url"));

        centre.findViewById(R.id.setting_info).performClick();
        assertEquals(SettingActivity.class.getName(), TestSupport.nextStarted(centre).getComponent().getClassName());
    }
}
