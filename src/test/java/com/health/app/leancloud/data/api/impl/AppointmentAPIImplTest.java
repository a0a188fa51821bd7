/*
 * Checks that AppointmentAPI.saveOrder books an order for the logged-in member. Booking moves one
 * unit from the left count to the used count on both the UserInformation and Members rows, and
 * cancel reverses it. Without a login no order is stored and the seed counts stay unchanged.
 */
package com.health.app.leancloud.data.api.impl;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.fenvemex.TestSupport;
import com.health.app.leancloud.data.api.AppointmentAPI;
import com.health.app.leancloud.data.manager.APIManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import static com.fenvemex.TestSupport.awaitValue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** AppointmentAPI saveOrder and cancel keep the VIP1 member's order counts. */
@RunWith(RobolectricTestRunner.class)
public class AppointmentAPIImplTest {

    /**
     * Books the same order each time, with a hospital and a department referenced only by id and
     * fixed patient and visit fields.
     */
    private static AVObject order() {
        return awaitValue(APIManager.getAPI(AppointmentAPI.class).saveOrder(
                AVObject.createWithoutData("Hospital", "hospital1"), AVObject.createWithoutData("GeneralDepartment", "dept_pediatrics"),
                "小儿呼吸", "张明", "YJK00101", "13900000001", "咳嗽三天", "2030-06-01"));
    }

    /** leftOrderCount and hasOrderCount of UserInformation, leftOrderCount and hasOrderedCount of Members. */
    private static String counts() throws AVException {
        AVObject info = new AVQuery<>("UserInformation").get("userinfo_member1");
        AVObject member = new AVQuery<>("Members").get("members_member1");
        // Formatted as "left/used left/used", so the seed's 5/1 becomes 4/2 after one order.
        return info.getInt("leftOrderCount") + "/" + info.getInt("hasOrderCount") + " "
                + member.getInt("leftOrderCount") + "/" + member.getInt("hasOrderedCount");
    }

    @Test
    public void saveOrderUsesAnOrderAndCancelGivesItBack() throws Exception {
        TestSupport.seedAndLogIn(TestSupport.MEMBER1);
        AVObject order = order();
        // The hospital reference was created without data but comes back with its name, so
        // saveOrder fetches it.
        assertEquals("市第一人民医院", order.getAVObject("hospital").getString("name"));
        assertEquals("李小明", order.getString("patientName"));
        assertEquals("4/2 4/2", counts());
        // The first LeanCloudSMS log line shows an SMS was requested for the booking phone with
        // the submit template.
        assertTrue(ShadowLog.getLogsForTag("LeanCloudSMS").get(0).msg.contains("13900000001 (order_status_submit)"));

        AVObject cancelled = awaitValue(APIManager.getAPI(AppointmentAPI.class).cancel(order));
        assertEquals("预约已取消", cancelled.getString("status"));
        assertEquals("5/1 5/1", counts());
    }

    @Test
    public void noOrderWithoutALoggedInMember() throws Exception {
        TestSupport.useSeed();
        // With no user, the save yields an order that has no objectId, and nothing is written.
        assertNull(order().getObjectId());
        assertEquals(0, new AVQuery<>("Order").find().size());
        assertEquals("5/1 5/1", counts());
    }
}
