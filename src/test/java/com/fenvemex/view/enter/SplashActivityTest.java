package com.fenvemex.view.enter;

import android.content.Intent;

import com.fenvemex.TestSupport;
import com.fenvemex.app.MApplication;
import com.fenvemex.utils.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The splash routes a first run, a saved session and a logged-out user. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private Intent route() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        return TestSupport.nextStartedAfterDelay(splash);
    }

    @Test
    public void firstRunGoesToNewUser() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MApplication);
        assertEquals(NewUser.class.getName(), route().getComponent().getClassName());
    }

    @Test
    public void savedSessionLoadsProfileAndGoesToMain() {
        TestSupport.seedAndLogIn(TestSupport.DOCTOR);
        PreferenceHelper.setFirstInApp(false);
        assertEquals(MainActivity.class.getName(), route().getComponent().getClassName());
        assertNotNull(MApplication.mAvObject_userinfo);
        assertEquals("张明", MApplication.mAvObject_userinfo.getString("name"));
    }

    @Test
    public void noSessionGoesToLogin() {
        PreferenceHelper.setFirstInApp(false);
        assertEquals(LoginActivity.class.getName(), route().getComponent().getClassName());
    }

    @Test
    public void sessionWithoutLoadedProfileGoesToLogin() {
        TestSupport.seedAndLogIn(TestSupport.MEMBER1); // no doctor profile
        PreferenceHelper.setFirstInApp(false);
        assertEquals(LoginActivity.class.getName(), route().getComponent().getClassName());
        TestSupport.seedAndLogIn(TestSupport.DOCTOR);
        TestSupport.cutOff("DoctorInformation");
        assertEquals(LoginActivity.class.getName(), route().getComponent().getClassName());
        assertEquals("请检查网络", ShadowToast.getTextOfLatestToast());
    }
}
