package com.fenvemex.view.enter;

import android.content.Intent;

import com.fenvemex.TestSupport;
import com.fenvemex.app.MApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void firstRunGoesToNewUser() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MApplication);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = TestSupport.nextStartedAfterDelay(splash);
        assertEquals(NewUser.class.getName(), next.getComponent().getClassName());
    }
}
