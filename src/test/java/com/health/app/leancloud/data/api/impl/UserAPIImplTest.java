/*
 * Runs UserAPI with the member logged in before each test. getYjkUser(true) loads the profile with
 * its level, group and the group's doctors, and the update and upload calls each return the
 * reloaded profile. One test logs out and back in as the doctor to check that an update does not
 * touch the previous user's row.
 */
package com.health.app.leancloud.data.api.impl;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.fenvemex.TestSupport;
import com.health.app.leancloud.data.api.UserAPI;
import com.health.app.leancloud.data.bean.FamilyMember;
import com.health.app.leancloud.data.bean.YjkUserBean;
import com.health.app.leancloud.data.manager.APIManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

import static com.fenvemex.TestSupport.awaitOutcome;
import static com.fenvemex.TestSupport.awaitValue;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** UserAPI as a member's app calls it, logged in as the seed's member 13900000001. */
@RunWith(RobolectricTestRunner.class)
public class UserAPIImplTest {
    private UserAPI api;

    @Before
    public void logIn() {
        TestSupport.seedAndLogIn(TestSupport.MEMBER1);
        api = APIManager.getAPI(UserAPI.class);
    }

    @Test
    public void profileAndFamily() {
        YjkUserBean me = awaitValue(api.getYjkUser(true));
        assertEquals("李小明", me.name);
        assertEquals("VIP1", me.level);
        assertEquals("儿童会员一组", me.group.name);
        assertEquals(Collections.singletonList(TestSupport.DOCTOR), me.group.doctorPhone);
        assertEquals("110101201005050011", me.idCardNum);
        // These flags are read after getYjkUser has loaded the profile.
        assertTrue(api.isVip() && api.isInValidTime() && api.isHoldCardPerson());

        ArrayList<FamilyMember> family = awaitValue(api.getFamilyMember());
        assertEquals(1, family.size());
        FamilyMember m = family.get(0);
        assertEquals("李小明 男 本人 13900000001 13900000001", m.name + " " + m.sex + " " + m.relation + " " + m.phoneNum + " " + m.loginAccount);
        // Age comes from the birth year and the current year, so the expected value is this year
        // minus 2010, the seed's birth year.
        assertEquals(String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - 2010), m.age);

        // An unknown row id gives a null bean, not an error.
        assertTrue(awaitValue(api.findUserByUserInformationId("no_such_row")).isNull());
        TestSupport.cutOff("UserInformation");
        // Once UserInformation is unreachable, loading the profile fails with an AVException.
        assertTrue(awaitOutcome(api.getYjkUser(true)) instanceof AVException);
    }

    @Test
    public void afterLogOutAnUpdateLeavesThePreviousUsersRow() throws Exception {
        // Loads the member's profile into the API first, so there is a previous user the later
        // update could reach.
        awaitValue(api.getYjkUser(true));
        AVUser.logOut();
        api.clearUser();
        AVUser.logIn(TestSupport.DOCTOR, TestSupport.PASSWORD);
        assertTrue(awaitOutcome(api.updateBaseName("张明")) instanceof Throwable);
        assertEquals("李小明", new AVQuery<>("UserInformation").get("userinfo_member1").getString("name"));
    }

    @Test
    public void updatesAreStoredAndReloaded() throws Exception {
        awaitValue(api.getYjkUser(true));
        assertEquals("李晓明", awaitValue(api.updateBaseName("李晓明")).name);
        assertEquals("110101201005050099", awaitValue(api.updateBaseIdCard("110101201005050099")).idCardNum);
        YjkUserBean me = awaitValue(api.updateBasePhoneNum("13900000009"));
        assertEquals("李晓明 110101201005050099 13900000009", me.name + " " + me.idCardNum + " " + me.phoneNum);
        // The phone change also reaches the mobile number on the _User row, not only the profile.
        assertEquals("13900000009", AVUser.getQuery().get("user_member1").getMobilePhoneNumber());
    }

    @Test
    public void avatarUploadBecomesTheHeadImage() throws Exception {
        String before = awaitValue(api.getYjkUser(true)).avatarPic;
        byte[] bytes = {1, 2, 3, 4};
        File pic = File.createTempFile("avatar", ".png");
        Files.write(pic.toPath(), bytes);
        String after = awaitValue(api.uploadAvatar(pic.getPath())).avatarPic;
        // The new avatar URL differs from the seed's and points to a file holding the uploaded
        // bytes.
        assertNotEquals(before, after);
        assertArrayEquals(bytes, Files.readAllBytes(new File(URI.create(after)).toPath()));
    }
}
