/*
 * Runs several APIs from APIManager with the member logged in before each test. It covers
 * InformationAPI's news list, the DoctorAPI and ConversationAPI lookups of a conversation's
 * creator, MuteAPI's per-conversation flag kept in ConversationMute rows, and FileAPI uploads.
 * Each call is awaited through TestSupport, and failing outcomes are checked by their exception
 * type.
 */
package com.health.app.leancloud.data.api.impl;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.fenvemex.TestSupport;
import com.health.app.leancloud.data.api.ConversationAPI;
import com.health.app.leancloud.data.api.DoctorAPI;
import com.health.app.leancloud.data.api.FileAPI;
import com.health.app.leancloud.data.api.InformationAPI;
import com.health.app.leancloud.data.api.MuteAPI;
import com.health.app.leancloud.data.bean.NewsBean;
import com.health.app.leancloud.data.manager.APIManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static com.fenvemex.TestSupport.await;
import static com.fenvemex.TestSupport.awaitOutcome;
import static com.fenvemex.TestSupport.awaitValue;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** InformationAPI, MuteAPI and FileAPI as a member's app calls them (logged in as 13900000001); DoctorAPI's and ConversationAPI's member lookups. */
@RunWith(RobolectricTestRunner.class)
public class OtherAPIsTest {

    @Before
    public void logIn() {
        TestSupport.seedAndLogIn(TestSupport.MEMBER1);
    }

    @Test
    public void newsLeavesOutStickyRowsNewestFirst() throws Exception {
        // Called with -1, only two rows come back, in the order asserted below.
        ArrayList<NewsBean> news = awaitValue(APIManager.getAPI(InformationAPI.class).getNewInformation(-1));
        assertEquals(2, news.size());
        assertEquals("小儿发热的家庭护理", news.get(0).title);
        assertEquals("儿童春季过敏的预防", news.get(1).title);
        assertNotNull(news.get(0).coverImage);

        AVObject row = new AVQuery<>("News").get("news2");
        // Removing news2's cover image shows two things: news2 is the first row, and a missing
        // image is returned as an empty string.
        row.remove("coverImage");
        row.save();
        assertEquals("", awaitValue(APIManager.getAPI(InformationAPI.class).getNewInformation(-1)).get(0).coverImage);
    }

    @Test
    public void conversationCreatorLookups() throws Exception {
        // The lookups below run with the doctor logged in.
        AVUser.logIn(TestSupport.DOCTOR, TestSupport.PASSWORD);
        DoctorAPI api = APIManager.getAPI(DoctorAPI.class);
        // The doctors' group conversation has no member creator, so the lookup gives a null bean
        // rather than an error.
        assertTrue(awaitValue(api.getYjkUser("conv_doctors_pediatrics")).isNull());
        assertTrue(awaitValue(APIManager.getAPI(ConversationAPI.class).getConversationCreateMember("no_such_conv")).isNull());
        // Even after member3's Members row is deleted, getYjkUser still returns the creator's card
        // phone number, so it does not need that row.
        AVObject.createWithoutData("Members", "members_member3").delete();
        assertEquals("13900000003", awaitValue(api.getYjkUser("conv_consult_member3")).mainCardPhoneNum);
    }

    @Test
    public void muteAndUnMute() throws Exception {
        MuteAPI api = APIManager.getAPI(MuteAPI.class);
        assertFalse(awaitValue(api.isMute("conv_group1", true)));
        awaitValue(api.mute("conv_group1"));
        // Waits for the row to appear before asking isMute again.
        await(() -> muteRows().size() == 1);
        assertTrue(awaitValue(api.isMute("conv_group1", true)));
        awaitValue(api.unMute("conv_group1"));
        await(() -> !muteRows().get(0).getBoolean("mute"));
        assertFalse(awaitValue(api.isMute("conv_group1", true)));
        assertEquals(1, muteRows().size());
    }

    private static List<AVObject> muteRows() throws Exception {
        return new AVQuery<>("ConversationMute").find();
    }

    @Test
    public void uploadCopiesTheFileAndAMissingFileIsAnError() throws Exception {
        byte[] bytes = {5, 6};
        File pic = File.createTempFile("upload", ".png");
        Files.write(pic.toPath(), bytes);
        AVFile file = awaitValue(APIManager.getAPI(FileAPI.class).uploadFile("report.png", pic.getPath()));
        assertEquals("report.png", file.getName());
        assertArrayEquals(bytes, Files.readAllBytes(new File(URI.create(file.getUrl())).toPath()));
        // A path that does not exist fails with FileNotFoundException.
        assertTrue(awaitOutcome(APIManager.getAPI(FileAPI.class).uploadFile("x.png", pic.getPath() + ".gone")) instanceof FileNotFoundException);
        // With the _File class unreachable, uploading an existing file fails with an AVException
        // instead.
        TestSupport.cutOff("_File");
        assertTrue(awaitOutcome(APIManager.getAPI(FileAPI.class).uploadFile("y.png", pic.getPath())) instanceof AVException);
    }
}
