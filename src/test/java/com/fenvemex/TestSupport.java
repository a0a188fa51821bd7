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

    /** Makes the cloud's classes unreachable, as a lost network would: each read or write of them fails with error 100. */
    @SuppressWarnings("unchecked")
    public static void cutOff(final String... classNames) {
        try {
            Field f = com.avos.avoscloud.LocalCloud.class.getDeclaredField("classes");
            f.setAccessible(true);
            final java.util.List<String> cut = java.util.Arrays.asList(classNames);
            f.set(null, new java.util.LinkedHashMap<Object, Object>((java.util.Map<Object, Object>) f.get(null)) {
                @Override
                public Object get(Object key) {
                    if (cut.contains(key)) TestSupport.<RuntimeException>sneak(new com.avos.avoscloud.AVException(100, "Could not reach the cloud."));
                    return super.get(key);
                }
            });
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <E extends Throwable> void sneak(Throwable t) throws E {
        throw (E) t;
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

    /** Subscribes and runs the main looper until the observable gives its first value or an error, returned as it is. */
    public static Object awaitOutcome(io.reactivex.Observable<?> observable) {
        final java.util.concurrent.atomic.AtomicReference<Object> out = new java.util.concurrent.atomic.AtomicReference<>();
        observable.subscribe(v -> out.compareAndSet(null, v), e -> out.compareAndSet(null, e));
        await(() -> out.get() != null);
        return out.get();
    }

    /** The observable's first value (see awaitOutcome); an error fails the test. */
    @SuppressWarnings("unchecked")
    public static <T> T awaitValue(io.reactivex.Observable<T> observable) {
        Object r = awaitOutcome(observable);
        if (r instanceof Throwable) throw new AssertionError((Throwable) r);
        return (T) r;
    }

    /** Waits until the latest toast shows the text. */
    public static void awaitToast(final String text) {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
            }
        });
    }

    /** The last SMS code that the LeanCloud stand-in logged for the phone, or null. */
    public static String smsCode(String phone) {
        String code = null;
        for (org.robolectric.shadows.ShadowLog.LogItem i : org.robolectric.shadows.ShadowLog.getLogsForTag("LeanCloudSMS"))
            if (i.msg.startsWith("SMS to " + phone)) code = i.msg.substring(i.msg.length() - 6);
        return code;
    }

    /** Lays the list out and returns the holder of the row at the position, once the list has it. */
    public static android.support.v7.widget.RecyclerView.ViewHolder row(final android.support.v7.widget.RecyclerView list, final int position) {
        final int w = android.view.View.MeasureSpec.makeMeasureSpec(1080, android.view.View.MeasureSpec.EXACTLY);
        final int h = android.view.View.MeasureSpec.makeMeasureSpec(4000, android.view.View.MeasureSpec.EXACTLY);
        await(() -> {
            list.measure(w, h);
            list.layout(0, 0, 1080, 4000);
            return list.findViewHolderForAdapterPosition(position) != null;
        });
        return list.findViewHolderForAdapterPosition(position);
    }

    /** Loads the logged-in doctor's profile into MApplication.mAvObject_userinfo as the splash does. */
    public static com.avos.avoscloud.AVObject loadProfile() {
        com.avos.avoscloud.AVQuery<com.avos.avoscloud.AVObject> q = new com.avos.avoscloud.AVQuery<>("DoctorInformation");
        q.include("inDepartment");
        q.include("inHospital");
        q.whereEqualTo("userObject", AVUser.getCurrentUser());
        try {
            return com.fenvemex.app.MApplication.mAvObject_userinfo = q.find().get(0);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Logs the seed's doctor in and opens MainActivity, waiting for its chat client and member groups. */
    public static com.fenvemex.view.enter.MainActivity openMain() {
        seedAndLogIn(DOCTOR);
        final com.fenvemex.view.enter.MainActivity main =
                Robolectric.buildActivity(com.fenvemex.view.enter.MainActivity.class).setup().get();
        final android.widget.Spinner groups = main.findViewById(com.fenvemex.R.id.main_group_spinner);
        await(() -> com.fenvemex.view.enter.MainActivity.mAvimClient != null && groups.getCount() > 0);
        return main;
    }

    /** Opens another IM client of the process and sends a message as it, waiting until it is delivered. */
    public static void sendAs(String clientId, final String conversationId, final com.avos.avoscloud.im.v2.AVIMMessage message) {
        final boolean[] sent = new boolean[1];
        com.avos.avoscloud.im.v2.AVIMClient.getInstance(clientId).open(new com.avos.avoscloud.im.v2.callback.AVIMClientCallback() {
            @Override
            public void done(com.avos.avoscloud.im.v2.AVIMClient client, com.avos.avoscloud.im.v2.AVIMException e) {
                client.getConversation(conversationId).sendMessage(message, new com.avos.avoscloud.im.v2.callback.AVIMConversationCallback() {
                    @Override
                    public void done(com.avos.avoscloud.im.v2.AVIMException e) {
                        if (e != null) throw new AssertionError(e);
                        sent[0] = true;
                    }
                });
            }
        });
        await(() -> sent[0]);
        settle();
    }

    /** Lays a view (a list) out on a 480x800 screen so that its rows exist, and returns it. */
    public static <V extends android.view.View> V layOut(V view) {
        view.measure(android.view.View.MeasureSpec.makeMeasureSpec(480, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(800, android.view.View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
        return view;
    }
}
