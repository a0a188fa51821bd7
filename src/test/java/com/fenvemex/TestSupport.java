package com.fenvemex;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import com.avos.avoscloud.AVOSCloud;
import com.avos.avoscloud.AVUser;
import com.health.app.common.Constant;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import cn.leancloud.chatkit.LCChatKit;

/** Waits for the app's background work (stand-in executors, RxJava io threads) and its main-thread callbacks. */
public final class TestSupport {
    private TestSupport() {
    }

    /** The seed's doctor, a member of his first group, and their password. */
    public static final String DOCTOR = "13800000000";
    public static final String MEMBER1 = "13900000001";
    public static final String PASSWORD = "123456";

    /**
     * Starts the test's cloud from the seed file in stubs/ instead of an empty store, clearing the
     * data API's process-wide caches (they outlive one test's application).
     */
    public static void useSeed() {
        System.setProperty("leancloud.seed", "stubs/leancloud-seed.json");
        new java.io.File(RuntimeEnvironment.getApplication().getFilesDir(), "leancloud/store.json").delete();
        try {
            AVOSCloud.initialize(RuntimeEnvironment.getApplication(), Constant.LeanCloud.APP_ID, Constant.LeanCloud.APP_KEY);
            LCChatKit.getInstance().init(RuntimeEnvironment.getApplication(), Constant.LeanCloud.APP_ID, Constant.LeanCloud.APP_KEY);
        } finally {
            System.clearProperty("leancloud.seed");
        }
        resetCaches();
    }

    /** Loads the seed and logs in as the given user. */
    public static AVUser seedAndLogIn(String username) {
        useSeed();
        try {
            return AVUser.logIn(username, PASSWORD);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Clears the static caches that the data API impls keep for the process. */
    public static void resetCaches() {
        clear("com.health.app.leancloud.data.api.impl.DoctorAPIImpl", "yjkDoctor");
        clear("com.health.app.leancloud.data.api.impl.MuteAPIImpl", "muteConversationId");
        clear("com.health.app.leancloud.data.api.impl.UserAPIImpl", "userInformationAVObject");
        clear("com.health.app.leancloud.data.api.impl.UserAPIImpl", "memberAVObject");
        clear("com.health.app.leancloud.data.api.impl.UserAPIImpl", "yjkUser");
    }

    private static void clear(String className, String field) {
        try {
            Field f = Class.forName(className).getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until the condition holds, failing after five seconds. */
    public static void await(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 5000;
        try {
            while (true) {
                Shadows.shadowOf(Looper.getMainLooper()).idle();
                if (Boolean.TRUE.equals(condition.call())) return;
                if (System.currentTimeMillis() > end) throw new AssertionError("condition not reached in time");
                Thread.sleep(10);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Lets pending background work finish for a short while. */
    public static void settle() {
        for (int i = 0; i < 30; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException ignored) {
            }
        }
    }

    /** Waits for the next activity that the given one starts. */
    public static Intent nextStarted(final Activity from) {
        final Intent[] found = new Intent[1];
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                found[0] = Shadows.shadowOf(from).getNextStartedActivity();
                return found[0] != null;
            }
        });
        return found[0];
    }

    /** Waits for the next activity that the given one starts, letting posted delays (splash) pass. */
    public static Intent nextStartedAfterDelay(final Activity from) {
        final Intent[] found = new Intent[1];
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
                found[0] = Shadows.shadowOf(from).getNextStartedActivity();
                return found[0] != null;
            }
        });
        return found[0];
    }

    /** Creates, starts and resumes the activity that an intent names. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T launch(Intent intent) throws ClassNotFoundException {
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
