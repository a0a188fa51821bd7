/*
 * Runs the REST clients against a local server started once for the class. It covers
 * LeanCloudBiz.updatePassword for the member account and two calls of the node API built by
 * RetrofitBuild. The password tests judge the outcome by logging in afterwards with the old and
 * new passwords through the SDK, so both a change and a refusal are seen from the login side.
 * awaitOutcome gives the emitted value or the error, and awaitValue gives the value.
 */
package com.health.app;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.LogInCallback;
import com.fenvemex.TestSupport;
import com.google.gson.JsonObject;
import com.health.app.common.Constant;
import com.health.app.leancloud.data.rest.LeanCloudBiz;
import com.health.app.node.AllApi;
import com.health.app.node.RetrofitBuild;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

import localserver.LocalApiServer;
import retrofit2.HttpException;

import static com.fenvemex.TestSupport.awaitOutcome;
import static com.fenvemex.TestSupport.awaitValue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The REST calls, against the local stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class RestTest {

    /** The builders read their base URL when their class loads, so the properties go first. */
    @BeforeClass
    public static void pointTheClientsAtTheLocalServer() throws Exception {
        String url = LocalApiServer.start();
        // Both the LeanCloud REST client and the node client get the same base URL, so one server
        // answers both.
        System.setProperty("leancloud.api.url", url);
        System.setProperty("node.api.url", url);
    }

    /**
     * Logs the member in, asks to change oldPassword to 654321, and returns the response body. It
     * returns null when the outcome is not a JsonObject, for instance an error.
     */
    private static JsonObject updatePassword(String oldPassword) {
        TestSupport.seedAndLogIn(TestSupport.MEMBER1);
        Object out = awaitOutcome(new LeanCloudBiz().updatePassword(Constant.LeanCloud.APP_ID, Constant.LeanCloud.APP_KEY, oldPassword, "654321"));
        return out instanceof JsonObject ? (JsonObject) out : null;
    }

    /** The error of logging in with this password, null when it logs in. */
    private static AVException logIn(String password) {
        final AtomicReference<Object> out = new AtomicReference<>();
        AVUser.logInInBackground(TestSupport.MEMBER1, password, new LogInCallback<AVUser>() {
            @Override
            public void done(AVUser user, AVException e) {
                // The reference holds the user on success and the exception on failure, so the
                // single non-null wait below covers both outcomes.
                out.set(e == null ? user : e);
            }
        });
        TestSupport.await(() -> out.get() != null);
        // Null means the login worked, so assertNull on the result asserts a successful login.
        return out.get() instanceof AVException ? (AVException) out.get() : null;
    }

    @Test
    public void updatePasswordChangesTheLoginPassword() {
        assertEquals("user_member1", updatePassword(TestSupport.PASSWORD).get("objectId").getAsString());
        assertNull(logIn("654321"));
        // Once changed, the old password fails with code 210, the same code the refused change
        // carries in the next test.
        assertEquals(210, logIn(TestSupport.PASSWORD).getCode());
    }

    @Test
    public void wrongOldPasswordIsRefused() throws Exception {
        TestSupport.seedAndLogIn(TestSupport.MEMBER1);
        HttpException e = (HttpException) awaitOutcome(new LeanCloudBiz().updatePassword(Constant.LeanCloud.APP_ID, Constant.LeanCloud.APP_KEY, "000000", "654321"));
        // The refusal arrives as an HTTP error whose body holds the JSON code 210. The two logins
        // that follow show the password stayed the same.
        assertTrue(e.response().errorBody().string().contains("\"code\":210"));
        assertNull(logIn(TestSupport.PASSWORD));
        assertEquals(210, logIn("654321").getCode());
    }

    @Test
    public void nodeCallsReturnTheServersAnswers() {
        AllApi api = RetrofitBuild.getInstance().getApi();
        // Two arguments are passed as empty strings. The server echoes the id and nickname and
        // issues a non-empty access token.
        JsonObject login = awaitValue(api.youZanLogin("yz_1001", "李小明", "男", "13900000001", "", "", "device-1"));
        assertEquals("yz_1001", login.get("open_user_id").getAsString());
        assertEquals("李小明", login.get("nick_name").getAsString());
        assertFalse(login.get("access_token").getAsString().isEmpty());

        // The live-stream request is a plain map. The answer echoes title and doctorId and adds a
        // non-empty stream_id.
        HashMap<String, Object> request = new HashMap<>();
        request.put("title", "健康讲座");
        request.put("doctorId", "doctorinfo1");
        JsonObject stream = awaitValue(api.liveStream(request));
        assertEquals("健康讲座", stream.get("title").getAsString());
        assertEquals("doctorinfo1", stream.get("doctorId").getAsString());
        assertFalse(stream.get("stream_id").getAsString().isEmpty());
    }
}
